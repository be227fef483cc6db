/*
 * Connection states passed to ConnectionCallbacks. OUT_OF_REACH is a state of its own, separate
 * from CLOSED.
 */
package ble.devices;

public enum ConnectionState {
    OPEN,
    OPENING,
    CLOSED,
    OUT_OF_REACH
}
