package com.qualara.ac.descriptives.settings;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.descriptives.i18n.Messages;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * Settings of the data preparation rules that the descriptives propose: equal frequency binning
 * of continuous fields, supervised merging of the categories of categorical inputs by a continuous
 * target, and missing values as a category; and whether zeros are left out of the order
 * statistics of continuous fields.
 */
public class UDPSettings {

	private boolean zeroInflationHandling = false;
	private boolean useEqualFreqBinning = false;
	private int numOfBin4EFBinning = 4;
	private boolean useSupervisedMerging = false;
	private double supervisedMergingSigLevel = 0.05;
	private boolean useMissingValueHandling = false;

	public void parseParameters(Parameters params, FieldSettings fieldSettings, VarList varList) {
		zeroInflationHandling = DESettings.getBool(params, "zeroInflationHandling", false);
		useEqualFreqBinning = DESettings.getBool(params, "useEqualFreqBinning", false);
		numOfBin4EFBinning = DESettings.getInt(params, "numOfBin4EFBinning", 4);
		if (numOfBin4EFBinning < 2) {
			throw new ACException(Messages.INVALID_PARAMETER, "numOfBin4EFBinning", numOfBin4EFBinning);
		}
		useSupervisedMerging = DESettings.getBool(params, "useSupervisedMerging", false);
		supervisedMergingSigLevel = DESettings.getDouble(params, "supervisedMergingSigLevel", 0.05);
		useMissingValueHandling = DESettings.getBool(params, "useMissingValueHandling", false);
		if (useSupervisedMerging && (fieldSettings.getTargetIndex() < 0
				|| !varList.getVar(fieldSettings.getTargetIndex()).isContinuous())) {
			throw new ACException(Messages.PARAMA_SETTO_EXPECT_BECAUSE_PARAMB, "useSupervisedMerging", "targetField");
		}
	}

	public boolean isZeroInflationHandling() {
		return zeroInflationHandling;
	}

	public boolean isUseEqualFreqBinning() {
		return useEqualFreqBinning;
	}

	public int getNumOfBin4EFBinning() {
		return numOfBin4EFBinning;
	}

	public boolean isUseSupervisedMerging() {
		return useSupervisedMerging;
	}

	public double getSupervisedMergingSigLevel() {
		return supervisedMergingSigLevel;
	}

	public boolean isUseMissingValueHandling() {
		return useMissingValueHandling;
	}
}
