/*
 * Minimal tag access used for detection: a Connection plus the card's ATR bytes.
 */
package app.desfire.session;

import api.CardInfo;
import api.Connection;

public interface TagConnection extends CardInfo
{
	Connection getChannel();
	
	byte[] getAtr();
}
