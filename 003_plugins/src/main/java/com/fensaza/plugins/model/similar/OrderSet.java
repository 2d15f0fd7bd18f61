package com.fensaza.plugins.model.similar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Insertion-ordered set of event ids. Unlike a List, remove(int) removes the given value, not
 * the element at an index.
 */
public class OrderSet implements Iterable<Integer> {
	private final List<Integer> order = new ArrayList<Integer>();
	/**
	 * members gives fast lookups and duplicate checks, while order keeps the positions. Every
	 * change must update both so they hold the same values.
	 */
	private final Set<Integer> members = new LinkedHashSet<Integer>();

	/**
	 * Appends the value if it is not already in the set.
	 */
	public boolean add(int value) {
		if (!members.add(value))
			return false;
		order.add(value);
		return true;
	}

	/** Appends each value not already in the set, in order. */
	public void addAll(Collection<Integer> values) {
		for (int value : values) {
			add(value);
		}
	}

	/**
	 * Inserts the value at the given position if it is not already in the set.
	 */
	public boolean insert(int value, int index) {
		if (!members.add(value))
			return false;
		// The index must lie between 0 and size().
		order.add(index, value);
		return true;
	}

	/**
	 * Removes the value (not the element at an index).
	 */
	public boolean remove(int value) {
		if (!members.remove(value))
			return false;
		// Integer.valueOf selects List.remove(Object); remove(int) would remove by index instead.
		order.remove(Integer.valueOf(value));
		return true;
	}

	/** Whether the value is in the set. */
	public boolean contains(int value) {
		return members.contains(value);
	}

	/** The position of the value, or -1. */
	public int indexOf(int value) {
		// This is a linear search through the list.
		return order.indexOf(value);
	}

	/** The number of values. */
	public int size() {
		return order.size();
	}

	/** Whether the set holds no value. */
	public boolean isEmpty() {
		return order.isEmpty();
	}

	/** Removes all values. */
	public void clear() {
		order.clear();
		members.clear();
	}

	/** The values in order. */
	public Integer[] toArray(Integer[] a) {
		return order.toArray(a);
	}

	@Override
	public Iterator<Integer> iterator() {
		// Values must not be removed through this iterator, because members would keep them.
		return order.iterator();
	}
}
