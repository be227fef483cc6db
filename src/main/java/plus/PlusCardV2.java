/*
 * Joins PlusCardV1 and PlusCardBase without new members; PlusReader implements it.
 */
package plus;

public interface PlusCardV2 extends PlusCardV1, PlusCardBase {
}
