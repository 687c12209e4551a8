/*
 * Declares lookups that return lists of annotations of type A for parts of Kotlin metadata:
 * callables, properties and their backing fields, constructors, value parameters, types, enum
 * entries, type parameters and containers. Most of them take a ProtoContainer together with the
 * protobuf message, while the type and type-parameter lookups take a NameResolver instead.
 */
package app.reflect;

import java.util.List;

import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf;
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.AnnotatedCallableKind;
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.ProtoContainer;
import kotlin.reflect.jvm.internal.impl.protobuf.MessageLite;
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.NameResolver;

public interface AnnotationLoader<A> {

	List<A> loadMethodAnnotations(
		ProtoContainer container,
		MessageLite proto,
		AnnotatedCallableKind kind);

	List<A> loadPropertyAnnotations(
		ProtoContainer container,
		ProtoBuf.Property property);

	List<A> loadConstructorAnnotations(
		ProtoContainer container,
		MessageLite proto,
		AnnotatedCallableKind kind);

	/**
	 * Receives both the position and the proto of the parameter, together with the callable it
	 * belongs to and that callable's kind.
	 */
	List<A> loadValueParameterAnnotations(
		ProtoContainer container,
		MessageLite callableProto,
		AnnotatedCallableKind kind,
		int parameterIndex,
		ProtoBuf.ValueParameter parameter);

	List<A> loadTypeAnnotations(
		ProtoBuf.Type proto,
		NameResolver nameResolver);

	List<A> loadPropertyBackingFieldAnnotations(
		ProtoContainer container,
		ProtoBuf.Property property);

	List<A> loadEnumEntryAnnotations(
		ProtoContainer container,
		ProtoBuf.EnumEntry enumEntry);

	List<A> loadContainerAnnotations(
		ProtoContainer.Class container);

	List<A> loadTypeParameterAnnotations(
		ProtoBuf.TypeParameter typeParameter,
		NameResolver nameResolver);
}
