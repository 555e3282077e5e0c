package com.qualara.ac.upds.base;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.upds.i18n.Messages;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * The settings of the update dataset summaries component.
 */
public class UPDSSettings {

	private boolean updateFlag = true;

	/**
	 * Reads "updateFlag"; it defaults to true.
	 */
	public void parseParameters(Parameters parameters) {
		try {
			ParamParser parser = ParamParser.getParser(parameters);
			if (parser.hasParam("updateFlag") && parameters.getParameter("updateFlag").hasValue()) {
				updateFlag = parser.getBool("updateFlag");
			}
		} catch (RuntimeException e) {
			throw new ACException(e, Messages.FailToParseSettings);
		}
	}

	/**
	 * @return whether the new summaries are merged into the data model's summaries; else they
	 *         replace them
	 */
	public boolean getUpdateFlag() {
		return updateFlag;
	}
}
