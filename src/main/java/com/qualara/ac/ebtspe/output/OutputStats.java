package com.qualara.ac.ebtspe.output;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.ebtspe.algorithm.DiscreteRule;
import com.qualara.ac.ebtspe.algorithm.PatternForest;
import com.qualara.ac.ebtspe.mr.reducer.timeintervaldiscret.Transformer;
import com.qualara.ac.ebtspe.setting.Setting;
import com.qualara.datarecord.DataVal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What a model build found, for the model and StatXML exporters: the fields, the categories, the
 * discretization rules and the pattern forest.
 */
public class OutputStats
{
	private Setting setting;
	private VarList varList;
	private PatternForest patternForest = null;
	private DiscreteRule timeDiscreteRule = null;
	private Map<Integer, DiscreteRule> valueDiscreteRules = null;
	private Transformer.Method transMethod = Transformer.Method.NONE;
	private double minTime = Double.NaN;
	private double maxTime = Double.NaN;

	public OutputStats(Setting setting, VarList varList)
	{
		this.setting = setting;
		this.varList = varList;
	}

	public Setting getSetting()
	{
		return setting;
	}

	public String getFieldName(int varIdx)
	{
		return varIdx < 0 ? null : varList.getVar(varIdx).getName();
	}

	/** @return the values of the categories of a variable, in code order */
	public List<String> getCategories(int varIdx)
	{
		List<String> values = new ArrayList<String>();
		Variable var = varList.getVar(varIdx);
		Encoder e = var.getEncoder();
		for (int i = 0; e != null && i < e.getNumOfCategories(); i++)
		{
			DataVal v = e.decode(i);
			values.add(String.valueOf(v.getUnderlyingValue()));
		}
		return values;
	}

	public PatternForest getPatternForest()
	{
		return patternForest;
	}

	public void setPatternForest(PatternForest patternForest)
	{
		this.patternForest = patternForest;
	}

	public DiscreteRule getTimeDiscreteRule()
	{
		return timeDiscreteRule;
	}

	public void setTimeDiscreteRule(DiscreteRule timeDiscreteRule)
	{
		this.timeDiscreteRule = timeDiscreteRule;
	}

	public Map<Integer, DiscreteRule> getValueDiscreteRules()
	{
		return valueDiscreteRules;
	}

	public void setValueDiscreteRules(Map<Integer, DiscreteRule> valueDiscreteRules)
	{
		this.valueDiscreteRules = valueDiscreteRules;
	}

	public Transformer.Method getTransMethod()
	{
		return transMethod;
	}

	public void setTransMethod(Transformer.Method transMethod)
	{
		this.transMethod = transMethod;
	}

	public double getMinTime()
	{
		return minTime;
	}

	public void setMinTime(double minTime)
	{
		this.minTime = minTime;
	}

	public double getMaxTime()
	{
		return maxTime;
	}

	public void setMaxTime(double maxTime)
	{
		this.maxTime = maxTime;
	}

	/** @return the patterns of two events or more, each a path of the forest */
	public List<List<PatternForest.Node>> getPatterns()
	{
		List<List<PatternForest.Node>> patterns = new ArrayList<List<PatternForest.Node>>();
		for (PatternForest.Node n : patternForest.getNodes())
		{
			if (n.getDepth() > 1)
			{
				patterns.add(patternForest.getPath(n));
			}
		}
		return patterns;
	}

	/** @return the share of entities that hold the pattern ending at the node */
	public double getSupport(PatternForest.Node n)
	{
		return (double) n.getSupport() / patternForest.getNumberOfEntity();
	}

	/** @return the share of the entities holding the pattern's first events that hold it all */
	public double getConfidence(PatternForest.Node n)
	{
		PatternForest.Node parent = patternForest.getNode(n.getParentID());
		return parent == null ? getSupport(n) : (double) n.getSupport() / parent.getSupport();
	}
}
