package app.location;

/**
 * An interface for objects that have a location.
 */
public interface Locatable {

	/**
	 * Get the location object.
	 * 
	 * @return location
	 */
	Location getLocation();
}
