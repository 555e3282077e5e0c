/*
 * Adapts the shared container metadata type to the analytic framework by forwarding each
 * constructor to the base class and rewrapping binary serialization failures. Any exception from
 * the inherited toBinary or fromBinary reaches callers as an AFException with a localized message,
 * so they only need to handle the framework's own exception type.
 */
package com.qualara.analyticframework.api.container;

import com.qualara.analyticframework.api.exceptions.AFException;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.container.ContainerMetaData;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.i18n.LocMsg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Map;

public class MetaData extends ContainerMetaData
{
	public MetaData() {
		super();
	}

	public MetaData(ContainerMetaData meta) {
		super(meta);
	}
	
	public MetaData(Tuple2<String, String> tuple) {
		super(tuple);
	}
	
	public MetaData(Map<String, String> attrs) {
		super(attrs);
	}

	/**
	 * Varargs form; a call with no arguments resolves to the no-argument constructor above, not to
	 * this one.
	 */
	public MetaData(MetaData...metaData) {
		super(metaData);
	}

	/* (non-Javadoc)
	 * @see com.qualara.utilities.container.ContainerMetaData#toBinary(java.io.DataOutputStream)
	 */
	@Override
	public void toBinary(DataOutputStream dos)
	{
		try {
			super.toBinary(dos);
		} catch (Exception e) {
			// The caught exception is kept as the cause, so the underlying I/O or format error is
			// still visible through the AFException.
			throw new AFException(new LocMsg(Messages.AEQAF0017E), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.qualara.utilities.container.ContainerMetaData#fromBinary(java.io.DataInputStream)
	 */
	@Override
	public void fromBinary(DataInputStream din)
	{
		try {
			super.fromBinary(din);
		} catch (Exception e) {
			throw new AFException(new LocMsg(Messages.AEQAF0018E), e);
		}
	}
	

}
