package com.qualara.ac.pi.i18n;

import com.qualara.utilities.i18n.LocMsgId;

/** Message IDs and codes of predictor importance; codes ending in E are errors, in W warnings. */
public enum Messages implements LocMsgId {
	NoAvailablePMML("AEQPI0001E"),
	NoEnoughValidRecords("AEQPI0002E"),
	IgnoreMissingValueRecord("AEQPI0001W"),
	NoAvailableMapperSharedData("AEQPI0002W"),
	NoAvailableSampleDataSet("AEQPI0003W");

	private final String code;

	Messages(String code) {
		this.code = code;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getSubCode() {
		return null;
	}

	@Override
	public String getBundleName() {
		return this.getClass().getName();
	}
}
