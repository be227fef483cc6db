/*
 * Reports whether the card is currently present.
 */
package api;

public interface Presence {
    public boolean isPresent();
}
