/*
 * Opaque key object handed to cipher engines; it declares no members.
 */
package api;

public interface CryptoKey {
}
