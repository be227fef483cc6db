/*
 * Reports a card's numeric type code and its unique identifier bytes.
 */
package api;

public interface CardInfo {
    int getType();

    byte[] getUid();
}
