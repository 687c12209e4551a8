/*
 * The source type that app.source.RangeSource stores; RangeSource calls no member of it.
 */
package eh;

public interface b_2<T> {
}
