package app.reflect;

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
	f_2 findKotlinClass(we.b_2 classId);
}
