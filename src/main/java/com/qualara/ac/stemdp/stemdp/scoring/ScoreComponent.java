/*
 * Adds a time index to each input record, using settings read from a JSON entry in the input
 * container. setInputData stores the record channel. setInputContainers then parses the settings,
 * resolves the time or cyclic fields against that channel's data model, builds a DateTimeConvertor
 * over the start and end range, and wraps the input in a lazy output channel. setInputData must
 * run first, because setting up the scoring reads the stored channel's data model. Each output
 * record is an input record plus an index: one more than the mapped index when the normalized time
 * is valid, otherwise 0.
 */
package com.qualara.ac.stemdp.stemdp.scoring;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.json.JsonParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.actimeseries.datetime.ConvertorSettings;
import com.qualara.ac.actimeseries.datetime.CyclicValidRange;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertorFactory;
import com.qualara.ac.actimeseries.datetime.DayOfWeek;
import com.qualara.ac.actimeseries.datetime.TimeInterval;
import com.qualara.ac.stemdp.stemdp.base.DateTimeNormalizerEx;
import com.qualara.ac.stemdp.stemdp.i18n.Messages;
import com.qualara.ac.stemdp.stemdp.regular.ParseRegularOutPutModel;
import com.qualara.ac.stemdp.stemdp.regular.ParseRegularRecord;
import com.qualara.ac.stemdp.stemdp.settings.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.MultiDataPass;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Fields;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;
import com.qualara.utilities.mimetype.MimeType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Moves Loaded to Initialized in init, to Running in setInputData and to Finished at the end of
 * setInputContainers, even though no output record has been produced by then.
 */
public class ScoreComponent implements AnalyticComponent, Progressable, RecordProducer, MultiDataPass {

	private static final Logger log = Logger.getLogger(ScoreComponent.class);
	/**
	 * setInputData acts only while this is Initialized.
	 */
	private State state = State.Loaded;

	/**
	 * Reports 0.1 once input is attached and 1 once setup finishes; record progress is reported by
	 * the output iterator instead.
	 */
	private float progress = 0f;
	// input data model
	private DataModel dataModel;
	// record input
	private RecordChannel recordChannel;
	// record output
	private RecordChannel outputRecordChannel;
	// cancelled
	private boolean isCanceled = false;
	// start time of input dateTime
	private double startTime;
	// end time of input dateTime
	private double endTime;
	// standard start time of input dateTime
	double stdStartTime;
	// standard end time of input dateTime
	double stdEndTime;
	// list of start year, month, day, hour, minute and second
	int[] nonStdStartTime;
	// list of end year, month, day, hour, minute and second
	int[] nonStdEndTime;
	// field name of time field
	private String regularTimeField;
	// name of cyclic fields
	private String[] cycPeriodField;
	// timeIndex name of new output variable.
	private String newTimeIndexField;
	// the list of cyclic period fields index.
	private List<Integer> cycPeriodListIdx;
	// Index of time or dateTime Field
	private int timeFieldIdx = -1;

	/**
	 * Holds the last container of the first container channel, and is opened only while the
	 * settings are read.
	 */
	private ReadableContainer inputContainer = null;	// data input 

	/**
	 * Built from the parsed settings, the resolved field indexes and the time field's storage, and
	 * turns each input record into one numeric time.
	 */
	private DateTimeNormalizerEx dateTimeNormalizer;

	// local settings after normalize Input datetime
	private ConvertorSettings inputConvertorSettings;
	// parse input dateTime
	protected DateTimeConvertor inputConvertor;

	/**
	 * Holds the TimeInterval name read from "inputInterval" and decides between the cyclic path
	 * and the regular path everywhere.
	 */
	private String dateTimeUnit;

	/**
	 * Describes the component to the framework, along with the parameters it supports.
	 */
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("stemdp", "scoring", "Analytic component for scoring", SupportedParameters.getSupportedParameters());
	}
	/**
	 * Ignores the context and parameters; all configuration comes later from the JSON in the input
	 * container.
	 */
	public void init(ComponentContext context, Parameters parameters) {

		state = State.Initialized;
	}

	public void release() {

	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		// Only the first container channel is used; any further channels are not read.
		Traversable<ContainerChannel> iter = inputContainers.build();
		if (iter.hasNext()) {
			ContainerIterator containerIter = iter.next().getContainerIterator();
			// Each pass overwrites the previous one, so only the last container is kept.
			while (containerIter.hasNext()) {

				inputContainer = containerIter.next();
			}

			// The finally block closes the container even when parsing or setup throws.
			try {
				inputContainer.open();
				try {
					// read the json settings
					parseJsonFile();

					//Init DateTimeConverter instance
					initScoringSetting();
					// add time index. 
					addScoringTimeIndex();
				} finally {
					inputContainer.close();
				}
			} catch (ACException e) {
				log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
				throw e;
			} catch (Exception e) {
				// Anything other than an ACException, such as an unknown enum name from
				// TimeInterval.valueOf, reaches the caller as UNKNOWN_ERROR.
				throw new ACException(e, ACMessages.UNKNOWN_ERROR);

			}
		}
		// Reached also when no container channel is given; in that case outputRecordChannel stays
		// null.
		progress = 1f;
		state = State.Finished;

	}

	/**
	 * Stores the last record channel offered; calls made in any state other than Initialized are
	 * ignored without error.
	 */
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {

		if (state == State.Initialized) {

			state = State.Running;
			try {
				// input data
				if (inputData != null) {
					Traversable<RecordChannel> recordChannels = inputData.build();
					// Each channel overwrites the previous one, so with channels A and B only B
					// becomes the input.
					while (recordChannels.hasNext()) {
						recordChannel = recordChannels.next();
					}
				}
				progress = 0.1f;
			} catch (ACException e) {
				state = State.Failed;
				log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
				throw e;
			} catch (Exception e) {
				state = State.Failed;
				log.error("Set input data error: " + e);
				throw new ACException(e, ACMessages.UNKNOWN_ERROR);
			}
		}

	}
	/**
	 * Get index of field which is inputted 
	 *
	 * @param name name of field that be inputed to input
	 * @return return -1 if field name is not found. 
	 */
	private int getTimeFieldIndex(String name) {
		// Returns the first match, so if a name appears twice the lower index wins.
		int index = -1;

		Fields fields = dataModel.getFields();
		int fieldCount = fields.getNumberOfFields();
		// Parsing field list to get dateTimeField Index;  
		for (int i = 0; i < fieldCount; i++) {

			if (name.equals(fields.getField(i).getName())) {
				index = i;
				break;
			}
		}

		return index;
	}

	/**
	 * In cyclic mode each cyclic field name becomes an index, while timeFieldIdx stays -1 and the
	 * storage stays Unknown. Otherwise the single time field is resolved and its storage type is
	 * passed on. A name missing from the data model throws METADATA_VAR_IS_MISSING.
	 */
	private void initScoringSetting() {
		// get data model
		dataModel = recordChannel.getDataModel();

		// Extract value of DateTimeField
		VariableStorage dtFieldStorage = VariableStorage.Unknown;
		cycPeriodListIdx = new ArrayList<Integer>();

		if (dateTimeUnit.equals(TimeInterval.CYCLIC_PERIOD.toString())) {
			//cyclic Field List
			for (int i = 0; i < cycPeriodField.length; i++) {
				int index = getTimeFieldIndex(cycPeriodField[i]);
				// if can't find the field, then throw exception.
				if (index < 0) {
					log.error("Invalid time field name.");
					throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, cycPeriodField[i]);
				}
				cycPeriodListIdx.add(index);
			}
		} else {
			timeFieldIdx = getTimeFieldIndex(this.regularTimeField);
			// if can't find the field, then throw exception.
			if (timeFieldIdx < 0) {
				log.error("Invalid time field name.");
				throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, regularTimeField);
			}
			dtFieldStorage = VarListHelper.dataModel2VarListStorage(dataModel.getFields().getField(timeFieldIdx).getStorage());
		}

		// Init dateTimeNormalizer		
		dateTimeNormalizer = new DateTimeNormalizerEx(inputConvertorSettings, timeFieldIdx, dtFieldStorage, cycPeriodListIdx);

		// Regular intervals take the start and end times from the JSON as they are. Cyclic
		// intervals pass the integer field arrays through the normalizer, so both ends use the
		// same scale as record times.
		if (!dateTimeUnit.equals(TimeInterval.CYCLIC_PERIOD.toString())) {

			// standard startTime orEndTime of input dateTime
			startTime = stdStartTime;
			endTime = stdEndTime;
		} else {
			// non-standard startTime orEndTime of input dateTime

			startTime = dateTimeNormalizer.normNonStdTime(toDoubleArray(nonStdStartTime));
			endTime = dateTimeNormalizer.normNonStdTime(toDoubleArray(nonStdEndTime));

		}

		// Must come after the start and end times are set, because the convertor's valid range is
		// fixed when it is created.
		inputConvertor = createConvertor(startTime, endTime, inputConvertorSettings);
	}

	// convert int array to double array
	private double[] toDoubleArray(int[] intArray) {
		double[] result = new double[intArray.length];

		for (int i = 0; i < intArray.length; i++)
			result[i] = intArray[i];

		return result;
	}

	/**
	 * Only builds the wrapper; no input record is read until hasNext is called.
	 */
	private void addScoringTimeIndex() {
		// Wraps the input channel. Records are produced lazily, as hasNext is called.
		outputRecordChannel = new RecordChannel() {

			public DataModel getDataModel() {

				// A new output model is built on every call, from the input model plus the new
				// time index field.
				ParseRegularOutPutModel outputDataModel = new ParseRegularOutPutModel(dataModel, newTimeIndexField);
				return outputDataModel.getOutputDataModel();
			}

			public String getName() {
				return recordChannel.getName();
			}

			public RecordIterator getRecordIterator() {
				return new RecordIterator() {

					// Each call to getRecordIterator opens a fresh input iterator, so every
					// iteration reads the input from its start.
					final RecordIterator recordIter = recordChannel.getRecordIterator();

					Record record = null;

					// hasNext advances the input only when no record is cached, so repeated calls
					// consume no further input records. Cancelling makes the stream end early.
					public boolean hasNext() {
						if (isCanceled) {
							return false;
						}

						if (record == null) {
							record = genOutPutRecord(recordIter);
						}
						if (record == null) {
							return false;
						}
						return true;
					}

					// Returns the record cached by the last hasNext and clears the cache. It is
					// null if hasNext was not called since the previous next.
					public Record next() {
						Record current = record;
						record = null;
						return current;
					}

					// Delegates to the input iterator, so progress follows how far the input has
					// been read.
					public float getProgress() {
						return recordIter.getProgress();
					}

				};
			}

		};
	}

	/**
	 * Reads at most one input record and returns null once the input is exhausted, which hasNext
	 * treats as the end.
	 */
	private Record genOutPutRecord(RecordIterator recordIter) {

		if (recordIter.hasNext()) {

			Record record = recordIter.next();
			// get the normalized dateTime value.  
			double time = dateTimeNormalizer.getNormDateTime(record);

			// The index stays 0 when the normalized time falls outside the convertor's range.
			long index = 0;
			if (inputConvertor.isValid(time)) {

				// Shifts by one so that a mapped index of 0 becomes 1 and does not clash with the
				// 0 used for invalid times.
				index = inputConvertor.mapTime2Index(time) + 1;
			}
			// Generating Timestamp index.  
			return new ParseRegularRecord(record, index);
		}
		return null;
	}

	/**
	 * Only sets the flag; an output iterator checks it on its next hasNext call.
	 */
	public void cancel() {
		isCanceled = true;

	}

	public float getProgress() {
		return progress;
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Exposes exactly one channel, and it is null until setInputContainers has built it.
		return AFUtils.toTraversable(new RecordChannel[]{outputRecordChannel});
	}

	/**
	 * Reads the "settings" object, keeps the field names and the start and end values, and fills a
	 * ConvertorSettings builder according to the interval. Missing entries raise
	 * JSON_NOT_EXISTING, and I/O failures mark the component Failed and raise JSON_PARSE_ERROR.
	 */
	private void parseJsonFile() {

		// The settings entry is found by this MIME type and not by file name.
		ContainerReadEntry entry = inputContainer.getEntryByMimeType(MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType());

		if (entry == null) {
			log.error("JSON - the input JSON file is not found.");
			throw new ACException(Messages.JSON_NOT_EXISTING);
		}
		try {
			JSONObject obj = (JSONObject) JSONObject.parse(entry.getData());
			JSONObject settingObject = (JSONObject) obj.get("settings");

			JsonParser parser = new JsonParser(settingObject);

			stdStartTime = parser.getDouble("startTime");
			stdEndTime = parser.getDouble("endTime");

			nonStdStartTime = parser.getIntArray("nonStdStartTime");
			nonStdEndTime = parser.getIntArray("nonStdEndTime");

			int[] cycOffList = parser.getIntArray("cycOffsetList");
			int[] cycPerList = parser.getIntArray("cycPeriodList");

			int timeIncrement = parser.getInt("timeIncrement");
			dateTimeUnit = parser.getString("inputInterval");

			// An UNKNOWN interval is rejected here; any name that is not a TimeInterval constant
			// fails later in valueOf.
			if (dateTimeUnit.equals(TimeInterval.UNKNOWN.toString())) {

				throw new ACException(Messages.SETTING_NO_TIME_UNIT);
			}

			int numOfDaysPerWeek = parser.getInt("numOfDaysPerWeek");
			int numOfHoursPerDay = parser.getInt("numOfHoursPerDay");
			int startHourOfDay = parser.getInt("startHourOfDay");
			String startDayofWeek = parser.getString("startDayOfWeek");
			regularTimeField = parser.getString("timeField");

			cycPeriodField = parser.getStringArray("cyclicFieldList");
			newTimeIndexField = parser.getString("timeIndexField");

			ConvertorSettings.Builder builder = new ConvertorSettings.Builder();

			builder.setTimeInterval(TimeInterval.valueOf(dateTimeUnit));

			int validNum;
			switch (TimeInterval.valueOf(dateTimeUnit)) {

				case YEAR:
					builder.setIncrements(timeIncrement);
					break;
				case MONTH:
					builder.setIncrements(timeIncrement);
					break;
				case DAY:
					builder.setIncrements(timeIncrement);

					// Week layout is applied only for single-day steps; with an increment of 2
					// days, numOfDaysPerWeek and startDayOfWeek are ignored.
					if (timeIncrement == 1) {
						builder.setNumOfDaysPerWeek(numOfDaysPerWeek);
						builder.setStartDayOfWeek(DayOfWeek.valueOf(startDayofWeek));
					}
					break;
				case HOUR:
					builder.setIncrements(timeIncrement);
					// Integer division, so an increment of 3 gives 8 slots a day and an increment
					// of 5 gives 4. A numOfValidPointsPerDay above that value throws.
					validNum = 24 / timeIncrement;

					int numOfValidPointsPerDay = parser.getInt("numOfValidPointsPerDay");

					if (numOfValidPointsPerDay > validNum) {
						throw new ACException(Messages.SETTING_ERR_INVALID_NUM_OF_VALID_POINTS_PER_DAY, validNum);
					}

					builder.setNumOfDaysPerWeek(numOfDaysPerWeek);
					builder.setStartDayOfWeek(DayOfWeek.valueOf(startDayofWeek));
					builder.setNumOfValidPointsPerDay(numOfValidPointsPerDay);
					builder.setStartHourOfDay(startHourOfDay);

					break;
				case MINUTE:
					builder.setIncrements(timeIncrement);

					builder.setNumOfDaysPerWeek(numOfDaysPerWeek);
					builder.setStartDayOfWeek(DayOfWeek.valueOf(startDayofWeek));
					builder.setNumOfHoursPerDay(numOfHoursPerDay);
					builder.setStartHourOfDay(startHourOfDay);
					break;
				case SECOND:
					builder.setIncrements(timeIncrement);
					// Reads the same keys again as the MINUTE branch, and gives the same values.
					builder.setNumOfDaysPerWeek(parser.getInt("numOfDaysPerWeek"));
					builder.setStartDayOfWeek(DayOfWeek.valueOf(parser.getString("startDayOfWeek")));
					builder.setNumOfHoursPerDay(parser.getInt("numOfHoursPerDay"));
					builder.setStartHourOfDay(parser.getInt("startHourOfDay"));

					break;
				case CYCLIC_PERIOD:
					builder.setIncrements(timeIncrement);

					List<Integer> cycPeriodList;
					// A missing array is treated as an empty list.
					if (cycPerList == null) {
						cycPeriodList = new ArrayList<Integer>();
					} else {
						cycPeriodList = new ArrayList<Integer>(cycPerList.length);
						for (int i = 0; i < cycPerList.length; i++) {
							cycPeriodList.add(cycPerList[i]);
						}
					}

					List<Integer> cycOffsetList;
					if (cycOffList == null) {
						cycOffsetList = new ArrayList<Integer>();
					} else {
						cycOffsetList = new ArrayList<Integer>(cycOffList.length);
						for (int i = 0; i < cycOffList.length; i++) {
							cycOffsetList.add(cycOffList[i]);
						}
					}

					// set default offset 1 for cyclic period
					if ((!cycPeriodList.isEmpty()) && cycOffsetList.isEmpty()) {

						// For example, periods [12, 4] with no offsets become offsets [1, 1].
						final int DEFAULT_OFFSET = 1;
						cycOffsetList = new ArrayList<Integer>(cycPeriodList.size());
						for (int i = 0; i < cycPeriodList.size(); i++) {
							cycOffsetList.add(DEFAULT_OFFSET);
						}
					}

					// Periods [7, 24] with offsets [1] fail here, because the sizes are 2 and 1.
					if (cycOffsetList.size() != cycPeriodList.size()) {  // if size doesn't equal, then throw exception
						throw new ACException(Messages.NOT_EQUAL_PARAMETER_SIZE, "cycPeriodList", "cycOffsetList");
					}

					// The list always starts with a default range ahead of the per-period ranges,
					// so its size is one more than the number of periods.
					List<CyclicValidRange> cycRangeList = new ArrayList<CyclicValidRange>();
					cycRangeList.add(new CyclicValidRange());
					for (int i = 0; i < cycPeriodList.size(); i++) {

						int offset = cycOffsetList.get(i);
						int period = cycPeriodList.get(i);

						CyclicValidRange range = new CyclicValidRange();
						// only the lowest-level cyclic period uses the time increment
						if (i == (cycPeriodList.size() - 1)) {

							range.setOffsetPeriod(offset, period, timeIncrement);

						} else {

							range.setOffsetPeriod(offset, period, 1);
						}

						cycRangeList.add(range);
					}

					// With no periods the list holds only the default range. In that case, an
					// increment above 1 makes the range begin at the first non-standard start
					// value and step by the increment without an upper limit.
					if (cycRangeList.size() == 1 && timeIncrement > 1) {

						cycRangeList.get(0).setMinMax(nonStdStartTime[0], Integer.MAX_VALUE, timeIncrement);
					}

					builder.setCyclicRangeList(cycRangeList);
					break;
				default:
					break;
			}
			// Held until initScoringSetting builds both the normalizer and the convertor from it.
			this.inputConvertorSettings = builder.getSettings();

		} catch (IOException e) {
			// Only this path sets Failed; other errors thrown while parsing leave the state
			// unchanged.
			state = State.Failed;
			log.error("error occured when parsing json.");
			throw new ACException(Messages.JSON_PARSE_ERROR);
		}
	}

	/**
	 * Passes the range and settings through to the factory unchanged.
	 */
	private DateTimeConvertor createConvertor(double startTime, double endTime, ConvertorSettings settings)	{

		return DateTimeConvertorFactory.create(startTime, endTime, settings);
	}
}
