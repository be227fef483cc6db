/*
 * Key algorithm choices, each declared with a key length in bytes.
 */
package app.desfire;

public enum KeyType {
    THREEDES(24),
    TWO_KEY_THREEDES(24),
    THREE_KEY_THREEDES(24),
    AES128(16),
    UNKNOWN(0);

    KeyType(int keySize) {
    }

}
