package com.ixsaza.leicaair.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;

public class HashmapSortHelper {

	/**
	 * Returns a LinkedHashMap whose entries run in ascending value order. Entries with equal
	 * values keep the input map's iteration order, because the sort is stable. Values must be
	 * non-null. The input map is not changed.
	 */
	public static <K extends Comparable, V extends Comparable> HashMap<K, V> sortByValues(HashMap<K, V> map) {
		List<Entry<K, V>> entries = new ArrayList<Entry<K, V>>(map.entrySet());

		Collections.sort(entries, new Comparator<Entry<K, V>>() {
			@Override
			public int compare(Entry<K, V> e1, Entry<K, V> e2) {
				return e1.getValue().compareTo(e2.getValue());
			}
		});

		// LinkedHashMap will keep the keys in the order they are inserted
		// which is currently sorted by value
		HashMap<K, V> sortedMap = new LinkedHashMap<K, V>();

		for (Entry<K, V> entry : entries) {
			sortedMap.put(entry.getKey(), entry.getValue());
		}

		return sortedMap;
	}

}
