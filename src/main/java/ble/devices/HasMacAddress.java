/*
 * The common MAC-address getter that ConnectionCallbacks requires of its device type.
 */
package ble.devices;

public interface HasMacAddress {

    String getMacAddress();
}
