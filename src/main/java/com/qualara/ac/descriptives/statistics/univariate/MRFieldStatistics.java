/*
 * Collects the descriptive statistics of one field in a map/reduce flow. init creates the scale
 * and/or categorical accumulators that the settings ask for, and update feeds each record value
 * into them, splitting list values into their elements. merge folds another instance's results
 * into this one, and the post-operation hooks are passed on to each accumulator.
 * getDerivedStatistics then packages the results into a FieldStatistics. An accumulator that was
 * not requested stays null, and the update, merge and post-operation helpers skip it.
 * Serialization covers var and five accumulators, while the transient fields stay out of the
 * stream.
 */
package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.descriptives.base.DESerializationUtils;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.ac.descriptives.base.DEVariable;
import com.qualara.ac.descriptives.i18n.Messages;
import com.qualara.ac.descriptives.settings.OrdStatSettings;
import com.qualara.ac.descriptives.settings.StatCalcSettings;
import com.qualara.ac.descriptives.settings.UDPSettings;
import com.qualara.ac.descriptives.statistics.MRUnivariateStatistics;
import com.qualara.ac.descriptives.statistics.MapPostOperation;
import com.qualara.ac.descriptives.statistics.ReducePostOperation;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

public class MRFieldStatistics implements MRUnivariateStatistics, MapPostOperation,
		ReducePostOperation, ACSerializable {
	private static final long serialVersionUID = 5177473924067736404L;

	/**
	 * The field being summarized; its encoder decides whether a value is valid, missing or
	 * invalid, and maps categorical values to category codes.
	 */
	private DEVariable var;

	/**
	 * Scale accumulators, created only for SCA or BOTH and only when the settings request them;
	 * otherwise they stay null.
	 */
	private CountStat scaCountStat;
	private MRApprOrdStatEx scaApprOrdStat;
	private MRScaUniStat scaUniStat;

	/**
	 * Categorical accumulators, created only for CAT or BOTH; catUniStat also needs the string
	 * distribution setting.
	 */
	private CountStat catCountStat;
	private MRCatUniStat catUniStat;

	/**
	 * Created only in init, when ordinal statistics and zero-inflation handling are both on; it
	 * receives data only through merge, from the other instance's scaApprOrdStat.
	 */
	private transient MRApprOrdStatEx scaApprOrdStatWithoutZero;

	/**
	 * Chooses which accumulator groups init creates; BOTH creates the scale and the categorical
	 * ones.
	 */
	public enum StatType {
		/**
		 * scale
		 */
		SCA,
		/**
		 * categorical
		 */
		CAT,
		/**
		 * both
		 */
		BOTH
	}

	// when set, categorical values are encoded with encodeConst instead of encode
	private transient boolean useConstEncoding = false;

	/**
	 * Creates the statistics requested by the settings for the given statistic type.
	 */
	public void init(DEVariable var, StatCalcSettings statCalcSettings, UDPSettings udpSettings,
			StatType type) {
		this.var = var;

		if (type == StatType.CAT || type == StatType.BOTH) {
			// The category cap is set on the encoder before catUniStat is sized from the encoder's
			// current category count.
			var.getEncoder().setMaxNumOfCategories(statCalcSettings.getMaxNOfDistinctStrings());
			catCountStat = new CountStat();
			if (statCalcSettings.isComputeDistSummaryForString()) {
				catUniStat = new MRCatUniStat(var.getEncoder().getNumOfCategories());
			}
		}

		if (type == StatType.SCA || type == StatType.BOTH) {
			scaCountStat = new CountStat();
			if (statCalcSettings.isComputeSummaryStats()) {
				scaUniStat = new MRScaUniStat();
			}
			OrdStatSettings ordSettings = statCalcSettings.getOrdStatSettings();
			if (ordSettings.isComputeOrdStat()) {
				scaApprOrdStat = new MRApprOrdStatEx(ordSettings);
				if (udpSettings.isZeroInflationHandling()) {
					scaApprOrdStatWithoutZero = new MRApprOrdStatEx(ordSettings);
					scaApprOrdStatWithoutZero.setTreatZeroAsMissing();
				}
			}
		}

	}

	/**
	 * Entry point for one record value. Each element of a list value is updated with the full
	 * record weight, so a list of three numbers with weight 2 adds 2 three times. A null list
	 * counts once as missing, and any other value goes straight to updateNonListVal.
	 */
	public void update(DataVal dataVal, double weight) {
		final DataVal.DataType dtType = dataVal.getDataType();
		if (dtType == DataVal.DataType.LIST) {
			// A field that yields list values must have a ListEncoder, or this cast throws
			// ClassCastException.
			ListEncoder listEncoder = (ListEncoder) var.getEncoder();
			for (DataVal val : (ListVal) dataVal) {
				updateNonListVal(listEncoder.getSubEncoder(), val, weight);
			}

		} else if (dtType == DataVal.DataType.NULL_LIST) {
			if (scaCountStat != null) {
				scaCountStat.updateMissingCount(weight);
			}
			if (catCountStat != null) {
				catCountStat.updateMissingCount(weight);
			}
		} else {
			updateNonListVal(var.getEncoder(), dataVal, weight);
		}
	}

	/**
	 * Updates the basic statistics with a single non-list value.
	 */
	private void updateNonListVal(Encoder encoder, DataVal dataVal, double weight) {
		final DataVal.DataType dtType = dataVal.getDataType();
		// Nested lists are rejected: a list element that is itself a list or a null list reaches
		// the final else and throws.
		if (dtType != DataVal.DataType.LIST && dtType != DataVal.DataType.NULL_LIST) {
			// A value containing control characters aborts the update with an exception naming the
			// field.
			if (ACUtils.containsCtrlChar(dataVal)) {
				throw new ACException(ACMessages.RECORD_UNSUPPORTED_CTRL_CHARS, var.getName());
			}
			if (weight >= 1.0) {
				double encVal = MissingValue.getMissing();

				// The encoder splits values three ways: valid values feed the statistics, missing
				// values add to the missing counts, and anything else adds to the invalid counts.
				if (encoder.isValidValue(dataVal)) {
					if (scaCountStat != null) {
						// A value the encoder accepts can still fail numeric parsing; it is then
						// counted as missing on the scale side, while the categorical side still
						// counts it as valid.
						encVal = DEUtility.parseNumericValue(dataVal);
						if (MissingValue.isMissing(encVal)) {
							scaCountStat.updateMissingCount(weight);
						} else {
							scaCountStat.updateValidCount(weight);
							updateStat(scaUniStat, encVal, weight);
							updateStat(scaApprOrdStat, encVal, weight);
						}
					}

					if (catCountStat != null) {
						if (useConstEncoding) {
							encVal = encoder.encodeConst(dataVal);
						} else {
							encVal = encoder.encode(dataVal);
						}
						// The valid count rises before the code is checked, so a value that
						// encodes to missing is counted as valid but left out of the category
						// distribution.
						catCountStat.updateValidCount(weight);
						if (!MissingValue.isMissing(encVal)) {
							updateStat(catUniStat, encVal, weight);
						}
					}
				} else if (encoder.isMissingValue(dataVal)) {
					if (scaCountStat != null) {
						scaCountStat.updateMissingCount(weight);
					}
					if (catCountStat != null) {
						catCountStat.updateMissingCount(weight);
					}

					// The missing weight reaches catUniStat as a NaN value; updateStat does
					// nothing when catUniStat is null.
					updateStat(catUniStat, Double.NaN, weight);
				} else {
					if (scaCountStat != null) {
						scaCountStat.updateInvalidCount(weight);
					}
					if (catCountStat != null) {
						catCountStat.updateInvalidCount(weight);
					}
				}
			} else {
				// weights below 1 are counted as missing
				if (scaCountStat != null) {
					// The missing counts rise by 1.0 rather than by the weight, so a value with
					// weight 0.4 adds 1.0 to each missing count and nothing to the statistics.
					scaCountStat.updateMissingCount(1.0);
				}
				if (catCountStat != null) {
					catCountStat.updateMissingCount(1.0);
				}

			}
		} else {
			throw new ACException(Messages.METADATA_VAR_NOT_SUPPORT_COMPLEX_LIST_FIELD,
					var.getName());
		}
	}

	/**
	 * Raw numbers are rejected; values must arrive as DataVal so they can be checked and encoded
	 * first.
	 */
	@Override
	public void update(double value, double weight) {
		throw new ACException(ACMessages.INTERNAL_ERROR);
	}

	private void updateStat(MRUnivariateStatistics uniStat, double value, double weight) {
		if (uniStat != null) {
			uniStat.update(value, weight);
		}
	}

	/**
	 * Merges pairwise, accumulator by accumulator; a pair is merged only when both sides have it.
	 * An argument that is not an MRFieldStatistics fails the cast.
	 */
	@Override
	public void merge(MRUnivariateStatistics other1) {
		MRFieldStatistics other = (MRFieldStatistics) other1;

		mergeStat(scaCountStat, other.scaCountStat);
		mergeStat(scaUniStat, other.scaUniStat);
		mergeStat(scaApprOrdStat, other.scaApprOrdStat);
		mergeStat(scaApprOrdStatWithoutZero, other.scaApprOrdStat);

		mergeStat(catCountStat, other.catCountStat);
		// Category codes cannot be added index by index, because the two encoders may number the
		// same category differently; mergeCatUniStat translates them.
		mergeCatUniStat(catUniStat, var, other.catUniStat, other.var);

	}

	private void mergeStat(MRUnivariateStatistics uniStat, MRUnivariateStatistics mapStat) {
		if ((uniStat != null) && (mapStat != null)) {
			uniStat.merge(mapStat);
		}
	}

	private void mergeCatUniStat(MRCatUniStat redStat, DEVariable redVar, MRCatUniStat mapStat,
			DEVariable mapVar) {
		if (redStat != null && mapStat != null && redVar != null && mapVar != null) {
			Encoder redEncoder = redVar.getEncoder();
			Encoder mapEncoder = mapVar.getEncoder();
			// Each map-side code j is decoded and then re-encoded by the reducing encoder. For
			// example, if code 2 decodes to a value that the reducer codes as 0, the weight at
			// distributions[2] is added at code 0. Values that re-encode to missing are dropped.
			for (int j = 0; j < mapEncoder.getNumOfCategories(); j++) {
				double newEncVal = redEncoder.encode(mapEncoder.decode(j));
				double newWeight = mapStat.getDistributions()[j];
				if (!MissingValue.isMissing(newEncVal)) {
					redStat.update(newEncVal, newWeight);
				}
			}
			// the missing weight is not part of the distributions and is merged separately
			redStat.weightOfMissing += mapStat.weightOfMissing;
		}

	}

	@Override
	public void merge(List<? extends MRUnivariateStatistics> mapResults) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Calls doReducePostOp on each non-null accumulator that implements ReducePostOperation.
	 */
	@Override
	public void doReducePostOp() {

		doReducePostOp(scaCountStat);
		doReducePostOp(scaUniStat);
		doReducePostOp(scaApprOrdStat);
		doReducePostOp(scaApprOrdStatWithoutZero);

		doReducePostOp(catCountStat);
		doReducePostOp(catUniStat);

	}

	private void doReducePostOp(MRUnivariateStatistics uniStat) {
		if (uniStat != null && uniStat instanceof ReducePostOperation) {
			((ReducePostOperation) uniStat).doReducePostOp();
		}
	}

	/**
	 * Calls doMapPostOp on each non-null accumulator that implements MapPostOperation.
	 */
	@Override
	public void doMapPostOp() {
		doMapPostOp(scaCountStat);
		doMapPostOp(scaUniStat);
		doMapPostOp(scaApprOrdStat);

		doMapPostOp(catCountStat);
		doMapPostOp(catUniStat);

	}

	private void doMapPostOp(MRUnivariateStatistics uniStat) {
		if (uniStat != null && uniStat instanceof MapPostOperation) {
			((MapPostOperation) uniStat).doMapPostOp();
		}
	}

	/**
	 * The result keeps references to this object, to var and to both count statistics. Each other
	 * accumulator contributes its own derived statistics, or null when it is absent.
	 */
	@Override
	public FieldStatistics getDerivedStatistics() {
		FieldStatistics result = new FieldStatistics();
		result.setMrFieldStat(this);
		result.setVar(var);
		result.setScaCountStat(scaCountStat);
		result.setScaUniStat(scaUniStat == null ? null : scaUniStat.getDerivedStatistics());
		result.setScaOrdStat(scaApprOrdStat == null ? null : scaApprOrdStat.getDerivedStatistics());
		result.setCatCountStat(catCountStat);
		result.setCatUniStat(catUniStat == null ? null : catUniStat.getDerivedStatistics());
		return result;
	}

	/**
	 * The order of these writes must match readObject exactly; scaApprOrdStatWithoutZero and
	 * useConstEncoding are not written.
	 */
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		DESerializationUtils.writeObject(DEVariable.class, var, dataOutput);
		DESerializationUtils.writeObject(CountStat.class, scaCountStat, dataOutput);
		DESerializationUtils.writeObject(MRScaUniStat.class, scaUniStat, dataOutput);
		DESerializationUtils.writeObject(MRApprOrdStatEx.class, scaApprOrdStat, dataOutput);

		DESerializationUtils.writeObject(CountStat.class, catCountStat, dataOutput);
		DESerializationUtils.writeObject(MRCatUniStat.class, catUniStat, dataOutput);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Reads in writeObject's order; swapping any two lines would misalign every field after
		// them.
		var = DESerializationUtils.readObject(DEVariable.class, dataInput);
		scaCountStat = DESerializationUtils.readObject(CountStat.class, dataInput);
		scaUniStat = DESerializationUtils.readObject(MRScaUniStat.class, dataInput);
		scaApprOrdStat = DESerializationUtils.readObject(MRApprOrdStatEx.class, dataInput);

		catCountStat = DESerializationUtils.readObject(CountStat.class, dataInput);
		catUniStat = DESerializationUtils.readObject(MRCatUniStat.class, dataInput);
		return this;
	}

	//=============getter/setter===================
	public DEVariable getVar() {
		return var;
	}

	public CountStat getScaCountStat() {
		return scaCountStat;
	}

	public MRApprOrdStatEx getScaApprOrdStat() {
		return scaApprOrdStat;
	}

	public void setScaApprOrdStat(MRApprOrdStatEx scaApprOrdStat) {
		this.scaApprOrdStat = scaApprOrdStat;
	}

	public MRScaUniStat getScaUniStat() {
		return scaUniStat;
	}

	public CountStat getCatCountStat() {
		return catCountStat;
	}

	public MRCatUniStat getCatUniStat() {
		return catUniStat;
	}

	/**
	 * Returns the zero-excluded ordinal statistic only when it exists and isValidStatAfterZeroInf
	 * accepts it; otherwise returns null.
	 */
	public MRApprOrdStatEx getScaApprOrdStatWithoutZero() {
		if (scaApprOrdStatWithoutZero != null) {
			if (scaApprOrdStatWithoutZero.isValidStatAfterZeroInf()) {
				return scaApprOrdStatWithoutZero;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "MRFieldStatistics [var=" + var + ", scaCountStat=" + scaCountStat
			   + ", scaApprOrdStat=" + scaApprOrdStat + ", scaUniStat=" + scaUniStat
			   + ", catCountStat=" + catCountStat + ", catUniStat=" + catUniStat + "]";
	}
}
