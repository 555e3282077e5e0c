/*
 * The whole scan happens inside run(), which getRecordChannel calls. run() first prepares the
 * encoders, the per-category target counts, optional variable selection probabilities and, for
 * each tree to grow, one split statistics holder per leaf of its last level plus a seeded weight
 * generator; trees to evaluate get generators of their own. Then, record by record, each growing
 * tree receives the case with its sampled weight, and, when there are newly finished trees, each
 * evaluated tree's out of bag flag is drawn and handed to Evaluation. Finally the tree, count and
 * evaluation outputs are collected into the map that becomes the result channel.
 */
package com.qualara.ac.srf.mr.treegrow.dataparallel;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.srf.base.CountStatistics;
import com.qualara.ac.srf.base.DataInformation;
import com.qualara.ac.srf.base.SRFRecordIterator;
import com.qualara.ac.srf.base.TargetCategoricalDistribute;
import com.qualara.ac.srf.extractstats.SRFStatisticsCollectionUtils;
import com.qualara.ac.srf.modelevaluation.Evaluation;
import com.qualara.ac.srf.modelevaluation.MEResult;
import com.qualara.ac.srf.mr.RFMapper;
import com.qualara.ac.srf.sampling.PossionGenerator;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.ac.srf.tree.RFTree;
import com.qualara.ac.srf.tree.node.RFTreeNode;
import com.qualara.ac.srf.tree.split.SplitVarSelectResult;
import com.qualara.ac.srf.utils.SRFUtility;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.math.statistics.CCBitSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Mapper of a data parallel tree growing job: in one scan of its part of the data it gathers the
 * split statistics of the leaves being grown of each tree, from the cases of the tree's sample
 * (Poisson weights drawn from the tree's seed in record order, as in the task parallel job), and
 * evaluates the newly finished trees out of the bag. Its results are keyed by tree, "count" and
 * "eval", so that a reducer gets all parts of a key.
 */
public class NormalTreeGrowsMapper implements RFMapper {

	/** One keyed result of the mapper. */
	public static class MapperOutput implements ACSerializable {
		/**
		 * Each instance fills only the fields of its key: a tree output has treeID, nodes and, for
		 * a categorical target, targetDist; the count output only countStat; the eval output only
		 * evaluations. The others stay null and treeID stays -1.
		 */
		private int treeID = -1;
		private Map<Integer, SplitVarSelectResult> nodes;
		private TargetCategoricalDistribute targetDist;
		private CountStatistics countStat;
		private List<MEResult> evaluations;

		public int getTreeID() {
			return treeID;
		}

		public Map<Integer, SplitVarSelectResult> getNodes() {
			return nodes;
		}

		public TargetCategoricalDistribute getTargetDist() {
			return targetDist;
		}

		public CountStatistics getCountStat() {
			return countStat;
		}

		public List<MEResult> getEvaluations() {
			return evaluations;
		}

		@Override
		public void writeObject(DataOutput out) throws IOException {
			out.writeInt(treeID);
			out.writeBoolean(nodes != null);
			if (nodes != null) {
				out.writeInt(nodes.size());
				for (Map.Entry<Integer, SplitVarSelectResult> e : nodes.entrySet()) {
					out.writeInt(e.getKey());
					e.getValue().writeObject(out);
				}
			}
			SRFStatisticsCollectionUtils.writeObject(TargetCategoricalDistribute.class, targetDist, out);
			SRFStatisticsCollectionUtils.writeObject(CountStatistics.class, countStat, out);
			SRFStatisticsCollectionUtils.writeObjectList(MEResult.class, evaluations, out);
		}

		@Override
		public Object readObject(DataInput in) throws IOException {
			treeID = in.readInt();
			nodes = null;
			if (in.readBoolean()) {
				// A LinkedHashMap keeps the leaves in the order they were written.
				nodes = new LinkedHashMap<Integer, SplitVarSelectResult>();
				int n = in.readInt();
				for (int i = 0; i < n; i++) {
					int id = in.readInt();
					SplitVarSelectResult r = new SplitVarSelectResult();
					r.readObject(in);
					nodes.put(id, r);
				}
			}
			targetDist = SRFStatisticsCollectionUtils.readObject(TargetCategoricalDistribute.class, in);
			countStat = SRFStatisticsCollectionUtils.readObject(CountStatistics.class, in);
			evaluations = SRFStatisticsCollectionUtils.readObjectArrayList(MEResult.class, in);
			return this;
		}
	}

	private final VarList varList;
	private final SRFSettings settings;
	private final NormalTreeGrowSharedData sharedData;
	private final RecordChannel recordChannel;
	private float progress = 0;

	public NormalTreeGrowsMapper(Parameters parameters, DataModel dataModel, NormalTreeGrowSharedData sharedData,
			RecordChannel recordChannel, List<ReadableContainer> inContainer, ComponentContext context) {
		this.varList = VarListHelper.createVarList(dataModel, parameters);
		this.settings = new SRFSettings(parameters, varList);
		this.sharedData = sharedData;
		this.recordChannel = recordChannel;
	}

	/**
	 * A null list becomes empty, so the loops below simply do nothing for it.
	 */
	private static List<RFTree> list(List<RFTree> l) {
		return l == null ? new ArrayList<RFTree>() : l;
	}

	private Map<String, ACSerializable> run() {
		DataInformation info = sharedData.getDataInfo();
		SRFRecordIterator it = new SRFRecordIterator(varList, settings, recordChannel.getRecordIterator(), info);
		for (int index : settings.getInputFieldsIndexes()) {
			// Input variables take the iterator's encoders, so the field list handed to
			// SplitVarSelectResult below carries the same encoders the records were coded with.
			varList.getVar(index).setEncoder(it.getInputEncoders().get(index));
		}
		int targetIndex = settings.getTargetFieldIndex();
		Variable target = varList.getVar(targetIndex);
		boolean cls = !target.isContinuous();
		List<Double> targetCatFreq = new ArrayList<Double>();
		if (cls) {
			target.setEncoder(it.getInputEncoders().get(targetIndex));
			// targetCatFreq is indexed by category code: entry i is the data information's count
			// for the value code i decodes to, or 0 when that value has no count.
			for (int i = 0; i < target.getEncoder().getNumOfCategories(); i++) {
				DataVal v = target.getEncoder().decode(i);
				Long count = info.getTargetCatFreq().get(v);
				targetCatFreq.add(count == null ? 0.0 : count.doubleValue());
			}
		}
		// Imbalance handling applies only to a categorical target, since it needs the per-category
		// counts.
		boolean imbalance = cls && settings.isHandleImbalanceDataTag();
		double lambda = settings.getSizeOfSample();
		List<Double> probs = null;
		if (settings.isSelectVariablesByWeightedSamplingTag()) {
			List<Double> inte = new ArrayList<Double>();
			for (int index : settings.getInputFieldsIndexes()) {
				// Interestingness is looked up by variable name, one entry per input in input
				// order; without an interestingness map every entry is null.
				inte.add(info.getInterestness() == null ? null : info.getInterestness().get(varList.getVar(index).getName()));
			}
			probs = SRFUtility.getSelectionProbabilitiesByInterestingnessIndex(inte);
		}

		List<RFTree> grow = list(sharedData.getModelTrees());
		List<RFTree> base = list(sharedData.getBaseEvaluationTrees());
		List<RFTree> fresh = list(sharedData.getFreshEvaluationTrees());
		Map<Integer, Map<Integer, SplitVarSelectResult>> stats = new LinkedHashMap<Integer, Map<Integer, SplitVarSelectResult>>();
		Map<Integer, TargetCategoricalDistribute> dists = new HashMap<Integer, TargetCategoricalDistribute>();
		Map<Integer, PossionGenerator> samplers = new HashMap<Integer, PossionGenerator>();
		for (RFTree tree : grow) {
			Map<Integer, SplitVarSelectResult> nodes = new LinkedHashMap<Integer, SplitVarSelectResult>();
			for (RFTreeNode node : tree.getLastGrowLevel()) {
				// Candidates are drawn with the tree's seed plus the node id, so every mapper
				// picks the same candidates for a given leaf and their statistics line up under
				// the same key.
				List<Integer> selected = SRFUtility.selectPredictors(probs != null, settings.getInputFieldsIndexes(),
						settings.getNumberOfVariables(), probs, tree.getSeed() + node.getNodeID());
				int[] candidates = new int[selected.size()];
				for (int i = 0; i < candidates.length; i++) {
					candidates[i] = selected.get(i);
				}
				nodes.put(node.getNodeID(), new SplitVarSelectResult(varList, settings, candidates));
			}
			stats.put(tree.id(), nodes);
			// The generator is drawn exactly once per record, whether or not the case ends up in
			// the sample, so a record's weight depends only on its position in the scan.
			samplers.put(tree.id(), new PossionGenerator(tree.getSeed(), lambda));
			if (cls) {
				dists.put(tree.id(), new TargetCategoricalDistribute(target.getEncoder().getNumOfCategories(),
						settings.isCorrectTheBiasTag()));
			}
		}
		// Evaluated trees get separate generators with the same seeds, so drawing their flags does
		// not shift the growing trees' sequences.
		Map<Integer, PossionGenerator> evalSamplers = new HashMap<Integer, PossionGenerator>();
		for (RFTree tree : base) {
			evalSamplers.put(tree.id(), new PossionGenerator(tree.getSeed(), lambda));
		}
		for (RFTree tree : fresh) {
			evalSamplers.put(tree.id(), new PossionGenerator(tree.getSeed(), lambda));
		}
		// Without fresh trees no flags are drawn and no eval output is produced; base trees alone
		// are not evaluated.
		Evaluation eval = fresh.isEmpty() ? null : new Evaluation(settings, varList);
		CCBitSet baseFlags = new CCBitSet(base.size());
		CCBitSet freshFlags = new CCBitSet(fresh.size());
		int freqIndex = settings.getFrequencyWeightFieldIndex();
		while (it.hasNext()) {
			double[] record = it.next();
			double freqVal = freqIndex >= 0 ? record[freqIndex] : 1.0;
			for (RFTree tree : grow) {
				// A zero weight leaves the case out of this tree's sample, and it then adds
				// nothing to the tree's statistics or target distribution.
				double w = weight(samplers.get(tree.id()), imbalance, freqVal, lambda, info, targetCatFreq, record, targetIndex);
				if (w > 0) {
					if (freqIndex >= 0) {
						// The frequency field briefly holds the sampled weight while the case
						// passes the tree and then gets its original value back, so the next tree
						// and the evaluation see the raw record; a field of 3 drawn to 2 reads 2
						// during the pass and 3 afterwards.
						record[freqIndex] = w;
					}
					SRFUtility.passTree(tree, stats.get(tree.id()), record, w, false);
					if (cls) {
						dists.get(tree.id()).update(record[targetIndex], w, 1.0, false);
					}
					if (freqIndex >= 0) {
						record[freqIndex] = freqVal;
					}
				}
			}
			if (eval != null) {
				for (int i = 0; i < base.size(); i++) {
					// A flag is set when the case's sampled weight for that tree is zero, that is,
					// when the tree left the case out of its sample.
					baseFlags.set(i, weight(evalSamplers.get(base.get(i).id()), imbalance, freqVal, lambda, info, targetCatFreq,
							record, targetIndex) == 0.0);
				}
				for (int i = 0; i < fresh.size(); i++) {
					freshFlags.set(i, weight(evalSamplers.get(fresh.get(i).id()), imbalance, freqVal, lambda, info,
							targetCatFreq, record, targetIndex) == 0.0);
				}
				eval.update(record, base, baseFlags, fresh, freshFlags, freqVal, !grow.isEmpty());
			}
		}
		Map<String, ACSerializable> out = new LinkedHashMap<String, ACSerializable>();
		for (RFTree tree : grow) {
			MapperOutput o = new MapperOutput();
			o.treeID = tree.id();
			o.nodes = stats.get(tree.id());
			o.targetDist = dists.get(tree.id());
			// Zero padding to eight digits keeps string order equal to id order for ids from 0 to
			// 99999999; tree 12 becomes tree_00000012.
			out.put(String.format("tree_%08d", tree.id()), o);
		}
		MapperOutput count = new MapperOutput();
		count.countStat = new CountStatistics();
		// Counts are read from the iterator after the scan, so they cover all of this mapper's
		// records.
		count.countStat.setTotalCount(it.getCaseCount());
		count.countStat.setTotalFreq(it.getTotalFreq());
		count.countStat.setValidCount(it.getValidCaseCount());
		count.countStat.setValidFreq(it.getValidFreq());
		count.countStat.setBadWeight(it.getBadWeight());
		out.put("count", count);
		if (eval != null) {
			MapperOutput e = new MapperOutput();
			e.evaluations = eval.getEvaluationResultList();
			out.put("eval", e);
		}
		// Progress moves from 0 straight to 1 once all outputs are collected.
		progress = 1;
		return out;
	}

	/** @return the case's weight in a tree's sample; with imbalance handling rarer categories get higher rates */
	private static double weight(PossionGenerator sampler, boolean imbalance, double freqVal, double lambda,
			DataInformation info, List<Double> targetCatFreq, double[] record, int targetIndex) {
		if (imbalance) {
			// The rate is freqVal times the smallest category count divided by the count of this
			// case's category, and lambda is not used; with a smallest count of 100 and a case in
			// a category of 400, a weight of 1 gives 0.25, while the rarest category gets freqVal
			// itself.
			return sampler.getWeight(freqVal * info.getTargetMinCatCount() / targetCatFreq.get((int) record[targetIndex]));
		}
		// Otherwise the rate is the frequency weight times the sample size, so a weight of 2 with
		// a size of 1.0 gives 2.
		return sampler.getWeight(freqVal * lambda);
	}

	@Override
	public RecordChannel getRecordChannel() {
		// Each call runs the full scan again.
		return RecordChannelHelper.generateCustomRecordChannel("mapResultsChannel", run());
	}

	@Override
	public float getProgress() {
		return progress;
	}
}
