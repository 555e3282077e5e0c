package com.qualara.utilities.mimetype;

/**
 * Mime types of container contents, as stored in the "mime-type" metadata attribute.
 */
public enum MimeType {
	APPLICATION_JSON("application/json"),
	APPLICATION_VND_SPSS_PMML_XML("application/vnd.spss.pmml+xml"),
	APPLICATION_VND_SPSS_STAT_XML("application/vnd.spss.stat+xml"),
	APPLICATION_VND_SPSS_DATAMODEL_XML("application/vnd.spss.datamodel+xml"),
	APPLICATION_VND_SPSS_DATA_BIN("application/vnd.spss.data+bin");

	private final String mimeType;

	MimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getMimeType() {
		return mimeType;
	}
}
