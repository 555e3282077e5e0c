package com.qualara.ac.tsdp.computation;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.tsdp.settings.TSDPSettings;

/**
 * The metadata detection of the old data quality: the time range and the dimension categories
 * only.
 */
public class MetadataDetectionV30 extends MetadataDetectionBase {

	public MetadataDetectionV30() {
	}

	public MetadataDetectionV30(TSDPSettings settings, VarList varList) {
		super(settings, varList);
	}
}
