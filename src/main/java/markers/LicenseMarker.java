/*
 * Empty marker that extends FeatureMarker and adds no members.
 */
package markers;

public interface LicenseMarker extends FeatureMarker {
}
