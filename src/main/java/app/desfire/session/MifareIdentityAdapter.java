/*
 * Presents a MIFARE Identity card as a TagConnection by holding a MifareFrameHandler set to ISO
 * framing. Channel requests and commands go to that handler. The type is the CardType ordinal and
 * the UID comes from the channel's transport.
 */
package app.desfire.session;

import app.desfire.CardType;
import app.desfire.NfcContext;
import api.Connection;

/**
 * Tag connection for MIFARE Identity cards, delegating to a MifareFrameHandler
 * in ISO mode.
 */
final class MifareIdentityAdapter implements TagConnection {
	private ExtendedCard delegate = null;
	private static final byte[] emptyBytes = new byte[]{};

	MifareIdentityAdapter(NfcContext nfcContext) {
		CardType adapts = CardType.MIFAREIdentity;
		delegate = new MifareFrameHandler(nfcContext);
		delegate.setCommMode(DesfireCard.CommMode.ISO);
	}

	@Override
	public final Connection getChannel() {
		return delegate.getChannel();
	}

	@Override
	public final int getType() {
		return CardType.MIFAREIdentity.ordinal();
	}

	@Override
	public final byte[] getUid() {
		return getChannel().getTransport().uid;
	}

	@Override
	public final byte[] getAtr() {
		// Sends command byte 0x04 with empty parameters and additional-frame handling on, and
		// returns the handler's result as the ATR.
		return delegate.wrapCommand(false, (byte) 0x04, true, emptyBytes);
	}
}
