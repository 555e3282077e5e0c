/*
 * Plans a job with no reduce stream that spreads model building across mappers. getMapStream wires
 * a single mapper component to the container channel given at construction. getMapperInstructions
 * turns the target list into one instruction per map. setProperties replaces the default map
 * capacity of 1, and getMapperInstructions reads that field, so the properties must be set first
 * for the split to reflect the job. Most runs are split into ranges of target indices; an expert
 * run that only searches exhaustive ARIMA orders over few targets splits each target's model grid
 * into index ranges instead.
 */
package com.qualara.ac.tsc.mapreduce;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.collections.IntArray;
import com.qualara.ac.acbase.mr.ACJobAware;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.ac.tsc.settings.ExhaustiveArimaType;
import com.qualara.ac.tsc.settings.ExpertSettings;
import com.qualara.ac.tsc.settings.SettingUtils;
import com.qualara.ac.tsc.settings.Settings;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MappersShareDataSource;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class UniTaskParallelPlan implements TaskParallelPlan, MappersShareDataSource, JobAware, JobDimension{

	private static final Logger log = Logger.getLogger(UniTaskParallelPlan.class);
	
	private Parameters parameters;
	private int maxMapCapacity = 1;//used when no job properties are set
	private ContainerChannel containerChannel = null;
	
	private Settings settings = null;
	public UniTaskParallelPlan(MutableParameters params, ContainerChannel cc, Settings settings){
		this.parameters = params;
		this.containerChannel = cc;
		this.settings = settings;
		// This runs inside the constructor, so whatever it does to params is already in place when
		// getMapStream passes them to the mapper component.
		SettingUtils.addModelType2Param(settings, params);
	}
	
	@Override
	public ExecutionStream getMapStream() {
		List<StreamComponent> streamComponentList = new ArrayList<StreamComponent>(2);
		streamComponentList.add(ComponentUtils.createStreamComponent("0", "uni_task_parallel_mapper", "tsc", parameters));
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(new Components(streamComponentList));
		// Wires component "0" to the application input, which contMap below maps to the container
		// channel given to the constructor.
		builder.setDataConnections(new DataConnections().connect("0", "application"));
		IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>(){
			{
				mapId("0", containerChannel);
			}
		};
		builder.setApplicationInputContainers(contMap);
		return builder.build();
	}

	@Override
	public ExecutionStream getReduceStream() {
		// Returns null, so the plan supplies no reduce stream; the two hint methods below also
		// return null and leave the mapper and reducer counts unset.
		return null;
	}

	@Override
	public Integer getNumMappersHint() {
		return null;
	}

	@Override
	public Integer getNumReducersHint() {
		return null;
	}

	@Override
	public void setProperties(Properties props) {
        if (log.isDebugEnabled()) {
            log.debug("JobAware properties: " + props);
        }

        ACJobAware jobAware = new ACJobAware(props);

        // This overwrites the default of 1, and getMapperInstructions divides by this value in
        // both of its splitting branches.
        maxMapCapacity = jobAware.getMaxMapCapacity();
	}

	@Override
	public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
		
		//count the models to build for every target
		int n = settings.getGlobalTargetList().size();
		int numOfModelsEveryTarget = 1;
		// Grid counting applies only to expert settings limited to exhaustive ARIMA, and only when
		// every target can get at least two maps, for example n=3 with a capacity of 6 or 7.
		if(settings.isExpert() && ((ExpertSettings)settings).isOnlyExaustiveArima() && n<=maxMapCapacity/2){
			ExpertSettings expertSettings = (ExpertSettings) settings;
			boolean isConsiderSeason = expertSettings.isConsiderSeason();
			ExhaustiveArimaType exhaustiveArimaType = expertSettings.getExhaustiveArimaType();
			int[] ds = expertSettings.getdRange();
			// Without seasonality the seasonal ranges become the single value 0, which contributes
			// a factor of 1.
			int[] Ds = isConsiderSeason?expertSettings.getDRange():new int[]{0};
			if(exhaustiveArimaType==ExhaustiveArimaType.LagRange){
				int[] ps = expertSettings.getpRange();
				int[] Ps = isConsiderSeason?expertSettings.getPRange():new int[]{0};
				int[] qs = expertSettings.getqRange();
				int[] Qs = isConsiderSeason?expertSettings.getQRange():new int[]{0};
				// This is the product of the six range lengths, with an empty range counting as 1;
				// d, p and q ranges of lengths 2, 4 and 4 with no season give 2*1*4*1*4*1 = 32
				// models.
				numOfModelsEveryTarget = (0!=ds.length?ds.length:1)*(0!=Ds.length?Ds.length:1)*(0!=ps.length?ps.length:1)*(0!=Ps.length?Ps.length:1)*(0!=qs.length?qs.length:1)*(0!=Qs.length?Qs.length:1);
			}else{
				int T1 = expertSettings.getMaxOrderT1();
				int T2 = isConsiderSeason?expertSettings.getMaxOrderT2():0;
				// Each nonzero maximum order T contributes (T+2)(T+1)/2; T1=3 gives 10, so two d
				// values with no season give 2*1*10*1 = 20 models.
				numOfModelsEveryTarget = (0!=ds.length?ds.length:1)*(0!=Ds.length?Ds.length:1)*(0!=T1?(1+T1+1)*(1+T1)/2:1)*(0!=T2?(1+T2+1)*(1+T2)/2:1);
			}
		}
		
		// Only targets with more than 100 models get their models split across mappers; smaller
		// jobs are split by target. A count above 100 can only come from the expert branch above,
		// whose n<=maxMapCapacity/2 guarantees maxMapCapacity/n >= 2.
		if(numOfModelsEveryTarget>100){
			//do not split target, split the models of each target into ranges
			int mumOfMapsET = maxMapCapacity/n;
			// This is the list capacity, one instruction per target and range; a capacity of 10
			// over 3 targets gives 3 maps each and c=9.
			int c = mumOfMapsET*n;
			// Integer division; when the count is not a multiple of mumOfMapsET, the last range of
			// each target runs on to numOfModelsEveryTarget-1. Example: 250 models over 2 maps gives
			// seg=125, ranges [0,124] and [125,249].
			int seg = numOfModelsEveryTarget/mumOfMapsET;
			List<UniMapInstruction> instructors = new ArrayList<UniMapInstruction>(c);
			for(int i=0;i<n;i++){
				for(int j=0;j<mumOfMapsET;j++){
					// For target i, range j covers models j*seg through (j+1)*seg-1, and the last
					// range absorbs the remainder: 230 models over 3 maps give seg=76 and the
					// ranges [0,75], [76,151] and [152,229].
					instructors.add(new UniMapInstruction(new IntArray(1, i), new int[]{j*seg,(j==mumOfMapsET-1)?numOfModelsEveryTarget-1:(j+1)*seg-1}));
				}
			}
			TSScoreSettings scoreSettings = settings.getScoreSettings();
			// When the score settings ask for input or used data, one more instruction with no
			// target and an empty range is appended, so the job gets c+1 maps.
			if(scoreSettings.isOutputInputData() || scoreSettings.isOutUsedData()){
				instructors.add(new UniMapInstruction(new IntArray(0), new int[0]));
			}
			// Packs the instructions under the key mapInstructions into the tuple that the plan
			// interface returns.
			return ComponentUtils.asInstructions("mapInstructions", instructors);
		}else{
			//default split target
			int minModelsPerJob = settings.getMinModelsPerJobs();
			// This is the share of targets per map when all capacity is used; integer division
			// makes it 0 when there are fewer targets than capacity.
			int b = n / maxMapCapacity;
			int c = 0;
			// If that share does not exceed the minimum, each map gets minModelsPerJob targets and
			// c is the ceiling of n/b: n=10, capacity 4 and minimum 3 give b=2, raised to 3, and
			// c=4.
			if(b<=minModelsPerJob){
				b = minModelsPerJob;
				c = n / b;
		    	if (n % b != 0){
		    		c++;
		    	}
			}else{
				// Otherwise every map slot is used: n=103, capacity 4 and minimum 3 give b=25 and
				// c=4.
				c = maxMapCapacity;
			}
			List<UniMapInstruction> instructors = new ArrayList<UniMapInstruction>(c);
		    for (int i = 0; i < c; i++) {
		      int begin = i * b;
		      // The last map runs to n and so takes the remainder, [75,103) in the 103-target
		      // example and [9,10) in the 10-target example.
		      int end = (i == c - 1) ? n : (i + 1) * b;
		      IntArray a = new IntArray(end-begin);
		      for(int j=begin;j<end;j++){
		    	  a.add(j);
		      }
		      // Target-split instructions carry a null model range, while grid-split ones carry an
		      // explicit [start,end] pair.
		      instructors.add(new UniMapInstruction(a, null));
		    }
			TSScoreSettings scoreSettings = settings.getScoreSettings();
			if(scoreSettings.isOutputInputData() || scoreSettings.isOutUsedData()){
		    	// This is the same extra no-target instruction as in the grid branch, here with a
		    	// null range.
		    	instructors.add(new UniMapInstruction(new IntArray(), null));
			}
			return ComponentUtils.asInstructions("mapInstructions", instructors);
		}
	}

	@Override
	public int getNumberOfTargets() {
		// This is the same count used as n when getMapperInstructions splits the work.
		return settings.getGlobalTargetList().size();
	}
}
