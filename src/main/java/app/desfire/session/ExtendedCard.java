/*
 * Extends the DESFire contract with an enumeration of recognized card families.
 */
package app.desfire.session;

public interface ExtendedCard extends DesfireCard
{
	enum CardType
	{
		DESFireEV2,
		MIFAREIdentity,
		UNKNOWN
	}
}
