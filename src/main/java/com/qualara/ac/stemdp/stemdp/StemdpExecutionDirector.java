/*
 * Runs a multi-step map-reduce analysis as an iterative director. init reads the parameters and
 * picks one of four job sequences: regular data with or without layout data, or point occurrence
 * data scored by KDE or by count. getExecutionPlan builds the plan for the current jobType, and
 * postAnalyze folds that job's results into shared fields and moves jobType to the next job.
 * Ranges, centroid data, geo maps and data models gathered in early steps feed the plans and
 * output models of later steps, so the jobs must run in the order postAnalyze sets. Once the last
 * job sets mrDone, finished reports true and getContainerChannel writes the time rule and geo map
 * as JSON containers.
 */
package com.qualara.ac.stemdp.stemdp;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.mr.ACMRJobsLog;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.stemdp.stemdp.base.GeoCoorMapTableResult;
import com.qualara.ac.stemdp.stemdp.base.MapReduceJob;
import com.qualara.ac.stemdp.stemdp.base.StemdpMessageService;
import com.qualara.ac.stemdp.stemdp.base.StemdpRangeResult;
import com.qualara.ac.stemdp.stemdp.centroid.CentroidDataModel;
import com.qualara.ac.stemdp.stemdp.centroid.CentroidMultiSourcePlan;
import com.qualara.ac.stemdp.stemdp.count.CountMultiSourcePlan;
import com.qualara.ac.stemdp.stemdp.count.CountRecordModel;
import com.qualara.ac.stemdp.stemdp.i18n.Messages;
import com.qualara.ac.stemdp.stemdp.kde.KDEMultiSourcePlan;
import com.qualara.ac.stemdp.stemdp.kde.KDERecordModel;
import com.qualara.ac.stemdp.stemdp.output.GeoTableJsonExporter;
import com.qualara.ac.stemdp.stemdp.output.JsonExporter;
import com.qualara.ac.stemdp.stemdp.range.RangeMultiSourcePlan;
import com.qualara.ac.stemdp.stemdp.range.RangeResult;
import com.qualara.ac.stemdp.stemdp.rangetimefield.RangeTimeFieldMultiSourcePlan;
import com.qualara.ac.stemdp.stemdp.rangetimefield.RangeTimeFieldResult;
import com.qualara.ac.stemdp.stemdp.regular.JoinMultiSourcePlan;
import com.qualara.ac.stemdp.stemdp.regular.ParseRegularMultiSourcePlan;
import com.qualara.ac.stemdp.stemdp.regular.ParseRegularOutPutModel;
import com.qualara.ac.stemdp.stemdp.settings.DataBundleType;
import com.qualara.ac.stemdp.stemdp.settings.ParameterNames;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.ac.stemdp.stemdp.settings.SupportedParameters;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.IterationDataPointer;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.json.JsonWriter;
import com.qualara.math.MissingValue;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.mimetype.MimeType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * One instance holds all state of one run, so fields filled while handling one iteration are read
 * by the plans and post-analysis of later iterations.
 */
public class StemdpExecutionDirector implements IterativeExecutionDirector, ContainerProducerDirector {
	private static final Logger log = Logger.getLogger(StemdpExecutionDirector.class);
	/**
	 * Set false for point occurrence bundles. Together with hasLayoutForRegBundle and isForSTP it
	 * selects both the plan builder in getExecutionPlan and the transition table in postAnalyze.
	 */
	private boolean isRegularDataBundle = true;
	private boolean hasLayoutForRegBundle = false;
	/**
	 * Returned as the iteration hint. No shown code changes it from 1, while a run takes between
	 * two jobs (time range and parse) and six jobs (KDE with input range and layout).
	 */
	private int iterationsHint = 1;
	/**
	 * True selects the KDE path for point occurrence data. init clears it only when the intensity
	 * measure is count.
	 */
	private boolean isForSTP = true;
	/**
	 * Mutable copy of the run parameters. It is handed to every plan and gains actStartTime and
	 * actEndTime after the first job.
	 */
	private MutableParameters parameters;
	private DirectorContext context;
	private StemdpParamParser parser;
	/**
	 * The job whose plan is built next and whose results postAnalyze handles next. init sets the
	 * first job, and only postAnalyze advances it.
	 */
	private MapReduceJob jobType = MapReduceJob.UNKNOWN;
	/**
	 * Each postAnalyzeFor helper returns null unless this is Initialized and sets it to Failed
	 * when it throws, so after one failure further steps gather nothing.
	 */
	private ACConstants.State state = ACConstants.State.Loaded;
	/**
	 * Readable views of the containers written by getContainerChannel; the container iterator it
	 * returns walks this list.
	 */
	private List<ReadableContainer> outputContainers = new ArrayList<>();
	/**
	 * Each plan builder marks a job start here, postAnalyze marks computation and controller end,
	 * and finished dumps it once the run is done.
	 */
	private ACMRJobsLog acLog = new ACMRJobsLog();
    /**
     * Set only by the last job of each sequence. It gates both finished and getContainerChannel.
     */
    private boolean mrDone = false;
    /**
     * @return the mrDone
     */
    @Override
    public boolean finished() {
    	// The log is dumped on every call that finds the run done, not only the first.
    	if(mrDone == true)
    	{
            acLog.dumpLogInfo();
    	}
        return mrDone;
    }
    
	@Override
	public int getNumIterationsHint() {
		return iterationsHint;
	}

	@Override
	public DirectorDescriptor getDescriptor() {
		// A new descriptor is built on each call, listing whatever SupportedParameters returns.
		return new ACDirectorDescriptor("stemdp", "dp", "iterative director component of stemdp engine",
				SupportedParameters.getSupportedParameters());
	}
	
	/**
	 * Merged output of the time field range job. The parse, centroid, count and KDE plans and the
	 * time rule export all read it, so it must be filled first.
	 */
	private RangeTimeFieldResult rangeTimeResult;
	/**
	 * Merged output of the optional input range job; passed to the KDE plan and the source of
	 * mapInputFields.
	 */
	private RangeResult rangeInputsResult;
	/**
	 * Accumulates geo key maps from the centroid, KDE and count steps; exported by
	 * writeGeoMapContainer.
	 */
	private GeoCoorMapTableResult geoMapTable = new GeoCoorMapTableResult();
	/**
	 * Shared by the KDE and count steps, which merge their range records into it; only one of
	 * those steps runs in a given sequence.
	 */
	private StemdpRangeResult rangeResult = new StemdpRangeResult();
	/**
	 * Input field map taken from the input range result; used to adjust the parse output model
	 * when the range check is on.
	 */
	private Map<String,ArrayList<DataVal>>  mapInputFields = new HashMap<String,ArrayList<DataVal>>(); 
	/**
	 * Read from the parser in init. When true, a COMPUTE_RANGE job runs right after the time range
	 * job, which shifts every later iteration index up by one.
	 */
	private boolean checkInputsRange = true;
	/**
	 * Filled from the merged time range by a cast to long and republished as the actStartTime and
	 * actEndTime parameters.
	 */
	private long startTime;
	private long endTime;
	/**
	 * True for point occurrence data without a layout stream. Such runs skip FIND_CENTROID, and
	 * their KDE job reads the regular stream directly.
	 */
	private boolean isRegPointData = false;
	/**
	 * Data model of the centroid or count reducer output. It is the base of that step's output
	 * model and is passed to the geo map export.
	 */
	private DataModel layoutDataModel = null;
	
	
	//=================================analyze=======================================================
	@Override
	public ExecutionPlan getExecutionPlan() {
		// The flags init set choose the builder here and the transition table in postAnalyze, so
		// both places must change together.
		ExecutionPlan plan = null;
		
		if(isRegularDataBundle)
		{
			if(hasLayoutForRegBundle)
				plan = getRegLayoutDataPlan();
			else
			     plan = getRegDataPlan();
		}		
		else
		{
			if(this.isForSTP)
				plan = getKDEPtOccurDataPlan();
			else
			   plan = getCountPtOccurDataPlan();
		}
		
		return plan;
	}
	
	
	/**
	 * Builds plans for regular data without layout. This sequence only reaches the three jobs
	 * handled here; any other jobType yields null.
	 */
	private ExecutionPlan getRegDataPlan() {
		
		// The job is logged as started on every plan request, before the plan is built.
		acLog.startMRJob(jobType.name());
		ExecutionPlan plan = null;

		switch (jobType) {
		case COMPUTE_TIME_FIELD_RANGE:
			IterationDataPointer.Source[] srcArr1 = new IterationDataPointer.Source[1];
			// An anonymous source whose get asks the parser for the stream name when the plan
			// calls it, rather than fixing the name here.
			srcArr1[0] = new IterationDataPointer.ExternalSource(){
				@Override
				public String get() {
					return parser.getRegularDataStreamName();
				}
			};
			plan = new RangeTimeFieldMultiSourcePlan(this.parser, this.parameters, srcArr1);

			break;
		case COMPUTE_RANGE:
			srcArr1 = new IterationDataPointer.Source[1];
			srcArr1[0] = new IterationDataPointer.ExternalSource(){
				@Override
				public String get() {
					return parser.getRegularDataStreamName();
				}
			};
			plan = new RangeMultiSourcePlan(this.parser, this.parameters, srcArr1);

			break;
		case PARSE_REGULAR:
			srcArr1 = new IterationDataPointer.Source[1];
			srcArr1[0] = new IterationDataPointer.ExternalSource(){
				@Override
				public String get() {
					return parser.getRegularDataStreamName();
				}
			};
			// The parse plan receives the merged time range from the first job, so
			// postAnalyzeForTimeRange must have run before this job.
			return new ParseRegularMultiSourcePlan(this.parser, this.parameters, srcArr1,this.rangeTimeResult);
		}
		
		return plan;
	}
	
	/**
	 * Builds plans for regular data with layout. It adds FIND_CENTROID, which reads the layout
	 * stream, and INNER_JOIN, which reads the outputs of earlier iterations by index.
	 */
	private ExecutionPlan getRegLayoutDataPlan()
	{
		ExecutionPlan plan = null;
		
		acLog.startMRJob(jobType.name());
		
		switch (jobType) {
		case COMPUTE_TIME_FIELD_RANGE:
			IterationDataPointer.Source[] srcArr1 = new IterationDataPointer.Source[1];
			srcArr1[0] = new IterationDataPointer.ExternalSource(){
				@Override
				public String get() {
					return parser.getRegularDataStreamName();
				}
			};
			plan = new RangeTimeFieldMultiSourcePlan(this.parser, this.parameters, srcArr1);

			break;
		case COMPUTE_RANGE:
			srcArr1 = new IterationDataPointer.Source[1];
			srcArr1[0] = new IterationDataPointer.ExternalSource(){
				@Override
				public String get() {
					return parser.getRegularDataStreamName();
				}
			};
			plan = new RangeMultiSourcePlan(this.parser, this.parameters, srcArr1);

			break;
		case PARSE_REGULAR:
			srcArr1 = new IterationDataPointer.Source[1];
			srcArr1[0] = new IterationDataPointer.ExternalSource(){
				@Override
				public String get() {
					return parser.getRegularDataStreamName();
				}
			};
			plan = new ParseRegularMultiSourcePlan(this.parser, this.parameters, srcArr1,this.rangeTimeResult);
			break;
		case FIND_CENTROID:
			IterationDataPointer.Source[] srcArr2 = new IterationDataPointer.Source[1];
			parser.getLayoutDataStreamName();
			srcArr2[0] = new IterationDataPointer.ExternalSource(){
				@Override
				public String get() {
					return parser.getLayoutDataStreamName();
				}
			};
			// The centroid plan reads only the layout stream, together with the time range result
			// from the first job.
			plan = new CentroidMultiSourcePlan(this.parameters, srcArr2,this.rangeTimeResult);
			break;
		case INNER_JOIN:
			// Counting the first job as 0, the order is time range, optional input range,
			// centroid, parse. With the range job the join reads iterations 2 and 3; without it, 1
			// and 2.
			IterationDataPointer.Source[] srcArr3 = new IterationDataPointer.Source[2];
			srcArr3[0] = new IterationDataPointer.IterationSource(){
				@Override
				public int get() {
					if(checkInputsRange)
						return 2;
					else
						return 1;
				}
			};
			srcArr3[1] = new IterationDataPointer.IterationSource(){
				@Override
				public int get() {
					if(checkInputsRange)
						return 3;
					else
						return 2;
				}
			};
			plan = new JoinMultiSourcePlan(this.parameters,srcArr3);
			break;
		}
		return plan;
	}

	/**
	 * Builds plans for point occurrence data scored by KDE. The sources of the join and KDE jobs
	 * depend on both checkInputsRange and isRegPointData.
	 */
	private ExecutionPlan getKDEPtOccurDataPlan() {

		acLog.startMRJob(jobType.name());
		ExecutionPlan plan = null;

		switch (jobType) {
		case COMPUTE_TIME_FIELD_RANGE:
			IterationDataPointer.Source[] srcArr1 = new IterationDataPointer.Source[1];
			srcArr1[0] = new IterationDataPointer.ExternalSource(){
				@Override
				public String get() {
					return parser.getRegularDataStreamName();
				}
			};
			plan = new RangeTimeFieldMultiSourcePlan(this.parser, this.parameters, srcArr1);

			break;
		case COMPUTE_RANGE:
			srcArr1 = new IterationDataPointer.Source[1];
			srcArr1[0] = new IterationDataPointer.ExternalSource(){
				@Override
				public String get() {
					return parser.getRegularDataStreamName();
				}
			};
			plan = new RangeMultiSourcePlan(this.parser, this.parameters, srcArr1);

			break;
		case PARSE_REGULAR:
			srcArr1 = new IterationDataPointer.Source[1];
			srcArr1[0] = new IterationDataPointer.ExternalSource(){
				@Override
				public String get() {
					return parser.getRegularDataStreamName();
				}
			};
			plan = new ParseRegularMultiSourcePlan(this.parser, this.parameters, srcArr1,this.rangeTimeResult);
			break;
		case FIND_CENTROID:
			IterationDataPointer.Source[] srcArr2 = new IterationDataPointer.Source[1];
			srcArr2[0] = new IterationDataPointer.ExternalSource(){
				@Override
				public String get() {
					return parser.getLayoutDataStreamName();
				}
			};
			plan = new CentroidMultiSourcePlan(this.parameters, srcArr2,this.rangeTimeResult);
			break;
		case INNER_JOIN:
			// Counting the first job as 0, the order is time range, optional input range, centroid
			// (layout data only), KDE, parse. The join therefore reads 3 and 4 with both optional
			// jobs, 2 and 3 with one of them, and 1 and 2 with neither.
			IterationDataPointer.Source[] srcArr3 = new IterationDataPointer.Source[2];
			if(checkInputsRange)//with INPUT RANGE
 			{
				// Point data without layout has no centroid job, so both indices sit one lower
				// than in the layout case.
				if(isRegPointData)
				{
					srcArr3[0] = new IterationDataPointer.IterationSource(){
						@Override
						public int get() {
							return 2;
						}
					};
					srcArr3[1] = new IterationDataPointer.IterationSource(){
						@Override
						public int get() {
							return 3;
						}
					};
				}
				else
				{
				    srcArr3[0] = new IterationDataPointer.IterationSource(){
					   @Override
					   public int get() {
						   return 3;
					   }
				    };
			
					srcArr3[1] = new IterationDataPointer.IterationSource(){
						@Override
						public int get() {
							return 4;
						}
					};
				}
				
			}
			else
			{
				if(isRegPointData)
				{
					srcArr3[0] = new IterationDataPointer.IterationSource(){
						@Override
						public int get() {
							return 1;
						}
					};
					srcArr3[1] = new IterationDataPointer.IterationSource(){
						@Override
						public int get() {
							return 2;
						}
					};
				}
				else
				{
					srcArr3[0] = new IterationDataPointer.IterationSource(){
						@Override
						public int get() {
							return 2;
						}
				};
				srcArr3[1] = new IterationDataPointer.IterationSource(){
					@Override
					public int get() {
						return 3;
					}
				};
			  }
			}
			plan = new JoinMultiSourcePlan(this.parameters,srcArr3);
			break;
		case COMPUTE_KDE:
			// The first source is always the point occurrence stream. The second is the regular
			// stream for point data without layout; otherwise it is the centroid output, which is
			// iteration 2 after the time and input range jobs and iteration 1 after the time job
			// alone.
			IterationDataPointer.Source[] srcArr5 = new IterationDataPointer.Source[2];
			if(isRegPointData)
			{
				srcArr5[0] = new IterationDataPointer.ExternalSource(){
					@Override
					public String get() {
						return parser.getPointOccDataStreamName();
					}
				};
				srcArr5[1] = new IterationDataPointer.ExternalSource(){
					@Override
					public String get() {
						return parser.getRegularDataStreamName();
					}
				};
			}
			else
			{
				if(checkInputsRange)
				{
					srcArr5[0] = new IterationDataPointer.ExternalSource(){
						@Override
						public String get() {
							return parser.getPointOccDataStreamName();
						}
					};
					srcArr5[1] = new IterationDataPointer.IterationSource(){
						@Override
						public int get() {
							return 2;
						}
					};
				}
				else
				{
					srcArr5[0] = new IterationDataPointer.ExternalSource(){
						@Override
						public String get() {
							return parser.getPointOccDataStreamName();
						}
					};
					srcArr5[1] = new IterationDataPointer.IterationSource(){
						@Override
						public int get() {
							return 1;
						}
					};
				}
			}
			// The geo key count is read from the time range result, so the KDE plan relies on the
			// first job having filled rangeTimeResult.
			plan = new KDEMultiSourcePlan(this.parameters,srcArr5,this.rangeInputsResult,isRegPointData, rangeTimeResult.getGeoKeySet().size());
			break;
		}
		return plan;
	}

	/**
	 * Builds plans for point occurrence data scored by count. No centroid job runs on this path;
	 * the count job reads the layout stream itself.
	 */
	private ExecutionPlan getCountPtOccurDataPlan() {

		acLog.startMRJob(jobType.name());
		ExecutionPlan plan = null;

		switch (jobType) {
		case COMPUTE_TIME_FIELD_RANGE:
			IterationDataPointer.Source[] srcArr1 = new IterationDataPointer.Source[1];
			srcArr1[0] = new IterationDataPointer.ExternalSource(){
				@Override
				public String get() {
					return parser.getRegularDataStreamName();
				}
			};
			plan = new RangeTimeFieldMultiSourcePlan(this.parser, this.parameters, srcArr1);

			break;
		case COMPUTE_RANGE:
			srcArr1 = new IterationDataPointer.Source[1];
			srcArr1[0] = new IterationDataPointer.ExternalSource(){
				@Override
				public String get() {
					return parser.getRegularDataStreamName();
				}
			};
			plan = new RangeMultiSourcePlan(this.parser, this.parameters, srcArr1);

			break;
		case PARSE_REGULAR:
			srcArr1 = new IterationDataPointer.Source[1];
			srcArr1[0] = new IterationDataPointer.ExternalSource(){
				@Override
				public String get() {
					return parser.getRegularDataStreamName();
				}
			};
			plan = new ParseRegularMultiSourcePlan(this.parser, this.parameters, srcArr1,this.rangeTimeResult);
			break;
		case INNER_JOIN:
			IterationDataPointer.Source[] srcArr3 = new IterationDataPointer.Source[2];
			// Counting the first job as 0, the order is time range, optional input range, count,
			// parse, so the join reads 2 and 3 with the range job and 1 and 2 without it.
			srcArr3[0] = new IterationDataPointer.IterationSource(){
				@Override
				public int get() {
					if(checkInputsRange)
						return 2;
					else
						return 1;
				}
			};
			srcArr3[1] = new IterationDataPointer.IterationSource(){
				@Override
				public int get() {
					if(checkInputsRange)
						return 3;
					else
						return 2;
				}
			};
			plan = new JoinMultiSourcePlan(this.parameters,srcArr3);
			break;
		case COMPUTE_COUNT:
			IterationDataPointer.Source[] srcArr5 = new IterationDataPointer.Source[2];
			// Both count sources are external streams: point occurrences first, layout data
			// second.
			srcArr5[0] = new IterationDataPointer.ExternalSource(){
				@Override
				public String get() {
					return parser.getPointOccDataStreamName();
				}
			};
			srcArr5[1] = new IterationDataPointer.ExternalSource(){
				@Override
				public String get() {
					return parser.getLayoutDataStreamName();
				}
			};
			plan = new CountMultiSourcePlan(this.parameters,srcArr5,this.rangeTimeResult);
			break;
		}
		return plan;
		
	}
	
	//===============================================================================================
	@Override
	public void init(Parameters params, DirectorContext param) {
		//for parameters
		this.parameters = new MutableParameters(params);
		// The MutableParameters copy is what lets later steps add actStartTime and actEndTime to
		// the parameters the plans receive.
		this.context = param;
		// Stores the context's message service in the StemdpMessageService singleton, so it can be
		// reached without a reference to this director.
		StemdpMessageService.getIntance().setMessageService(this.context.getMessageService());
		this.parser = new StemdpParamParser(this.parameters);

		// Decides whether a COMPUTE_RANGE job follows the time range job on every path.
		this.checkInputsRange = this.parser.isCheckInputFieldsRange();
		
		
		// Any bundle type other than point occurrence is handled as regular data.
		if (this.parser.getDataBundleType().equals(DataBundleType.POINT_OCCURRENCE.name())) {
			this.isRegularDataBundle = false;
			
			// point occurrence data without a layout data stream
			StructParamValue par = (StructParamValue)this.parameters.getParameter("layoutData").getValue();
			String paramName = ((StringParamValue)par.get("dataStream").getValue()).getValue();
			if ((paramName == null)||(paramName.equals(""))) {
				this.isRegPointData = true; 
			}
			// Only the count measure switches to the count path; every other measure keeps the KDE
			// path.
			if(this.parser.getPointOccIntensityMeasure().equals(ParameterNames.INTENSITYMEASURE_ENUM_COUNT))
			{
				this.isForSTP = false;
			}
		} 
		else {
		    // For regular bundles, layout data adds the centroid and inner join jobs to the
		    // sequence.
		    if(this.parser.getRegHasLayoutData()) {
			    this.hasLayoutForRegBundle = true;
		    }
		}
		
		// for job type
		jobType = MapReduceJob.COMPUTE_TIME_FIELD_RANGE;// first Job

		// Every postAnalyzeFor helper needs this state before it does any work.
		state = ACConstants.State.Initialized;
	    }
	
	@Override
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
		// Marks the end of the job just run before its results are handled. If a helper throws,
		// the endOfContoller call at the end is not reached.
		acLog.endOfMRComputation();
		DirectorExecutionResults ret = null;
		// Each case handles the finished job and names the next one. The job that sets mrDone is
		// the last: INNER_JOIN on every path except regular data without layout, which ends at
		// PARSE_REGULAR.
		if(this.isRegularDataBundle)
		{
			if(this.hasLayoutForRegBundle)
			{
				switch (jobType) {

				case COMPUTE_TIME_FIELD_RANGE:	
					ret = postAnalyzeForTimeRange(results);
					// For example, with checkInputsRange false this path runs time range,
					// centroid, parse and join: four jobs.
					if(this.checkInputsRange)
						jobType = MapReduceJob.COMPUTE_RANGE;
					else
					    jobType = MapReduceJob.FIND_CENTROID;
					break;
				case COMPUTE_RANGE:	
					ret = postAnalyzeForInputsRange(results);
					jobType = MapReduceJob.FIND_CENTROID;
					break;				
				case PARSE_REGULAR:	
					ret = postAnalyzeForRegularData(results);
					jobType = MapReduceJob.INNER_JOIN;
					break;
				case FIND_CENTROID:
					ret = postAnalyzeForCentroidArea(results);
					jobType = MapReduceJob.PARSE_REGULAR;
					break;
				case INNER_JOIN:
					ret = postAnalyzeForRegularInnerJoin(results);
					this.mrDone = true;
					break;
				default:
					break;
				}
			}
			else
			{
				switch (jobType) {
				
				case COMPUTE_TIME_FIELD_RANGE:	
					ret = postAnalyzeForTimeRange(results);
					if(this.checkInputsRange)
						jobType = MapReduceJob.COMPUTE_RANGE;
					else
					    jobType = MapReduceJob.PARSE_REGULAR;
					break;
				case COMPUTE_RANGE:	
					ret = postAnalyzeForInputsRange(results);
					jobType = MapReduceJob.PARSE_REGULAR;
					break;				
				case PARSE_REGULAR:	
					ret = postAnalyzeForRegularData(results);
					this.mrDone = true;
					break;
				default:
					break;
				}
			}
		}
		else
		{
			// For example, with the range check on and a layout stream, this path runs time range,
			// input range, centroid, KDE, parse and join: six jobs.
			if(this.isForSTP)
			{
				switch (jobType) {
				
				case COMPUTE_TIME_FIELD_RANGE:	
					ret = postAnalyzeForTimeRange(results);
					if(this.checkInputsRange)
						jobType = MapReduceJob.COMPUTE_RANGE;
					else
					{
						// Point data without layout has no centroid job and goes straight to KDE.
						if(this.isRegPointData)
							jobType = MapReduceJob.COMPUTE_KDE;
						else
							jobType = MapReduceJob.FIND_CENTROID;
					}
					    
					break;
				case COMPUTE_RANGE:	
					ret = postAnalyzeForInputsRange(results);
					if(this.isRegPointData)
						jobType = MapReduceJob.COMPUTE_KDE;
					else
					    jobType = MapReduceJob.FIND_CENTROID;
					break;
				case PARSE_REGULAR:	
					ret = postAnalyzeForRegularData(results);
					jobType = MapReduceJob.INNER_JOIN;
					break;
				case FIND_CENTROID:
					ret = postAnalyzeForCentroidArea(results);
					jobType = MapReduceJob.COMPUTE_KDE;
					break;
				case INNER_JOIN:
					ret = postAnalyzeForRegularInnerJoin(results);
					this.mrDone = true;
					break;
				case COMPUTE_KDE:
					ret = postAnalyzeForKDE(results);
					jobType = MapReduceJob.PARSE_REGULAR;
					break;
				default:
					break;
				}	
			}
			else
			{
				switch (jobType) {
				
				case COMPUTE_TIME_FIELD_RANGE:	
					ret = postAnalyzeForTimeRange(results);
					// The count path has no centroid job; the count job follows the range jobs
					// directly.
					if(this.checkInputsRange)
						jobType = MapReduceJob.COMPUTE_RANGE;
					else
					    jobType = MapReduceJob.COMPUTE_COUNT;
					break;
				case COMPUTE_RANGE:	
					ret = postAnalyzeForInputsRange(results);
					jobType = MapReduceJob.COMPUTE_COUNT;
					break;
				case PARSE_REGULAR:	
					ret = postAnalyzeForRegularData(results);
					jobType = MapReduceJob.INNER_JOIN;
					break;
				case INNER_JOIN:
					ret = postAnalyzeForRegularInnerJoin(results);
					this.mrDone = true;
					break;
				case COMPUTE_COUNT:	
					ret = postAnalyzeForCount(results);
					jobType = MapReduceJob.PARSE_REGULAR;
					break;
				default:
					break;
				}
			}
		}
		
		acLog.endOfContoller();
		return ret;
	}
	
	private DirectorExecutionResults postAnalyzeForTimeRange(DirectorExecutionResults results) {
		try {
			// Returns null after an earlier failure, so nothing more is merged.
			if (this.state != ACConstants.State.Initialized) {
				return null;
			}

			Iterator<DirectorExecutionResults.Result> it = results.iterator();
			// Only the first result is read; any further results are ignored.
			if (it.hasNext()) {
				DirectorExecutionResults.Result result = it.next();
				// Custom records are filtered out first. Each remaining record deserializes to one
				// partial RangeTimeFieldResult.
				RecordIterator iter = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(
						result.asRecordChannel().getRecordIterator());

				while (iter.hasNext()) {
					Record keyedRecord = iter.next();
					// The first partial becomes the accumulator and the rest merge into it.
					// Because it is a field, a later call would merge into the earlier result
					// rather than start fresh.
					if (this.rangeTimeResult == null) {
						this.rangeTimeResult = ACSerializationUtils.readObject(RangeTimeFieldResult.class, keyedRecord);
					} else {
						RangeTimeFieldResult mapResult = ACSerializationUtils.readObject(RangeTimeFieldResult.class,
								keyedRecord);
						this.rangeTimeResult.merge(mapResult);
					}
				}
				// The values are cast before the missing check, but missing values still raise
				// INVALID_TIME_IN_DATA before any parameter is set.
				this.startTime = (long) this.rangeTimeResult.getMinValue();
				this.endTime = (long) this.rangeTimeResult.getMaxValue();
				
				if(MissingValue.isMissing(this.rangeTimeResult.getMinValue()) || MissingValue.isMissing(this.rangeTimeResult.getMaxValue()))
				{
					throw new ACException(Messages.INVALID_TIME_IN_DATA);
				}
				
				// Published as parameters so later plans, which all receive this.parameters, see
				// the actual time span.
				this.parameters.setParameter(Parameter.makeIntParam("actStartTime", this.startTime));
				this.parameters.setParameter(Parameter.makeIntParam("actEndTime", this.endTime));

			}
		} catch (ACException e) {
			// ACExceptions are rethrown unchanged, while any other exception is wrapped as an
			// unknown error; both paths first mark the director Failed.
			this.state = ACConstants.State.Failed;
			log.error("Error occured while post analyzing: " + e);
			throw e;
		} catch (Exception e) {
			this.state = ACConstants.State.Failed;
			log.error("Unknown error occured while post analyzing: " + e);
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
		// The results pass through unchanged; this job only gathers state.
		return results;
	}

	
	private DirectorExecutionResults postAnalyzeForInputsRange(DirectorExecutionResults results) {
		try {
			if (this.state != ACConstants.State.Initialized) {
				return null;
			}

			Iterator<DirectorExecutionResults.Result> it = results.iterator();
			if (it.hasNext()) {
				DirectorExecutionResults.Result result = it.next();
				RecordIterator iter = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(
						result.asRecordChannel().getRecordIterator());

				while (iter.hasNext()) {
					Record keyedRecord = iter.next();
					// Same accumulate-then-merge scheme as the time range step, applied to the
					// input range partials.
					if (this.rangeInputsResult == null) {
						this.rangeInputsResult = ACSerializationUtils.readObject(RangeResult.class, keyedRecord);
					} else {
						RangeResult mapResult = ACSerializationUtils.readObject(RangeResult.class,
								keyedRecord);
						this.rangeInputsResult.merge(mapResult);
					}
				}
				// This map is what postAnalyzeForRegularData later uses to adjust the parse output
				// model.
				this.mapInputFields = this.rangeInputsResult.getInputFieldsMap();	
							
				// Republishes the start and end times from the first job without changing them.
				this.parameters.setParameter(Parameter.makeIntParam("actStartTime", this.startTime));
				this.parameters.setParameter(Parameter.makeIntParam("actEndTime", this.endTime));

			}
		} catch (ACException e) {
			this.state = ACConstants.State.Failed;
			log.error("Error occured while post analyzing: " + e);
			throw e;
		} catch (Exception e) {
			this.state = ACConstants.State.Failed;
			log.error("Unknown error occured while post analyzing: " + e);
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
		return results;
	}
	
	private DirectorExecutionResults postAnalyzeForCentroidArea(DirectorExecutionResults results) {
		try {
			if (this.state != ACConstants.State.Initialized) {
				return null;
			}

			Iterator<DirectorExecutionResults.Result> it = results.iterator();
			// Range records from this job merge into a local result, used only to build the
			// centroid output model and discarded afterwards.
			StemdpRangeResult centroidResult = new StemdpRangeResult();
			while (it.hasNext()) {

				RecordChannel rc = it.next().asRecordChannel();

				if (rc != null) {
					String name = rc.getName();
					// Channel names are compared exactly, and channels with any other name are
					// skipped.
					if (name.equals("StemdpReducerResults")) {
						// Kept in the field, so the geo map export later runs against this model.
						this.layoutDataModel = rc.getDataModel();
					}
					if (name.equals("findCentroidGeoMapRecordChannel")) {
						RecordIterator iter = rc.getRecordIterator();
						while (iter.hasNext()) {
							Record keyedRecord = iter.next();
							GeoCoorMapTableResult mapTable = ACSerializationUtils
									.readObject(GeoCoorMapTableResult.class, keyedRecord);
							// The geo map field keeps growing across the centroid, KDE and count
							// steps.
							this.geoMapTable.merge(mapTable);
						}
					}
					if (name.equals("findCentroidRangeRecordChannel")) {
						RecordIterator iter = rc.getRecordIterator();
						while (iter.hasNext()) {
							Record keyedRecord = iter.next();
							StemdpRangeResult centroidMapTable = ACSerializationUtils
									.readObject(StemdpRangeResult.class, keyedRecord);
							centroidResult.merge(centroidMapTable);
						}
					}
				}
			}

			CentroidDataModel finalDataModel = null;
			// Without a reducer channel there is no output model, no result is wrapped, and the
			// zero count below throws.
			if (this.layoutDataModel != null) {
				finalDataModel = new CentroidDataModel(this.layoutDataModel, centroidResult.getRange(),
						this.parser);
				finalDataModel.createCentroidOutPutDataModel();
			}

			ArrayList<DirectorExecutionResults.Result> outResults = new ArrayList<>();
			long selectedRecords = 0;
			// In this second pass, only DATA results from the reducer channel are kept, each
			// wrapped to report the centroid model. The geo map and range channels are left out of
			// the returned results.
			for (DirectorExecutionResults.Result result : results) {
				if (result.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
					RecordChannel rc = result.asRecordChannel();
					if (rc.getName().equals("StemdpReducerResults") && finalDataModel != null) {
						DirectorExecutionResults.Result outResult = constructOutResult(result, finalDataModel);
						outResults.add(outResult);
						RecordIterator ri = rc.getRecordIterator();
						// selectedRecords counts reducer results whose first record has a non-null
						// first field, not records. For example, three reducer results, one of
						// which starts with a null field, give 2.
						if (ri.hasNext()) {
							Record rec = ri.next();
							if (!rec.getField(0).isNull()) {
								selectedRecords++;
							}
						}
					}
				}
			}

			// Zero means no reducer result began with a usable record, and the run fails with
			// NO_QUALIFIED_OUTPUT_RECORD.
			if (selectedRecords == 0) {
				log.error("No valid record.");
				throw new ACException(Messages.NO_QUALIFIED_OUTPUT_RECORD);
			}

			return new DirectorExecutionResults(outResults);
		} catch (ACException e) {
			this.state = ACConstants.State.Failed;
			log.error("Error occured while post analyzing: " + e);
			throw e;
		} catch (Exception e) {
			this.state = ACConstants.State.Failed;
			log.error("Unknown error occured while post analyzing: " + e);
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}
	
	private DirectorExecutionResults postAnalyzeForKDE(DirectorExecutionResults results) {
		Iterator<DirectorExecutionResults.Result> it = results.iterator();
		// This check runs outside the try, so an empty result set throws
		// NO_VALID_POINT_OCCR_RECORD without setting the state to Failed.
		if (!it.hasNext()) {
			throw new ACException(Messages.NO_VALID_POINT_OCCR_RECORD);
		}
		
		try {
			if (this.state != ACConstants.State.Initialized) {
				return null;
			}

			DataModel kdeOutputDataModel = null;

			while (it.hasNext()) {
				RecordChannel recordChannel = it.next().asRecordChannel();
				if (recordChannel != null) {
					String channelName = recordChannel.getName();
					// The KDE reducer channel supplies the model. The range channel merges into
					// the shared rangeResult field and the geo map channel into geoMapTable.
					if (channelName.equals("kdeReducerDataChannel")) {
						kdeOutputDataModel = recordChannel.getDataModel();
					}
					if (channelName.equals("findKdeRangeRecordChannel")) {
						RecordIterator iter = recordChannel.getRecordIterator();
						while (iter.hasNext()) {
							Record keyedRecord = iter.next();
							StemdpRangeResult kdeMapTable = ACSerializationUtils
									.readObject(StemdpRangeResult.class, keyedRecord);
							this.rangeResult.merge(kdeMapTable);
						}
					}
					if (channelName.equals("findCentroidGeoMapRecordChannel")) {
						RecordIterator iter = recordChannel.getRecordIterator();
						while (iter.hasNext()) {
							Record keyedRecord = iter.next();
							GeoCoorMapTableResult mapTable = ACSerializationUtils
									.readObject(GeoCoorMapTableResult.class, keyedRecord);
							this.geoMapTable.merge(mapTable);
						}
					}
				}
			}

			KDERecordModel finalDataModel = null;
			// Built only when the KDE reducer channel was present; otherwise nothing is wrapped
			// and the zero count check throws.
			if (kdeOutputDataModel != null) {
				finalDataModel = new KDERecordModel(kdeOutputDataModel,
						this.rangeResult.getRange(), this.parser, this.isRegPointData);
				finalDataModel.createKDEOutPutDataModel();
			}

			// define a list of results for final output
			ArrayList<DirectorExecutionResults.Result> outResults = new ArrayList<>();
			long selectedRecords = 0;
			// Same counting rule as the centroid step, applied only to kdeReducerDataChannel
			// results.
			for (DirectorExecutionResults.Result result : results) {
				if (result.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
					RecordChannel rc = result.asRecordChannel();
					if (rc.getName().equals("kdeReducerDataChannel") && finalDataModel != null) {
						DirectorExecutionResults.Result outResult = constructOutResult(result, finalDataModel);
						outResults.add(outResult);
						RecordIterator ri = rc.getRecordIterator();
						if (ri.hasNext()) {
							Record rec = ri.next();
							if (!rec.getField(0).isNull())
								selectedRecords++;
						}
					}
				}
			}

			if (selectedRecords == 0) {
				log.error("No valid record.");
				throw new ACException(Messages.NO_QUALIFIED_OUTPUT_RECORD);
			}

			return new DirectorExecutionResults(outResults);
		} catch (ACException e) {
			this.state = ACConstants.State.Failed;
			log.error("Error occured while post analyzing: " + e);
			throw e;
		} catch (Exception e) {
			this.state = ACConstants.State.Failed;
			log.error("Unknown error occured while post analyzing: " + e);
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	/**
	 * Wraps a result so that its record channel reports dm as the data model, while the name and
	 * records still come from the wrapped result. close, the container channel and the input
	 * stream pass straight through, so a step can attach an updated model without copying records.
	 */
	private DirectorExecutionResults.Result constructOutResult(final DirectorExecutionResults.Result inResult, final DataModel dm) {
		DirectorExecutionResults.Result result = new DirectorExecutionResults.Result(inResult.getLocation(), inResult.getType()) {
            @Override
            public void close() throws IOException {
            	inResult.close();
            }

			@Override
			public ContainerChannel asContainerChannel() {
				return inResult.asContainerChannel();
			}

			@Override
			public InputStream asInputStream() {
				return inResult.asInputStream();
			}

			@Override
			public RecordChannel asRecordChannel() {
				return new RecordChannel() {
					// Fetched when the wrapper channel is created; each asRecordChannel call
					// builds a new wrapper and fetches the inner channel again.
					RecordChannel inChannel = inResult.asRecordChannel();
					@Override
					public DataModel getDataModel() {
						return dm;
					}

					@Override
					public String getName() {
						return inChannel.getName();
					}

					@Override
					public RecordIterator getRecordIterator() {
						return inChannel.getRecordIterator();
					}
					
				};
			}
                
		};
		return result;
	}
	
	
	/**
	 * Handles the count job the same way the KDE step does, but keeps the count reducer model in
	 * the shared layoutDataModel field.
	 */
	public DirectorExecutionResults postAnalyzeForCount(DirectorExecutionResults results) {
			try {
				if (this.state != ACConstants.State.Initialized) {
					return null;
				}
	
				Iterator<DirectorExecutionResults.Result> it = results.iterator();
				ArrayList<DirectorExecutionResults.Result> outResults = new ArrayList<>();
				while (it.hasNext()) {
					RecordChannel recordChannel = it.next().asRecordChannel();
					if (recordChannel != null) {
						String channelName = recordChannel.getName();
						if (channelName.equals("countReducerOutChannel")) {
							// Replaces any earlier layoutDataModel, so the geo map export uses the
							// count reducer model on this path.
							this.layoutDataModel = recordChannel.getDataModel();
						}
						if (channelName.equals("findCountRangeRecordChannel")) {
							RecordIterator iter = recordChannel.getRecordIterator();
							while (iter.hasNext()) {
								Record keyedRecord = iter.next();
								StemdpRangeResult countMapTable = ACSerializationUtils
										.readObject(StemdpRangeResult.class, keyedRecord);
								// Merges into the same rangeResult field the KDE step uses.
								this.rangeResult.merge(countMapTable);
							}
						}
						if (channelName.equals("findCentroidGeoMapRecordChannel")) {
							RecordIterator iter = recordChannel.getRecordIterator();
							while (iter.hasNext()) {
								Record keyedRecord = iter.next();
								GeoCoorMapTableResult mapTable = ACSerializationUtils
										.readObject(GeoCoorMapTableResult.class, keyedRecord);
								this.geoMapTable.merge(mapTable);
							}
						}
					}
				}
				CountRecordModel finalDataModel = null;
				// If no count reducer channel was seen and no earlier step set layoutDataModel, no
				// output model exists and the check below throws.
				if (layoutDataModel != null) {
					finalDataModel = new CountRecordModel(this.layoutDataModel, this.rangeResult.getRange(),
							this.parser);
					finalDataModel.createCountOutPutDataModel();
				}
	
				long selectedRecords = 0;
				for (DirectorExecutionResults.Result result : results) {
					// The record channel is fetched for every result before the DATA type check.
					RecordChannel rc = result.asRecordChannel();
					if (result.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
						
						// Same counting rule as the other steps, applied to countReducerOutChannel
						// results.
						if (rc.getName().equals("countReducerOutChannel") && finalDataModel != null) {
							DirectorExecutionResults.Result outResult = constructOutResult(result, finalDataModel);
							outResults.add(outResult);
							RecordIterator ri = rc.getRecordIterator();
							if (ri.hasNext()) {
								Record rec = ri.next();
								if (!rec.getField(0).isNull())
									selectedRecords++;
							}
						}
					}
				}
	
				if (selectedRecords == 0) {
					log.error("No valid record.");
					throw new ACException(Messages.NO_QUALIFIED_OUTPUT_RECORD);
				}
	
				return new DirectorExecutionResults(outResults);
	
			} catch (ACException e) {
				this.state = ACConstants.State.Failed;
				log.error("Error occured while post analyzing: " + e);
				throw e;
			} catch (Exception e) {
				this.state = ACConstants.State.Failed;
				log.error("Unknown error occured while post analyzing: " + e);
				throw new ACException(e, ACMessages.UNKNOWN_ERROR);
			}
		}	
	
	private DirectorExecutionResults postAnalyzeForRegularData(DirectorExecutionResults results)
	{
		DataModel  outputDataModel = null;
		try {
			if (this.state != ACConstants.State.Initialized) {
				return null;
			}
	    
			Iterator<DirectorExecutionResults.Result> it = results.iterator();
			ArrayList<DirectorExecutionResults.Result> outResults = new ArrayList<>();
			
			while (it.hasNext()) {
				RecordChannel recordChannel = it.next().asRecordChannel();
				if (recordChannel != null) {
					String channelName = recordChannel.getName();
					// The expected name begins with a space and equals compares exactly, so the
					// channel name the parse job produces must match it character for character.
					if (channelName.equals(" regularOutputRecordChannel")) {
						outputDataModel = recordChannel.getDataModel();
					}
				}
			}
			DataModel finalDataModel = null;
			// The model is adjusted only when the input range job ran; ParseRegularOutPutModel
			// rewrites the parse output model using mapInputFields.
			if(this.checkInputsRange && (outputDataModel != null))
			{
				ParseRegularOutPutModel dataModel  = new ParseRegularOutPutModel(outputDataModel, this.mapInputFields);
				dataModel.updateDataModel();
				finalDataModel = dataModel.getOutputDataModel();
			}
			long selectedRecords = 0;
			for (DirectorExecutionResults.Result result : results) {
				if (result.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
					RecordChannel rc = result.asRecordChannel();
					if (rc.getName().equals(" regularOutputRecordChannel") ) {
						DirectorExecutionResults.Result outResult = null;
						// Results are wrapped only when an adjusted model exists; otherwise the
						// original result is passed on as is.
						if(this.checkInputsRange)
						{
							if(finalDataModel != null)
							{
								outResult = constructOutResult(result, finalDataModel);							
							}
							else
								outResult = result;
						}
						else
							outResult = result;
						outResults.add(outResult);
						RecordIterator ri = rc.getRecordIterator();
						if (ri.hasNext()) {
							Record rec = ri.next();
							// A result counts when its first record has a non-null first field;
							// zero such results fail the run below.
							if (!rec.getField(0).isNull())
								selectedRecords++;
						}
					}
				}
			}

			if (selectedRecords == 0) {
				log.error("No valid record.");
				throw new ACException(Messages.NO_QUALIFIED_OUTPUT_RECORD);
			}

			return new DirectorExecutionResults(outResults);
		} catch (ACException e) {
			this.state = ACConstants.State.Failed;
			log.error("Error occured while post analyzing: " + e);
			throw e;
		} catch (Exception e) {
			this.state = ACConstants.State.Failed;
			log.error("Unknown error occured while post analyzing: " + e);
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	private DirectorExecutionResults postAnalyzeForRegularInnerJoin(DirectorExecutionResults results)
	{
		// Keeps every DATA result and drops the rest. Unlike the other steps, it has no
		// empty-output check.
		try {
			if (this.state != ACConstants.State.Initialized) {
				return null;
			}
	    
			ArrayList<DirectorExecutionResults.Result> outResults = new ArrayList<>();
			for (DirectorExecutionResults.Result result : results) {
				if (result.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
					RecordChannel rc = result.asRecordChannel();
					// Wrapping with the channel's own model leaves what readers see unchanged.
					DirectorExecutionResults.Result outResult = constructOutResult(result, rc.getDataModel());
					outResults.add(outResult);
				}
			}
			return new DirectorExecutionResults(outResults);
		} catch (ACException e) {
			this.state = ACConstants.State.Failed;
			log.error("Error occured while post analyzing: " + e);
			throw e;
		} catch (Exception e) {
			this.state = ACConstants.State.Failed;
			log.error("Unknown error occured while post analyzing: " + e);
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}
    //---------------------------------------write temporal rule to container----------------------------------------
	@Override
	public ContainerChannel getContainerChannel() {
		// Returns null until the last job sets mrDone. Each call after that writes both containers
		// again and appends them to outputContainers, so repeated calls would list the same
		// outputs more than once.
		if (this.mrDone == true) {
			writeTemporalRuleContainer();
			writeGeoMapContainer();
			return new ContainerChannel() {
				@Override
				public ContainerIterator getContainerIterator() {
					return new ContainerIterator() {
						// The iterator is created when getContainerIterator is called, over the
						// list as it stands then.
						final Iterator<ReadableContainer> itc = outputContainers.iterator();

						@Override
						public float getProgress() {
							// Progress is fixed at 1 because every container is written before the
							// channel is returned.
							return 1f;
						}

						@Override
						public ReadableContainer next() {
							return itc.next();
						}

						@Override
						public boolean hasNext() {
							return itc.hasNext();
						}
					};
				}

				@Override
				public String getName() {
					return "StemdpOutputContainerChannel";
				}
			};
		}
		return null;
	}

	
	  /**
	   * Exports the time rule, built from the parameters and the merged time range, as
	   * TimeIndexGenerationRule.json inside a container of the same name, then keeps the
	   * container's readable view.
	   */
	  private void writeTemporalRuleContainer() {
      MetaData meta = new MetaData(new Tuple2<String, String>("mime-type",
                MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType()));
        WritableContainer writableContainer = context.getContainerService().buildContainer("TimeIndexGenerationRule",
                meta);
        writableContainer.open();
        OutputStream os = writableContainer.
                createEntry(new ContainerEntry("TimeIndexGenerationRule.json", meta));
        try {
            Writer writer = new OutputStreamWriter(os, "UTF-8");
            JsonWriter jsonWriter = new JsonWriter(writer, false);
            JsonExporter exporter = new JsonExporter(this.parameters, this.rangeTimeResult,false);
            exporter.export(jsonWriter);
            // Flushing and closing the writer before closing the container pushes all buffered
            // JSON into the entry stream first.
            writer.flush();
            writer.close();
            writableContainer.close();
        } catch (Exception e) {
            // Any failure, including setting up the UTF-8 writer, becomes JSON_EXPORT_ERROR, and
            // the container is then never added to outputContainers.
            throw new ACException(e, Messages.JSON_EXPORT_ERROR);
        }
        outputContainers.add(writableContainer.asReadableContainer());
	  }
	
	  /**
	   * Follows the same steps as writeTemporalRuleContainer, but exports the geo key map merged
	   * over the run together with layoutDataModel to GeoMapTable.json. layoutDataModel stays null
	   * on sequences that run neither the centroid nor the count job.
	   */
	  private void writeGeoMapContainer() {
		      MetaData meta = new MetaData(new Tuple2<String, String>("mime-type",
		                MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType()));
		        WritableContainer writableContainer = context.getContainerService().buildContainer
		        	("GeoMapTable",meta);
		        writableContainer.open();
		        OutputStream os = writableContainer.
		                createEntry(new ContainerEntry("GeoMapTable.json", meta));
		        try {
		            Writer writer = new OutputStreamWriter(os, "UTF-8");
		            JsonWriter jsonWriter = new JsonWriter(writer, false);
		            GeoTableJsonExporter exporter = new GeoTableJsonExporter(this.parameters, this.geoMapTable.getGeoKeyMap(),
		            		this.layoutDataModel,false);
		            exporter.export(jsonWriter);
		            writer.flush();
		            writer.close();
		            writableContainer.close();
		        } catch (Exception e) {
		            // As with the time rule, a failed export throws before the container is added,
		            // so no partial container reaches the output list.
		            throw new ACException(e, Messages.JSON_EXPORT_ERROR);
		        }
		        outputContainers.add(writableContainer.asReadableContainer());
		  }


}
