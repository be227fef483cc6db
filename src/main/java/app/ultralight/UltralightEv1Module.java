package app.ultralight;

import api.Presence;

/**
 * Public interface for Mifare Ultralight EV1 tags.
 */
public interface UltralightEv1Module extends Presence, UltralightModule {
}
