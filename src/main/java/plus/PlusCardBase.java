/*
 * Extends PlusCard with nothing more; it is one parent of PlusCardV2.
 */
package plus;

public interface PlusCardBase extends PlusCard {
}
