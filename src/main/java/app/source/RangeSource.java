/*
 * Stores a source, a start and a count in final fields set once by the constructor.
 */
package app.source;

import eh.b_2;

public final class RangeSource<T> extends sc.a_2<T> {

	final b_2<? extends T> source;
	
	final int start;
	
	final int count;
	
	public RangeSource(b_2<? extends T> source, int start, int count) {
		this.source = source;
		this.start = start;
		this.count = count;
	}
}
