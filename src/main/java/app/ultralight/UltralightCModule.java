/*
 * Combines the presence check with the general Ultralight module interface.
 */
package app.ultralight;

import api.Presence;

public interface UltralightCModule extends Presence, UltralightModule {
}
