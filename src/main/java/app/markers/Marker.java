package app.markers;

/**
 * Empty marker for card modules.
 */
public interface Marker {
}
