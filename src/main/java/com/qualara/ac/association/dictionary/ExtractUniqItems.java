package com.qualara.ac.association.dictionary;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public final class ExtractUniqItems {

	/*
	 * The list of all unique items in all the association rules
	 */
	private ItemSet uniqItems = null;

	/*
	 * The number of unique items in all the rules. This number is the
	 * length of uniqItems list and is duplicated for convenience
	 */
	private int nUniqItems = 0;
	
	/*
	 * The number of unique itemsets in all the rules. The antecedents
	 * and consequents from all the rules are collected and unique
	 * among them, the itemsets are counted.
	 */
	private int nUniqItemsets = 0;

	/*
	 * Maps each unique itemset (antecedents and consequents of the
	 * rules handed in) to its position in the ordering of the tree map.
	 * Used by indexOfUniqItemset.
	 */
	@SuppressWarnings({"rawtypes"})
	private Hashtable<ItemSet,Integer> htUniqItemsets = null;
	
	/*
	 * This is the ordered tree map of the unique itemsets.
	 * The ItemSet objects are the keys; the values are a placeholder.
	 * Its key order defines the indexes stored in the hash table.
	 */
	@SuppressWarnings({"rawtypes"})
	private TreeMap<ItemSet,Integer> tmUniqItemsets = null;

	// constructor
	
	public ExtractUniqItems() {
		uniqItems = null;
		htUniqItemsets = null;
		tmUniqItemsets = null;
	}

	/**
	 * Constructs the unique items and itemsets from a list of rules.
	 * Each rule has itemsets as the antecedent and consequent respectively.
	 * The constructor constructs the following:
	 * 1) The set of unique items. The number of unique items is counted
	 *    and the unique items are stored as an ItemSet.
	 * 2) The set of unique itemsets. This is made up of the antecedents and
	 *    the consequents of the rules handed in. The itemsets are put into an
	 *    ordered tree map, and each of them is given its position in that
	 *    order as its index in the hash table.
	 * 
	 * @param rules
	 *            The list of the rules
	 */
	@SuppressWarnings({"unchecked"})
	public ExtractUniqItems(Vector<AssociationRule> rules) {
		uniqItems = null;
		htUniqItemsets = new Hashtable<ItemSet,Integer>();
		tmUniqItemsets = new TreeMap<ItemSet,Integer>();
		
		// A null rules vector throws here; an empty one leaves zero items, an empty ItemSet and no
		// itemsets.
		int nRules = rules.size();
		
		// The hashtable serves only as a set of item ids seen so far; its values are never read.
		Hashtable<Integer, Integer> hItems = new Hashtable<Integer,Integer>();
		Integer value = new Integer(0); // a default value.
		
		for ( int iRule=0; iRule < nRules; ++iRule) {
			AssociationRule ar = rules.elementAt(iRule);
			ItemSet antecedent = ar.getAntecedent();
			ItemSet consequent = ar.getConsequent();
			
			int anteLen = antecedent.length();
			for (int i = 0; i < anteLen; ++i ) {
				Integer key = new Integer(antecedent.getItemAt(i));
				// Each item id is counted once even when it appears in several rules or in both
				// sides of one rule.
				if ( hItems.containsKey(key) == false ) {
					++nUniqItems;
					hItems.put(key,value);
				}
			}

			int consLen = consequent.length();
			for (int i = 0; i < consLen; ++i ) {
				Integer key = new Integer(consequent.getItemAt(i));
				if ( hItems.containsKey(key) == false ) {
					++nUniqItems;
					hItems.put(key,value);
				}
			}

			// Collect the ItemSets in the ordered tree map.
			
			tmUniqItemsets.put( antecedent, value );
			// Equal itemsets collapse to one key, so an itemset used as antecedent in one rule and
			// consequent in another is kept once.
			tmUniqItemsets.put( consequent, value );
		}
		
		// Construct the list of unique items.
		int[] aItems = new int[ nUniqItems ];
		int index = 0;
		// Hashtable key order is unspecified, so the order of uniqItems, and the indexes returned
		// by indexOfUniqItem, follow no sorting rule.
		Enumeration e = hItems.keys();
		while (e.hasMoreElements()) {
			Integer key = (Integer) e.nextElement();
			aItems[index++] = key.intValue();
		}
		uniqItems = new ItemSet(aItems);

		// For the list of unique items sets, we construct the hash cache.

		nUniqItemsets = tmUniqItemsets.size();

		Set tmSet = tmUniqItemsets.keySet();
		Iterator tmIter = tmSet.iterator();
		
		// Indexes run from 0 to nUniqItemsets - 1 in tree map key order; for three distinct
		// itemsets they are 0, 1 and 2.
		index=0;
		while ( tmIter.hasNext() ) {
			ItemSet tmKey = (ItemSet) tmIter.next();
			Integer tmValue = new Integer(index++);
			htUniqItemsets.put( tmKey, tmValue );
		}
		
		// Releases the temporary item set once its keys have been copied into aItems.
		hItems.clear();
	}

	/*
	 * This constructor creates the uniq item set from the list of 
	 * singleton ItemSets. The list iself is stored in a hashtable.
	 * We need to traverse the hash table to create the uniq list of items
	 */
	public ExtractUniqItems(Hashtable<ItemSet,ISCPair> singles ) {
		// Only the first item of each key is taken, so the keys are expected to be one-item sets;
		// nUniqItems equals the table size. The itemset fields stay null here.
		int nSingles = singles.size();
		Enumeration<ItemSet> e = singles.keys();
		ItemSet anItemSet;
		int[] items = new int[ nSingles ];
		int index = 0;
		while ( e.hasMoreElements() ) {
			anItemSet = (ItemSet) e.nextElement();
			items[index++] = anItemSet.getItemAt(0);
		}
		uniqItems = new ItemSet(items);
		nUniqItems = nSingles;
	}

	/**
	 * Returns the number of unique items
	 * 
	 * @return the number of unique items
	 */
	public int getNUniqItems() {
		return nUniqItems;
	}

	/*
	 * Returns the number of unique itemsets as collected by the rules.
	 */
	public int getNUniqItemsets() {
		return nUniqItemsets;
	}
	
	/**
	 * Returns the list of unique items
	 * 
	 * @return the list of unique items
	 */
	public ItemSet getUniqItems() {
		return uniqItems;
	}

	/**
	 * Returns the index of the item in the list of unique items
	 * @param item the given item
	 * @return the index in the list of unique items
	 */
	public int indexOfUniqItem( int item ) {
		// Delegates to the item list, so the position depends on the unordered fill of uniqItems.
		int result = uniqItems.getItemIndex(item);
		return result;
	}
		
	/**
	 * Returns the iterator object for the collected unique set of ItemSet objects
	 * from the collected set of rules.
	 * @return an iterator over the unique itemsets in tree map order
	 */
	@SuppressWarnings("unchecked")
	public Iterator<ItemSet> itrUniqItemsets() {
		Iterator<ItemSet> result = null;
		
		// Throws NullPointerException after the no-argument or Hashtable constructor, where the
		// tree map is never created.
		Set tmSet = tmUniqItemsets.keySet();

		result = (Iterator<ItemSet>)tmSet.iterator();
		
		return result;
	}

	/*
	 * Returns the index of the itemset from the list of unique itemsets
	 * as per the rules handed in with the constructor.
	 */
	@SuppressWarnings({"unchecked"})
	public int indexOfUniqItemset( ItemSet itemset ) {
		// An itemset not collected from the rules gives null here, and unboxing it throws
		// NullPointerException.
		Integer index = (Integer)htUniqItemsets.get(itemset);
		int result = index.intValue();
		return result;
	}

}
