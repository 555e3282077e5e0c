/*
 * Gives reducers a common base for reading encoded event records. init must run first: it takes
 * the variable list and encoders from the shared job data and works out where entity ID, time,
 * type and value sit in each record. The constant sort field and the job type both move those
 * positions. When the event value is numeric rather than categorical, the incoming channel is
 * wrapped so that adjacent duplicate events are merged. run checks that records exist, then hands
 * over to the subclass's processData; the helpers below then read fields at the positions init
 * worked out.
 */
package com.qualara.ac.ebtspe.mr.reducer;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.ebtspe.algorithm.DiscreteRule;
import com.qualara.ac.ebtspe.base.JobShareData;
import com.qualara.ac.ebtspe.base.MessageCollector;
import com.qualara.ac.ebtspe.mr.mapper.OutputFactory;
import com.qualara.ac.ebtspe.setting.Setting;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.util.Arrays;

import org.apache.log4j.Logger;

public abstract class DataProcessor {
	private static final Logger log = Logger.getLogger(DataProcessor.class); 
	protected RecordChannel recordChannel;
	protected JobShareData jobShareData;
	protected Setting setting;
	protected VarList varList;

	/**
	 * Stays true unless an event value field exists whose storage is not Real. It decides whether
	 * getEventValue and the merge treat the value as RealVal or IntVal.
	 */
	protected boolean isEventValueRealType = true;

	protected Encoder entityIDEncoder = null;
	protected Encoder eventTypeEncoder = null;
	protected Encoder eventValueEncoder = null;

	protected MessageCollector msg = new MessageCollector();

	/**
	 * These are positions within incoming records. They stay -1 until init sets them.
	 */
	protected int entityIDValueIndex = -1;
	protected int eventTypeValueIndex = -1;
	protected int eventTimeValueIndex = -1;
	protected int eventValueValueIndex = -1;

	public void init(RecordChannel recordChannel, JobShareData jobShareData,
			Setting setting) {
		this.jobShareData = jobShareData;
		this.setting = setting;
		this.varList = jobShareData.getVarList();

		// When the sort config has a constant first key, the data model built by OutputFactory
		// puts the constant variable ahead of all others, so every field position shifts by one.
		int isConstField = OutputFactory.getSortConfig(setting,
				varList.size()).isKey1Const() ? 1 : 0;

		entityIDEncoder = varList.getVar(setting.getEntityIDVarIdx())
				.getEncoder();
		eventTypeEncoder = varList.getVar(setting.getEventTypeVarIdx())
				.getEncoder();

		if (setting.hasEventValueField()) {
			Variable var = varList.getVar(setting.getEventValueVarIdx());
			eventValueEncoder = var.getEncoder();
			if (var.getStorage().compareTo(VariableStorage.Real) != 0) {
				isEventValueRealType = false;
			}
		}

		// Data output jobs carry every variable in its input order, so positions follow the
		// variable indexes. Other jobs carry only entity ID, time, type and value, in that order.
		// For example, with the constant field present, entity is at 1, time at 2, type at 3 and
		// value at 4.
		if (setting.getCurrentJob().isDataOutputJob()) {
			entityIDValueIndex = isConstField + setting.getEntityIDVarIdx();
			eventTypeValueIndex = isConstField + setting.getEventTypeVarIdx();
			eventTimeValueIndex = isConstField + setting.getEventTimeVarIdx();
			eventValueValueIndex = isConstField + setting.getEventValueVarIdx();
		} else {
			entityIDValueIndex = isConstField + 0;
			eventTypeValueIndex = isConstField + 2;
			eventTimeValueIndex = isConstField + 1;
			eventValueValueIndex = isConstField + 3;
		}

		// Merging sums event values, so it is applied only when those values are numeric.
		if (setting.hasEventValueField() && !setting.isEventValueCatVar()) {
			this.recordChannel = createRecordChannel(recordChannel);
		} else
			this.recordChannel = recordChannel;

	}

	/**
	 * An empty or missing iterator records a not-enough-records message, and processData is not
	 * called.
	 */
	public void run() {
		RecordIterator recordIterator = recordChannel.getRecordIterator();
		if (recordIterator != null && recordIterator.hasNext()) {
			processData();
		} else {
			log.debug("RECORD_NO_RECORD");
			msg.addMessageNoEnoughRecord();
		}
	}

	protected abstract void processData();

	public abstract Traversable<? extends RecordChannel> getResult();

	// Wraps the channel so that consecutive records with the same time, type
	// and entity are merged into one record with the event values summed.
	private RecordChannel createRecordChannel(final RecordChannel recordChannel) {
		return new RecordChannel() {
			private Record nextRecord = null;
			private Record finalRecord = null;
			private boolean used = false;

			 
			public DataModel getDataModel() {
				return recordChannel.getDataModel();
			}

			 
			public String getName() {
				return recordChannel.getName();
			}

			 
			public RecordIterator getRecordIterator() {
				final RecordIterator iter = recordChannel.getRecordIterator();
				// Each new iterator clears the lookahead and cached record, so no state carries
				// over from an earlier pass.
				this.nextRecord = null;
				this.finalRecord = null;
				this.used = false;
				return new RecordIterator() {

					 
					// A new merged record is fetched only when none is cached or the cached one
					// has already been returned, so repeated hasNext calls do not skip groups.
					// next only returns what hasNext fetched, so callers must call hasNext before
					// each next.
					public boolean hasNext() {
						if (finalRecord == null || used) {
							used = false;
							finalRecord = update(iter);
						}
						return finalRecord != null;

					}

					 
					public Record next() {
						used = true;
						return finalRecord;

					}

					 
					public float getProgress() {
						return 0.1f;
					}

				};

			}

			// nextRecord holds the first record past the previous group and starts the next group,
			// or null when input is exhausted. Records are read until one differs from the group's
			// first record in time, type or entity; that record becomes the new lookahead. For
			// example, values 2 and 3 sharing entity, time and type, followed by a different time,
			// return one record with value 5.
			private Record update(RecordIterator iter) {

				if (this.nextRecord == null) {
					if (iter.hasNext()) { 
						this.nextRecord = iter.next();
					}
				}

				Record res = this.nextRecord;
				Record Origin = this.nextRecord;
				this.nextRecord = null;
				while (iter.hasNext()) {
					this.nextRecord = iter.next();
					if (!this.needMerge(Origin, this.nextRecord)) {
						break;
					}

					final Record tempRC = res;
					final Record tempNC = this.nextRecord;

					// Each merge wraps the previous record, so a group of n duplicates gives a
					// chain n deep that is summed again on every read of the event value field.
					// The field is summed as RealVal or IntVal, following the variable's storage.
					res = new Record() {

						 
						public DataVal getField(int arg0) {
							if (arg0 == eventValueValueIndex && !isEventValueRealType) {
								return new IntVal(
										((IntVal) tempRC.getField(arg0)).getVal()
												+ ((IntVal) tempNC.getField(arg0)).getVal());
							} else if (arg0 == eventValueValueIndex) {
								return new RealVal(
										((RealVal) tempRC.getField(arg0))
												.getVal()
												+ ((RealVal) tempNC
														.getField(arg0))
														.getVal());
							} else {
								return tempRC.getField(arg0);
							}

						}

						 
						public int getNumFields() {
							return tempRC.getNumFields();
						}

					};

					// Cleared so the next loop pass reads a fresh record instead of re-merging
					// this one.
					this.nextRecord = null;
				}
				return res;
			}

			// Only these three fields, compared with compareTo, decide a merge. The value field
			// and all other fields are ignored.
			private boolean needMerge(Record ra, Record rb) {
				return this.valueEquals(ra, rb, eventTimeValueIndex)
						&& this.valueEquals(ra, rb, eventTypeValueIndex)
						&& this.valueEquals(ra, rb, entityIDValueIndex);
			}

			private boolean valueEquals(Record ra, Record rb, int idx) {
				return ra.getField(idx).compareTo(rb.getField(idx)) == 0;
			}

		};
	}

	protected int getNumberOfEntityID() {
		return varList.getVar(setting.getEntityIDVarIdx()).getEncoder()
				.getNumOfCategories();
	}

	protected double encodeEntityID(Record record) {
		return entityIDEncoder.encodeConst(record.getField(entityIDValueIndex));
	}

	/**
	 * Event time must be stored as a RealVal or the cast fails.
	 */
	protected double getEventTime(Record record) {
		return ((RealVal) record.getField(eventTimeValueIndex)).getVal();
	}

	protected double getEventValue(Record record) {
		if (isEventValueRealType) {
			return ((RealVal) record.getField(eventValueValueIndex)).getVal();
		} else {
			return ((IntVal) record.getField(eventValueValueIndex)).getVal();
		}
	}

	protected double encodeEventType(Record record) {
		return eventTypeEncoder.encodeConst(record
				.getField(eventTypeValueIndex));
	}

	/**
	 * states index into cutPoints, and a last state equal to cutPoints.length has no cut point of
	 * its own, so it is dropped. For example, cutPoints [1,2,3] with states [0,2,3] gives [1,3].
	 * An empty states array gives no cut points.
	 */
	protected DiscreteRule createDiscreteRule(int[] states, double[] cutPoints, int type) {
		log.debug("cutPoints:"+Arrays.toString(cutPoints));
		log.debug("states:"+Arrays.toString(states));
		
		double newCutPoints[] = new double[0];
		if (states.length > 0) {
			int s = states.length;

			if (states[s - 1] == cutPoints.length) {
				s = s - 1;
			}
			newCutPoints = new double[s];
			for (int i = 0; i < s; i++)
				newCutPoints[i] = cutPoints[states[i]];
		}
		log.debug("newCutPoints:"+Arrays.toString(newCutPoints));

		DiscreteRule discreteRule = new DiscreteRule(newCutPoints,
				type);
		return discreteRule;

	}

}
