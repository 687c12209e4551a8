/*
 * Declares lookups that return lists of annotations of type A for parts of Kotlin metadata:
 * callables, properties and their backing fields, constructors, value parameters, types, enum
 * entries, type parameters and containers. Most of them take a jf.r_2 container together with the
 * protobuf message, while the type and type-parameter lookups take a ue.a_2 instead.
 */
package app.reflect;

import java.util.List;

import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf$EnumEntry;
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf$Property;
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf$Type;
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf$TypeParameter;
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf$ValueParameter;
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.AnnotatedCallableKind;

public interface AnnotationLoader<A> {

	List<A> loadMethodAnnotations(
		jf.r_2 container,
		kotlin.reflect.jvm.internal.impl.protobuf.l_2 proto,
		AnnotatedCallableKind kind);

	List<A> loadPropertyAnnotations(
		jf.r_2 container,
		ProtoBuf$Property property);

	List<A> loadConstructorAnnotations(
		jf.r_2 container,
		kotlin.reflect.jvm.internal.impl.protobuf.l_2 proto,
		AnnotatedCallableKind kind);

	/**
	 * Receives both the position and the proto of the parameter, together with the callable it
	 * belongs to and that callable's kind.
	 */
	List<A> loadValueParameterAnnotations(
		jf.r_2 container,
		kotlin.reflect.jvm.internal.impl.protobuf.l_2 callableProto,
		AnnotatedCallableKind kind,
		int parameterIndex,
		ProtoBuf$ValueParameter parameter);

	List<A> loadTypeAnnotations(
		ProtoBuf$Type proto,
		ue.a_2 nameResolver);

	List<A> loadPropertyBackingFieldAnnotations(
		jf.r_2 container,
		ProtoBuf$Property property);

	List<A> loadEnumEntryAnnotations(
		jf.r_2 container,
		ProtoBuf$EnumEntry enumEntry);

	List<A> loadContainerAnnotations(
		r_2.a_2 container);

	List<A> loadTypeParameterAnnotations(
		ProtoBuf$TypeParameter typeParameter,
		ue.a_2 nameResolver);
}
