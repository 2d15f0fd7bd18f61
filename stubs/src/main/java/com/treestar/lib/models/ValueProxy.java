package com.treestar.lib.models;

/**
 * Stand-in of the host's ValueProxy: reads a value V from an object T and writes it back.
 */
public interface ValueProxy<T, V> {
	V extract(T object);

	void install(T object, V value);
}
