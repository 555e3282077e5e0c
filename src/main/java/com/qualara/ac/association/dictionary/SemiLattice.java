package com.qualara.ac.association.dictionary;

import com.qualara.ac.association.util.ProgressListener;
import com.qualara.ac.association.util.SPSSMCStatus;

import java.io.OutputStreamWriter;
import java.util.Vector;

/**
 * The interface creates a semi-lattice representation of the itemsets and rules
 * and allows the querying of the itemsets to construct the rules to achieve
 * the desired results.
 */
public interface SemiLattice {
	
	/*
	 * Returns the list of rules last created or processed.
	 */
	public Vector<AssociationRule> getRules();

	/**
	 * The status reports the outcome; rules found are placed in the vector passed in, which
	 * getRules later returns.
	 */
	public SPSSMCStatus createNgetRules(
	        double minSupport, 
	        double minConf,
	        Vector<AssociationRule> rules,
	        ProgressListener prog,
	        boolean preserveOrder ) ;

	/**
	 * Each paired _min and _max argument bounds a length range; requestedRules caps how many rules
	 * come back.
	 */
	public Vector<AssociationRule> getRulesSpecial(
			double minSupport, 
			double minConf,
			double minLift, 
			double maxLift, 
			double minCertainty,
			String mode,
			ItemSet antecedent,
			ItemSet recommendation,
			int lengthOfAntecedent_min, 
			int lengthOfAntecedent_max,
			double accuracy, 
			ItemSet baseOfAccuracy,
			ItemSet requiredItems,			
			int lengthOfConsequent_min, 
			int lengthOfConsequent_max,
			int requestedRules,
			boolean subsetItems ) ;
			
	/**
	 * Filters like getRulesSpecial but returns consequent descriptors instead of whole rules.
	 */
	public Vector<ConsequentDescriptor> getItemsSpecial(
			double minSupport, 
			double minConf,
			double minLift, 
			double maxLift, 
			double minCertainty,
			String mode,
			ItemSet antecedent,
			ItemSet recommendation,
			int lengthOfAntecedent_min, 
			int lengthOfAntecedent_max,
			ItemSet requiredItems,			
			int requestedRules ) ;
			
	/**
	 * A shorter query taking only the antecedent and a cap on the number of results.
	 */
	public Vector<ConsequentDescriptor> getItems(
			ItemSet antecedent,
			int requestedRules ) ;
			
	/**
	 * lenSet gives how many entries of items are used.
	 */
	public Vector<ItemSet> superSets( int[] items, int lenSet );
	
	/**
	 * Unlike the double thresholds elsewhere, minSupport here is an int.
	 */
	public Vector<ItemSet> findItemSets( ItemSet targetSet, int minSupport );
	
	/*
	 * Return the number of itemsets that are present in the semi lattice
	 */
	public int numberOfSets();
	
	/*
	 * Return the length of the longest itemset in the semi lattice
	 */
	public int longestSet();
	
	/*
	 * Counts the sets of a given size present in the lattice
	 */
	public int countSetsOfSize( int size );
	
	/*
	 * Writes the lattice as XML to the given stream
	 */
	public SPSSMCStatus exportLatticeXML ( OutputStreamWriter outStream, double minSupport );
	
	/*
	 * Writes the list of rules as XML to the given stream
	 */
	public SPSSMCStatus exportRulesXML ( OutputStreamWriter outStream,
			double minSupport, double minConfidence,
			boolean considerEstimation, ProgressListener prog ) ;
	
	/*
	 * A SemiLattice that is a sub-lattice of itself with only itemsets for minSupport or higher.
	 */
	public SemiLattice getSubLattice ( double minimumSupport, ItemSet antecedents );

	/**
	 * Takes the same arguments as getSubLattice and also returns a SemiLattice.
	 */
	public SemiLattice getMinSubLattice ( double minimumSupport, ItemSet antecedents ) ;

	
	/**
	 * Returns the items as one ItemSet rather than a list of sets.
	 */
	public ItemSet getItemsWithRecommendations() ;
}
