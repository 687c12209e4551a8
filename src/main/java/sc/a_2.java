/*
 * Base type of app.source.RangeSource; RangeSource calls no member of it.
 */
package sc;

public abstract class a_2<T> {
}
