/*
 * Opens an InputStream of built-ins data for a given FqName.
 */
package app.reflect;

import java.io.InputStream;

import kotlin.reflect.jvm.internal.impl.name.FqName;

public interface ResourceStreamProvider {

	InputStream openBuiltInsStream(FqName fqName);
}
