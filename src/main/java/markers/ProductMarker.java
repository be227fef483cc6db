/*
 * Empty marker interface, unrelated to FeatureMarker, that declares no members.
 */
package markers;

public interface ProductMarker  {
}
