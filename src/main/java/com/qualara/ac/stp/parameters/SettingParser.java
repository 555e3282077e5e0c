package com.qualara.ac.stp.parameters;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.ppm.settings.PPMSettings;

/**
 * Reads the STP settings from the parameters, as the PPM engine reads its own.
 */
public class SettingParser {

	private final com.qualara.ac.ppm.settings.SettingParser parser;

	/**
	 * @param isDirector whether the director parses, which checks the fields' use as well
	 */
	public SettingParser(VarList varList, MutableParameters parameters, boolean isDirector) {
		parser = new com.qualara.ac.ppm.settings.SettingParser(varList, parameters, isDirector);
	}

	public STPSettings parse() {
		PPMSettings read = parser.parse();
		STPSettings settings = new STPSettings();
		settings.setTargetField(read.getTargetField());
		settings.setTimeField(read.getTimeField());
		settings.getInputFieldList().addAll(read.getInputFieldList());
		settings.getLocationFieldList().addAll(read.getLocationFieldList());
		settings.setArLag(read.getArLag());
		return settings;
	}
}
