package com.qualara.analyticframework.api.container.zip;

import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.utilities.container.ContainerMetaData;

/**
 * Conversions between the utilities' container types and the framework's.
 */
public class Utils {

	/**
	 * @return the metadata as a {@link MetaData}, the same object when it already is one; null for null
	 */
	public static MetaData toMedaData(ContainerMetaData meta) {
		if (meta == null || meta instanceof MetaData) {
			return (MetaData) meta;
		}
		return new MetaData(meta);
	}
}
