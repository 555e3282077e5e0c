/*
 * Holds the results of one rule-mining run so later output code can read them from a single
 * object. It keeps case and weight counts, the rule vector with its RuleStats, and four geo-info
 * lists. It also keeps five rule lists, each paired with a list of Double values, and a map of
 * item support. Every field except settings is filled only through its setter and starts as 0.0 or
 * null, so readers must allow for null until the producer has set it. The settings object is fixed
 * at construction and only read back.
 */
package com.qualara.ac.association.output;

import com.qualara.ac.association.dictionary.AssociationRule;
import com.qualara.ac.association.mapreduce.RuleGeoInfo;
import com.qualara.ac.association.settings.AprioriSettings;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public class OutputStats
{
	/**
	 * Supplied by the caller and final, so each OutputStats stays tied to the settings it was
	 * built with.
	 */
	private final AprioriSettings settings;

	// Total frequency weight in data file (after the exclusion of ignored records)
	private double totalFreqWeight = 0.0;
	
	// Unweighted count of the valid cases.
	private double totalCases = 0.0;
	
	// Count of cases that are excluded from analysis
	private double excludedCases = 0.0;
	/**
	 * Kept separately from excludedCases, with its own getter and setter; toString prints
	 * excludedCases but not this value.
	 */
	private double excludedWCases = 0.0;

	// Actual number of transactions in data file
	private double nTransactions = 0.0;
	// Number of transactions left after exclusions
	private double nValidCases = 0.0;

	// Output rules
	private Vector<AssociationRule> rules = null;
	// Convenient statistics of rules
	private RuleStats ruleStats = null;

	/**
	 * Geo info for rules, Ant, Cons and Diff; each list stays null until its own setter runs.
	 */
	private List<RuleGeoInfo> ruleGeoInfo = null;
	private List<RuleGeoInfo> antGeoInfo = null;
	private List<RuleGeoInfo> consGeoInfo = null;
	private List<RuleGeoInfo> diffGeoInfo = null;

	/**
	 * Each rules list is paired by name with an interest list of Double values (Sup, AntSup, Conf,
	 * Lift, Depl); the two members of a pair are stored as given, with no size check between them.
	 */
	private List<AssociationRule> rulesSup = null;
	private List<Double> interestSup = null;
	private List<AssociationRule> rulesAntSup = null;
	private List<Double> interestAntSup = null;
	private List<AssociationRule> rulesConf = null;
	private List<Double> interestConf = null;
	private List<AssociationRule> rulesLift = null;
	private List<Double> interestLift = null;
	private List<AssociationRule> rulesDepl = null;
	private List<Double> interestDepl = null;
	
	/**
	 * Support value per item, keyed by Integer; null until setItemSupport runs.
	 */
	private Map<Integer,Double> itemSupport = null;
	
	/**
	 * Stores the settings only; every count starts at 0.0 and every collection at null.
	 */
	public OutputStats(final AprioriSettings compSettings)
	{
		settings = compSettings;
	}
	
	public double getTotalFreqWeight()
	{
		return totalFreqWeight;
	}

	public void setTotalFreqWeight(final double count)
	{
		totalFreqWeight = count;
	}

	public void setExcludedCasesCount(final double count)
	{
		excludedCases = count;
	}

	public double getExcludedCasesCount()
	{
		return excludedCases;
	}

	public double getExcludedWCases() 
	{
		return excludedWCases;
	}

	public void setExcludedWCases(double excludedWCases) 
	{
		this.excludedWCases = excludedWCases;
	}

	public double getTotalCases() 
	{
		return totalCases;
	}

	public void setTotalCases(double totalCases) 
	{
		this.totalCases = totalCases;
	}	

	public double getNTransactions()
	{
		return nTransactions;
	}

	public void setNTransactions(double value)
	{
		nTransactions = value;
	}

	public double getNValidCases()
	{
		return nValidCases;
	}

	public void setNValidCases(double value)
	{
		nValidCases = value;
	}

	/**
	 * Returns the stored vector itself, so a caller that changes it changes what every other
	 * reader of this OutputStats sees.
	 */
	public Vector<AssociationRule> getRules() 
	{
		return rules;
	}

	public void setRules(Vector<AssociationRule> rules) 
	{
		this.rules = rules;
	}

	public RuleStats getRuleStats() 
	{
		return ruleStats;
	}

	public void setRuleStats(RuleStats ruleStats) 
	{
		this.ruleStats = ruleStats;
	}

	public List<RuleGeoInfo> getRuleGeoInfo()
	{
		return ruleGeoInfo;
	}

	public void setRuleGeoInfo(List<RuleGeoInfo> ruleGeoInfo) 
	{
		this.ruleGeoInfo = ruleGeoInfo;
	}

	public List<RuleGeoInfo> getAntGeoInfo()
	{
		return antGeoInfo;
	}
	
	public void setAntGeoInfo(List<RuleGeoInfo> antGeoInfo)
	{
		this.antGeoInfo = antGeoInfo;
	}
	
	public List<RuleGeoInfo> getConsGeoInfo()
	{
		return consGeoInfo;
	}
	
	public void setConsGeoInfo(List<RuleGeoInfo> consGeoInfo)
	{
		this.consGeoInfo = consGeoInfo;
	}	
	
	public List<RuleGeoInfo> getDiffGeoInfo()
	{
		return diffGeoInfo;
	}
	
	public void setDiffGeoInfo(List<RuleGeoInfo> diffGeoInfo)
	{
		this.diffGeoInfo = diffGeoInfo;
	}	

	public List<AssociationRule> getRulesSup()
	{
		return rulesSup;
	}

	public void setRulesSup(List<AssociationRule> rulesSup)
	{
		this.rulesSup = rulesSup;
	}

	public List<AssociationRule> getRulesAntSup()
	{
		return rulesAntSup;
	}

	public void setRulesAntSup(List<AssociationRule> rulesAntSup)
	{
		this.rulesAntSup = rulesAntSup;
	}

	public List<AssociationRule> getRulesConf()
	{
		return rulesConf;
	}

	public void setRulesConf(List<AssociationRule> rulesConf)
	{
		this.rulesConf = rulesConf;
	}

	public List<AssociationRule> getRulesLift()
	{
		return rulesLift;
	}

	public void setRulesLift(List<AssociationRule> rulesLift)
	{
		this.rulesLift = rulesLift;
	}

	public List<AssociationRule> getRulesDepl()
	{
		return rulesDepl;
	}

	public void setRulesDepl(List<AssociationRule> rulesDepl)
	{
		this.rulesDepl = rulesDepl;
	}

	public List<Double> getInterestSup()
	{
		return interestSup;
	}

	public void setInterestSup(List<Double> interestSup)
	{
		this.interestSup = interestSup;
	}

	public List<Double> getInterestAntSup()
	{
		return interestAntSup;
	}

	public void setInterestAntSup(List<Double> interestAntSup)
	{
		this.interestAntSup = interestAntSup;
	}

	public List<Double> getInterestConf()
	{
		return interestConf;
	}

	public void setInterestConf(List<Double> interestConf)
	{
		this.interestConf = interestConf;
	}

	public List<Double> getInterestLift()
	{
		return interestLift;
	}

	public void setInterestLift(List<Double> interestLift)
	{
		this.interestLift = interestLift;
	}

	public List<Double> getInterestDepl()
	{
		return interestDepl;
	}

	public void setInterestDepl(List<Double> interestDepl)
	{
		this.interestDepl = interestDepl;
	}
	
	public Map<Integer,Double> getItemSupport()
	{
		return itemSupport;
	}
	
	public void setItemSupport(Map<Integer,Double> itemSupport)
	{
		this.itemSupport = itemSupport;
	}

	public AprioriSettings getSettings()
	{
		return settings;
	}

	public void manageWarningMessages() 
	{
		if(excludedCases > 0){
		}
	}
	
	@Override
	public String toString() 
	{
		// Summarises only the three count fields and leaves out transactions, rules and lists. For
		// example, weight 12.0, 10.0 cases and 2.0 excluded give " Total frequency weight = 12.0,
		// unweighted count = 10.0, excluded cases = 2.0".
		String result = "AR OutputStats:\n";
		result += " Total frequency weight = " + totalFreqWeight + ", unweighted count = " + totalCases + ", excluded cases = " + excludedCases + "\n";
		return result;
	}

}
