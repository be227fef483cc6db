package app.ble.core;

/**
 * Lock configuration handed to LockController.Builder; no setting is read yet.
 */
public class LockConfig {
}
