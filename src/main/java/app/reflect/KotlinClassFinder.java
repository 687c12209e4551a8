package app.reflect;

import kotlin.reflect.jvm.internal.impl.name.ClassId;
import kotlin.reflect.jvm.internal.impl.load.kotlin.KotlinJvmBinaryClass;

/**
 * Finds Kotlin JVM binary class files by their class id.
 */
public interface KotlinClassFinder {

	/**
	 * Find the Kotlin JVM binary class file by class id
	 * 
	 * @param classId the class id for the class
	 * @return the binary class found for the given class id
	 */
	KotlinJvmBinaryClass findKotlinClass(ClassId classId);
}
