package app.desfire.markers;

/**
 * Empty marker for cards read through a reader.
 */
public interface ReaderMarker {
}
