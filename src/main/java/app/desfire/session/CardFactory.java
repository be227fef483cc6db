/*
 * Gates card access on the license state: getInstance returns one shared factory only while
 * registered, createCard wraps an NfcContext in DesfireCardImpl once activated, and detectCard
 * reads a fresh ATR to decide whether a MIFARE IDentity card is present.
 */
package app.desfire.session;

import app.desfire.NfcContext;
import api.CardLogger;
import exceptions.TapLinxException;
import license.LicenseCheck;

public class CardFactory
{
	private static CardFactory instance = null;

	CardFactory()
	{}
	
	public static CardFactory getInstance()
	{
		// Checked on every call, so the existing instance is refused too once registration lapses.
		if(!LicenseCheck.isRegistered()) 
		{
			throw new TapLinxException("TapLinX registration failed after Free Trail. Provide Valid License Key");
		}
		else 
			
		if(instance == null)
		{
			instance = new CardFactory();
		}		

		return instance;
	}

	public DesfireCard createCard(NfcContext c)
	{
		DesfireCard card = null;
		
		// A null context returns null before the activation check, so it never throws.
		if(c == null)
		{
			return card;
		}	
		
		if(!LicenseCheck.isActivated()) 
		{
			throw new TapLinxException("DESFire EV1 module is not allowed.");
		}
	 
		card = new DesfireCardImpl(c);

		return card;
	}

	public boolean detectCard(NfcContext ctx)
	{
		boolean status = false;
		
		TagConnection conn = new MifareIdentityAdapter(ctx);
		
		try
		{
			// Closing first resets any open session; every failure below, including an ATR shorter
			// than three bytes, is caught and leaves status false.
			conn.getChannel().close();
			conn.getChannel().connect();

			byte[] atr = conn.getAtr();

			if (atr != null && atr.length > 0)
			{
				if ((atr[0]& 0xff) != 0xAA) 
				{
					return status=false;
				}
				
				if (((atr[2]& 0xff) != 0xC1) && ((atr[2]& 0xff) != 0xC2)) 
				{
					return status=false;
				}
				
				FciParser fciParse = FciParser.getInstance();

				FileControlInfo fci = fciParse.parse(atr);
				
				if(fci.getTypeName().contains("MIFARE IDentity"))
				{
					conn.getChannel().close();
					status = true;
				}
				else status = false;			
			}

		}
		catch(Exception e) 
		{
			ctx.getTagSession().log(CardLogger.LogLevel.DEBUG, "Detection: ", "Exception occured "+e.getMessage());
		}
		finally 
		{
			conn.getChannel().close();
		}
		
		return status;
	}
}
