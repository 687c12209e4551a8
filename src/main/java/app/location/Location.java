/*
 * The location object that a Locatable returns. Nothing reads a member of it yet.
 */
package app.location;

public class Location {
}
