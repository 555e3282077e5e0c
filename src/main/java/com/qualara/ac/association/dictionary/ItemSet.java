package com.qualara.ac.association.dictionary;

import java.util.Arrays;

/**
 * A set of items, each an item id, kept in ascending order. Item sets order by length first and
 * then item by item, so that they can be keys of ordered maps.
 */
public class ItemSet implements Comparable<ItemSet> {

	private final int[] items;

	/**
	 * @param items the item ids; they are copied and sorted
	 */
	public ItemSet(int[] items) {
		this.items = items.clone();
		Arrays.sort(this.items);
	}

	public int length() {
		return items.length;
	}

	public int getItemAt(int index) {
		return items[index];
	}

	/**
	 * @return the position of the item in this set, or -1 when the set does not hold it
	 */
	public int getItemIndex(int item) {
		int index = Arrays.binarySearch(items, item);
		return index < 0 ? -1 : index;
	}

	/**
	 * @return whether every item of the other set is in this set
	 */
	public boolean contains(ItemSet other) {
		for (int item : other.items) {
			if (getItemIndex(item) < 0) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int compareTo(ItemSet other) {
		if (items.length != other.items.length) {
			return items.length - other.items.length;
		}
		for (int i = 0; i < items.length; i++) {
			if (items[i] != other.items[i]) {
				return items[i] < other.items[i] ? -1 : 1;
			}
		}
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ItemSet && Arrays.equals(items, ((ItemSet) obj).items);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(items);
	}

	@Override
	public String toString() {
		return Arrays.toString(items);
	}
}
