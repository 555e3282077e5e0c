/*
 * Defines the localized message identifiers of the descriptives component, each mapped to a
 * message code. Each constructor registers its constant in a static code-to-constant map, which
 * fromCode uses for reverse lookup. The resource bundle name is derived from the enum's own class
 * name.
 */
package com.qualara.ac.descriptives.i18n;

import com.qualara.utilities.i18n.LocMsgId;

public enum Messages implements LocMsgId {
	FIELD_NAME_NOT_EXISTED_IN_DATAMODEL    ("AEQDE0001E"),
	CLONE_NOT_SUPPORTED                    ("AEQDE0002E"),
	INVALID_PARAMETER                      ("AEQDE0003E"),
	PARAMA_SETTO_EXPECT_BECAUSE_PARAMB     ("AEQDE0004W"),
	
	WRONG_NUM_OF_SCALE_FIELDS              ("AEQDE0011E"),
	WRONG_NUM_OF_CATEGORICAL_FIELDS        ("AEQDE0012E"),
	BINLIST_PARTLY_COMPRESSED              ("AEQDE0013E"),
	QUARTILES_NOT_INCLUDED                 ("AEQDE0014E"),
	EXPECT_PERCENTILES_NOT_INCLUDED        ("AEQDE0015E"),
	
	TEMPFILE_READ_WRITE_FAILED             ("AEQDE0021E"),
	
	INVALID_INTEREST_PARAMETERS            ("AEQDE0031E"),
	METADATA_VAR_NOT_SUPPORT_COMPLEX_LIST_FIELD ("AEQDE0041E"),
	SIMPLE_LIST_FIELD_ONLY_IN_SIMPLE_FIELD_LIST ("AEQDE0042E"),
	NO_VALID_VALUE_FIELD                        ("AEQDE0043W");
	
	public static final String COPYRIGHT = "IBM Confidential "
		+ "OCO Source Materials "
		+ "IBM SPSS Products: Analytic Engine "
		+ "(C) Copyright IBM Corp. 2012 "
		+ "The source code for this program is not published or otherwise "
		+ "divested of its trade secrets, "
		+ "irrespective of what has been deposited with the U.S. Copyright Office.";
	
	private String code;
	private String subCode;
	
	/**
	 * Holder class: an enum constructor may not use the enum's own non-constant static fields,
	 * which are still uninitialized while the constants are built. The map therefore lives here
	 * and is created on first use.
	 */
	private static final class CodesCache {
		static java.util.HashMap<String, Messages> code2Enum =
				new java.util.HashMap<String, Messages>();
	}
	
	Messages( String code )
	{ this( code, null ); }
	
	Messages( String code, String subCode )
	{
		this.code = code;
		this.subCode = subCode;
		// A duplicated code would overwrite the earlier constant's entry.
		CodesCache.code2Enum.put(code, this);
	}
	
	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getSubCode() {
		return subCode;
	}
	
	@Override
	public String getBundleName() {
		return this.getClass().getName();
	}
	
	/**
	 * Returns null when no constant carries the given code.
	 */
	public static Messages fromCode(String code) {
		Messages msgId = CodesCache.code2Enum.get(code);
		return msgId;
	}
}
