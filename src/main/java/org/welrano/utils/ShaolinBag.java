package org.welrano.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sorted multiset with access by rank: get(0) is the smallest element, get(size() - 1) the largest.
 * Equal elements are kept. Backed by a sorted list with binary-search insert and remove.
 */
public class ShaolinBag<T extends Comparable<? super T>> {

	private final List<T> items = new ArrayList<T>();

	public void add(T item) {
		int index = Collections.binarySearch(items, item);
		items.add(index >= 0 ? index : -index - 1, item);
	}

	/** Removes one element equal to the given one; returns false if there is none. */
	public boolean remove(T item) {
		int index = Collections.binarySearch(items, item);
		if (index < 0) {
			return false;
		}
		items.remove(index);
		return true;
	}

	/** The index-th smallest element. */
	public T get(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}

	public void clear() {
		items.clear();
	}
}
