/*
 * Adds two lookups to annotation loading, each returning a C constant for a property, either plain
 * or delegated.
 */
package app.reflect;

import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf;
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.ProtoContainer;
import kotlin.reflect.jvm.internal.impl.types.KotlinType;

public interface ProtoConstantLoader<A, C> extends AnnotationLoader<A> {

	C loadPropertyConstant(
		ProtoContainer container,
		ProtoBuf.Property proto,
		KotlinType expectedType);

	C loadDelegatedPropertyConstant(
		ProtoContainer container,
		ProtoBuf.Property proto,
		KotlinType expectedType);
}
