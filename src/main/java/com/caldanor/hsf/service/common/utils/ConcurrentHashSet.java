/*
 * Implements a Set as the key set of a ConcurrentHashMap, with each element mapped to one marker
 * value, so several threads can add, remove and look up without extra locking. Iteration walks the
 * live key set. Null elements are refused by the map.
 */
package com.caldanor.hsf.service.common.utils;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 线程安全的 Set，基于 ConcurrentHashMap
 */
public class ConcurrentHashSet<E> extends AbstractSet<E> implements Set<E>, java.io.Serializable {

	private static final long serialVersionUID = -8672117787651310382L;

	private static final Object PRESENT = Boolean.TRUE;

	private final ConcurrentHashMap<E, Object> map = new ConcurrentHashMap<E, Object>();

	public ConcurrentHashSet() {
	}

	@Override
	public Iterator<E> iterator() {
		return map.keySet().iterator();
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return map.containsKey(o);
	}

	@Override
	public boolean add(E e) {
		// put returns the previous value, which is null only for a new element, so add reports
		// true once per distinct element.
		return map.put(e, PRESENT) == null;
	}

	@Override
	public boolean remove(Object o) {
		// remove reports true only when the element was present, because every stored value is
		// PRESENT.
		return map.remove(o) == PRESENT;
	}

	@Override
	public void clear() {
		map.clear();
	}
}
