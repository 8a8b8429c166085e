package eu.valtavik.sapporo.misc;

import android.os.Binder;

/**
 * Simple binder wrapper that allows retrieval of the enclosed data
 *
 */
public class WrapperBinder<T> extends Binder {
	/**
	 * Binder object; data is reachable only from callers in the same process.
	 */
	public final T data;
	
	public WrapperBinder(T data) {
		this.data = data;
	}
}
