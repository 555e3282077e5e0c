/*
 * Holds the engine's settings, filled by parseAndValidation from the parameters and the variable
 * list and read back through the getters. Field names are resolved to the value indexes of the
 * records, and options that are not given keep the defaults set on the fields. parseAndValidation
 * must run before the getters return parsed values. It throws ACException at the first setting
 * that fails, so fields set before that point keep their new values.
 */
package com.qualara.ac.stc.settings;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datamodel.DataModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The settings of the spatial temporal cluster engine, read from its parameters. Fields are given
 * by their positions in the records. A parameter that is not given takes its default.
 */
public class STCSettings {

	private List<Integer> locationFieldList = new ArrayList<Integer>();
	private int targetField = -1;
	private List<Integer> inputFieldList = new ArrayList<Integer>();
	private int clusterNumber = 2;
	private int neighborNumber = 4;
	/**
	 * Default of two theta values; every theta, given or default, must be non-negative, as checked
	 * in parseAndValidation.
	 */
	private List<Double> thetaList = Arrays.asList(0.0, 1.0);
	private int maxIterations = 100;
	private double convergence = 1e-6;
	private int randomSeed = 12345;

	/**
	 * @throws ACException METADATA_VAR_IS_MISSING for a named field that is not in the data,
	 *             SETTINGS_ERROR for a missing target or location, a target or input that is not
	 *             continuous, or a negative theta
	 */
	public void parseAndValidation(Parameters parameters, VarList varList, DataModel dataModel) {
		ParamParser p = ParamParser.getParser(parameters);
		String target = p.getString("targetField");
		// Without a targetField parameter, the variable list's own target is used. A given name
		// that is not in the list throws METADATA_VAR_IS_MISSING, while a negative result from
		// indexOfTarget is caught by the check below.
		targetField = target == null ? varList.indexOfTarget() : indexOf(varList, target);
		if (targetField < 0) {
			throw new ACException(ACMessages.SETTINGS_ERROR, "targetField");
		}
		checkContinuous(varList, target == null ? varList.indexOfTarget() : varList.indexOf(target));
		// The lists are rebuilt on each call, so a second call does not append to the results of
		// the first.
		inputFieldList = new ArrayList<Integer>();
		if (p.hasParam("inputFieldList")) {
			for (String name : p.getStringList("inputFieldList")) {
				inputFieldList.add(indexOf(varList, name));
				checkContinuous(varList, varList.indexOf(name));
			}
		}
		locationFieldList = new ArrayList<Integer>();
		if (p.hasParam("locationFieldList")) {
			for (String name : p.getStringList("locationFieldList")) {
				locationFieldList.add(indexOf(varList, name));
			}
		}
		// Only one location field (points or shapes) or two coordinate fields are accepted; zero
		// fields, or three or more, throw.
		if (locationFieldList.size() < 1 || locationFieldList.size() > 2) {
			throw new ACException(ACMessages.SETTINGS_ERROR, "locationFieldList");
		}
		if (p.hasParam("clusterNumber")) {
			clusterNumber = p.getInt("clusterNumber");
		}
		if (p.hasParam("neighborNumber")) {
			neighborNumber = p.getInt("neighborNumber");
		}
		if (p.hasParam("thetaList")) {
			thetaList = p.getDoubleList("thetaList");
		}
		for (double theta : thetaList) {
			// Written as a negated comparison so that NaN fails along with negatives: -0.5 and NaN
			// both throw, while 0.0 passes.
			if (!(theta >= 0)) {
				throw new ACException(ACMessages.SETTINGS_ERROR, "thetaList");
			}
		}
		if (p.hasParam("maxIterations")) {
			maxIterations = p.getInt("maxIterations");
		}
		if (p.hasParam("convergence")) {
			convergence = p.getDouble("convergence");
		}
		if (p.hasParam("randomSeed")) {
			randomSeed = p.getInt("randomSeed");
		}
	}

	/**
	 * Maps a name to its value index in the records, which can differ from its position in the
	 * variable list. An unknown name throws instead of returning -1.
	 */
	private static int indexOf(VarList varList, String name) {
		int i = varList.indexOf(name);
		if (i < 0) {
			throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, name);
		}
		return varList.getVar(i).getValueIndex();
	}

	/**
	 * Throws SETTINGS_ERROR with the variable's name when it is not continuous, and otherwise
	 * returns the index unchanged.
	 */
	private static int checkContinuous(VarList varList, int index) {
		if (!varList.getVar(index).isContinuous()) {
			throw new ACException(ACMessages.SETTINGS_ERROR, varList.getVar(index).getName());
		}
		return index;
	}

	/** @return the positions of the one or two location fields */
	public List<Integer> getLocationFieldList() {
		return locationFieldList;
	}

	public int getTargetField() {
		return targetField;
	}

	public List<Integer> getInputFieldList() {
		return inputFieldList;
	}

	public int getClusterNumber() {
		return clusterNumber;
	}

	public int getNeighborNumber() {
		return neighborNumber;
	}

	public List<Double> getThetaList() {
		return thetaList;
	}

	public int getMaxIterations() {
		return maxIterations;
	}

	public double getConvergence() {
		return convergence;
	}

	public int getRandomSeed() {
		return randomSeed;
	}
}
