/*
 * Exposes one constant FqName, built once when the class loads, through a static getter.
 */
package app.reflect;

import kotlin.reflect.jvm.internal.impl.name.FqName;

public final class ContinuationNames {

	private static final FqName CONTINUATION_FQ_NAME =
		new FqName("kotlin.coroutines.experimental.Continuation");

	public static final FqName getContinuationFqName() {
		return CONTINUATION_FQ_NAME;
	}
}
