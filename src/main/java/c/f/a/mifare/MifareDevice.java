/*
 * Joins MifareOperations with Presence; MifareClassicEV1Tag.createTag returns this type.
 */
package c.f.a.mifare;

import api.Presence;

public abstract interface MifareDevice extends MifareOperations, Presence
{
}
