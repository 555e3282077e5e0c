package com.qualara.ac.ppm.settings;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;

import java.util.List;

/**
 * Fills the PPM settings from the parameters and the variables of the input data.
 */
public class SettingParser {

	private final VarList varList;
	private final MutableParameters parameters;
	private final boolean isDirector;

	public SettingParser(VarList varList, MutableParameters parameters) {
		this(varList, parameters, false);
	}

	/**
	 * @param isDirector whether the director parses, which checks the fields' use as well
	 */
	public SettingParser(VarList varList, MutableParameters parameters, boolean isDirector) {
		this.varList = varList;
		this.parameters = parameters;
		this.isDirector = isDirector;
	}

	/**
	 * @throws ACException METADATA_VAR_IS_MISSING when a named field is not in the data, or
	 *         SETTINGS_ERROR when the target, a location or the time field is not given, or the
	 *         target or time field is not continuous
	 */
	public PPMSettings parse() {
		ParamParser parser = ParamParser.getParser(parameters);
		PPMSettings settings = new PPMSettings();
		settings.setTargetField(index(parser.getString("targetField")));
		settings.setTimeField(index(parser.getString("timeField")));
		addIndexes(parser.getStringList("inputFieldList"), settings.getInputFieldList());
		addIndexes(parser.getStringList("locationFieldList"), settings.getLocationFieldList());
		Integer lag = parser.getInt("arLag");
		if (lag != null) {
			settings.setArLag(lag);
		}
		if (isDirector) {
			if (settings.getTargetField() < 0 || settings.getTimeField() < 0
					|| settings.getLocationFieldList().isEmpty() || settings.getArLag() < 1
					|| !varList.getVar(settings.getTargetField()).isContinuous()
					|| !varList.getVar(settings.getTimeField()).isContinuous()) {
				throw new ACException(ACMessages.SETTINGS_ERROR);
			}
		}
		return settings;
	}

	private void addIndexes(List<String> names, List<Integer> indexes) {
		if (names != null) {
			for (String name : names) {
				int index = index(name);
				if (index >= 0) {
					indexes.add(index);
				}
			}
		}
	}

	/** @return the variable index of the field, or -1 when no field is named */
	private int index(String name) {
		if (name == null || name.isEmpty()) {
			return -1;
		}
		int index = varList.indexOf(name);
		if (index < 0) {
			throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, name);
		}
		return index;
	}
}
