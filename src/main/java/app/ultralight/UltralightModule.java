package app.ultralight;

import api.CardInfo;
import app.markers.Marker;
import markers.ProductMarker;

/**
 * General interface for Mifare Ultralight tags.
 */
public interface UltralightModule extends CardInfo, Marker, ProductMarker {
}
