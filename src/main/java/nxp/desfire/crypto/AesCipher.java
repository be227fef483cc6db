/*
 * Swaps DesCipher's cipher for an AES cipher chosen by mode and wraps raw key bytes as AES keys in
 * a DesKey holder. Everything else is inherited from DesCipher.
 */
package nxp.desfire.crypto;

import api.CardCodec;
import api.CryptoFactory.CipherMode;
import api.CryptoKey;
import exceptions.CommandException;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES engine on the JCE: DesCipher's block chaining, padding and CMAC over AES's 16-byte blocks.
 */
public class AesCipher extends DesCipher {

    public AesCipher(CipherMode mode, CardCodec helper) {
        super(mode, helper);
        try {
            // NoPadding means callers must pass whole 16-byte blocks; any mode other than CBC gets
            // ECB.
            cipher = Cipher.getInstance(mode == CipherMode.CBC ? "AES/CBC/NoPadding" : "AES/ECB/NoPadding");
        } catch (GeneralSecurityException e) {
            // A missing JCE transform is rethrown as CommandException carrying only the message.
            throw new CommandException(e.getMessage());
        }
    }

    @Override
    public CryptoKey createKey(byte[] keyData) {
        // SecretKeySpec accepts any key length here, so a wrong length surfaces only when the
        // cipher is initialised.
        DesKey key = new DesKey();
        key.setKey(new SecretKeySpec(keyData, "AES"));
        return key;
    }
}
