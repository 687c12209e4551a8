/*
 * Adds two lookups to annotation loading, each returning a C constant for a property, either plain
 * or delegated.
 */
package app.reflect;

import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf$Property;

public interface ProtoConstantLoader<A, C> extends AnnotationLoader<A> {

	C loadPropertyConstant(
		jf.r_2 container,
		ProtoBuf$Property proto,
		nf.u_2 expectedType);

	C loadDelegatedPropertyConstant(
		jf.r_2 container,
		ProtoBuf$Property proto,
		nf.u_2 expectedType);
}
