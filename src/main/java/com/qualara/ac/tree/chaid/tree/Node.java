package com.qualara.ac.tree.chaid.tree;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.tree.chaid.parameter.Settings;
import com.qualara.ac.tree.chaid.statistics.NodeStatistics;
import com.qualara.ac.tree.chaid.statistics.SummaryStatistics;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of a CHAID tree. A child node holds the group of its parent's split predictor categories
 * (-1 for a missing value) whose cases it takes.
 */
public class Node implements ACSerializable {

    private static final long serialVersionUID = 1L;

    private VarList varList = null;
    private Settings setting = null;

    private int id = -1;
    private long count = 0;
    private int depth = 0;

    boolean isLeaf = true;
    /** whether the node is a leaf that may still be split */
    boolean isNonTerminalLeaf = true;

    /** the variable list index of the predictor that splits this node, -1 for a leaf */
    private int splitVarIndex = -1;
    private Predictor splitPredictor = null;
    /** the categories of the parent's split predictor that lead to this node */
    private List<Integer> categories = new ArrayList<Integer>();
    private List<Node> children = new ArrayList<Node>();
    private NodeStatistics statistics = null;

    /**
     * the default constructor used to deserialize the node
     */
    public Node() {
    }

    public Node(VarList varList, Settings setting, long count, int id) {
        this.varList = varList;
        this.setting = setting;
        this.count = count;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public long getCount() {
        return count;
    }

    public int getDepth() {
        return depth;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public List<Node> getDirectChild() {
        return children;
    }

    public List<Integer> getCategories() {
        return categories;
    }

    public int getSplitVarIndex() {
        return splitVarIndex;
    }

    public Predictor getSplitPredictor() {
        return splitPredictor;
    }

    public NodeStatistics getStatistics() {
        return statistics;
    }

    public void setStatistics(NodeStatistics statistics) {
        this.statistics = statistics;
    }

    /**
     * Splits the node by the groups of the predictor; with no predictor the node becomes a terminal
     * leaf.
     *
     * @return the new child nodes
     */
    public List<Node> split(Predictor predictor, NodeIDGenerator nodeIDGenerator) {
        List<Node> result = new ArrayList<Node>();
        if (predictor == null) {
            isNonTerminalLeaf = false;
            return result;
        }
        SummaryStatistics stats = predictor.getGroupStatistics();
        for (int g = 0; g < predictor.getGroups().size(); g++) {
            NodeStatistics childStats = stats.getNodeStatistics(g);
            Node child = new Node(varList, setting, Math.round(childStats.getNF()), nodeIDGenerator.next());
            child.depth = depth + 1;
            child.categories = predictor.getGroups().get(g);
            child.statistics = childStats;
            child.isNonTerminalLeaf = child.count >= setting.getMinParentCases()
                    && child.depth < setting.getMaxTreeDepth();
            result.add(child);
        }
        children = result;
        splitPredictor = predictor;
        splitVarIndex = setting.getInputIndexList().get(predictor.getKey().getPredictorIndex());
        isLeaf = false;
        isNonTerminalLeaf = false;
        return result;
    }

    /**
     * Undoes a split: the node is a leaf again.
     */
    public void removeAllChildren() {
        children = new ArrayList<Node>();
        splitPredictor = null;
        splitVarIndex = -1;
        isLeaf = true;
    }

    public void computeRiskEstimation() {
        statistics.computeRiskEstimation(setting == null ? null : setting.getCosts());
    }

    /**
     * @param codes the codes of a case's values, by variable list index; a missing value is missing
     * @return the leaf that takes the case, or null when no child holds its category
     */
    public Node findLeaf(double[] codes) {
        if (isLeaf) {
            return this;
        }
        double code = codes[splitVarIndex];
        int category = MissingValue.isMissing(code) ? SummaryStatistics.MISSING : (int) code;
        for (Node child : children) {
            if (child.categories.contains(category)) {
                return child.findLeaf(codes);
            }
        }
        return null;
    }

    /**
     * Writes the node and its subtree as far as cases are routed by them.
     */
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(id);
        dataOutput.writeLong(count);
        dataOutput.writeInt(depth);
        dataOutput.writeBoolean(isLeaf);
        dataOutput.writeBoolean(isNonTerminalLeaf);
        dataOutput.writeInt(splitVarIndex);
        ACSerializationUtils.writeIntList(categories, dataOutput);
        dataOutput.writeInt(children.size());
        for (Node child : children) {
            child.writeObject(dataOutput);
        }
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        id = dataInput.readInt();
        count = dataInput.readLong();
        depth = dataInput.readInt();
        isLeaf = dataInput.readBoolean();
        isNonTerminalLeaf = dataInput.readBoolean();
        splitVarIndex = dataInput.readInt();
        categories = ACSerializationUtils.readIntArrayList(dataInput);
        int n = dataInput.readInt();
        children = new ArrayList<Node>();
        for (int i = 0; i < n; i++) {
            Node child = new Node();
            child.readObject(dataInput);
            children.add(child);
        }
        return this;
    }
}
