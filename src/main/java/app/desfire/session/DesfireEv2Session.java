/*
 * Adds a counter-based secure-messaging mode to a DESFire card session. It is switched on by
 * macEnabled; when that flag is off, most methods defer to DesfireCardImpl. transceive is the hub:
 * it protects the outgoing CommandBuffer by its CommSetting, sends it in chunks and fetches
 * further response frames, then advances cmdCounter and derives the next command and response IVs,
 * and finally checks or decrypts the response. computeMac and verifyMac build a MAC input from a
 * command or status byte, the two-byte counter and transactionId, then pass it to computeMac8.
 * encodeFlag sets bit 0x80 on key and file numbers once an application is selected, and
 * resetSession clears all of this shared state.
 */
package app.desfire.session;

import app.desfire.CardType;
import app.desfire.KeyType;
import app.desfire.NfcContext;
import c.f.a.analytics.AnalyticsTracker;
import api.CardLogger;
import api.CryptoKey;
import api.CipherEngine.CipherAlgorithm;
import exceptions.CardException;
import java.util.Arrays;

class DesfireEv2Session extends DesfireCardImpl implements ExtendedCard {

    /**
     * Steers computeMac, verifyMac, aesCrypt, encryptData, effectiveCommType, disconnect and
     * getVersion onto the counter-based scheme; setKeyNumber, resetSession and updateSecurityState
     * clear it.
     */
    boolean macEnabled = false;
    /**
     * Only the value 1 has an effect, and only while selectedAppId is not 0: key and file numbers
     * then get bit 0x80 before delegation.
     */
    private int encodeFlag = 0;
    private byte[] transactionId = null;
    /**
     * Goes into every MAC input and IV in the counter scheme; transceive increments it once per
     * completed exchange while macEnabled, and resetSession sets it back to 0.
     */
    private int cmdCounter = 0;
    private CryptoKey macSessionKey = null;// For MACing
    /**
     * macIvCmd and macIvResp are produced at the end of transceive and swapped into iv by
     * aesCrypt, by direction, for the next exchange.
     */
    private byte[] macIvCmd = null;
    private byte[] macIvResp = null;

    @Override
    byte asByte(byte value) {
        // With the 64-byte frame size the base method is called but the input byte is returned
        // unchanged; for other sizes five specific bytes are remapped (0xBB returns 0xAB) and all
        // others pass through.
        if (frameSize == FrameSize.PICC_FRAME_SIZE_64) {
            super.asByte(value);
            return value;
        }
        switch (value) {
            case ((byte) 0xBB):
                return ((byte) 0xAB);
            case ((byte) 0xDB):
                return ((byte) 0xBA);
            case ((byte) 0xBD):
                return ((byte) 0xAD);
            case ((byte) 0x3B):
                return ((byte) 0x8B);
            case ((byte) 0x3D):
                return ((byte) 0x8D);
            default:
                return value;
        }
    }

    @Override
    final CommSetting effectiveCommType(CommSetting assumed) {
        // An assumed setting is kept only in the counter scheme; otherwise Enciphered or MACed
        // both collapse to Plain.
        if (macEnabled) return assumed;
        return CommSetting.Plain;
    }

    /**
     * Setting cardType here is what lets disconnect log its analytics event.
     */
    DesfireEv2Session(NfcContext connector) {
        super(connector);
        cardType = app.desfire.CardType.DESFireEV2;
    }

    /**
     * Returns the session to application 0, unauthenticated and Native, with no counter,
     * transaction id or MAC IVs; iv becomes null, so transceive must not reach its IV derivation
     * before iv is set again.
     */
    private void resetSession() {
        selectedAppId = 0;
        encodeFlag = 0;
        authType = AuthType.Native;
        iv = null;
        authenticated = false;
        commandSet = CommMode.Native;
        macEnabled = false;
        cmdCounter = 0;
        transactionId = null;
        macIvCmd = null;
        macIvResp = null;

    }

    public void setFrameSize(FrameSize size) {
        this.frameSize = size;
        maxFrameLength = FrameSize.getSize(size);
        // transceive passes this value to readChunk, so each outgoing chunk is sized from the
        // frame length minus four.
        responseTimeout = maxFrameLength - 4;
    }

    @Override
    public void setKeyNumber(int number) {
        // Clearing the flag first means later commands go back to the base class MAC and IV
        // handling.
        macEnabled = false;
        super.setKeyNumber(number);
    }

    @Override
    public void authenticate(int keyNumber, AuthType type, KeyType keyType, CryptoKey key) {
        // On application 0 the key number is passed through untouched, whatever encodeFlag holds.
        if (selectedAppId == 0) {
            super.authenticate(keyNumber, type, keyType, key);
            return;
        }
        // set the high bit of the key number
        if (encodeFlag == 1) {
            // For example, key 3 is sent as 0x83.
            keyNumber = (byte) (keyNumber | 0x80);
        }
        super.authenticate(keyNumber, type, keyType, key);
    }

    @Override
    public void writeFile(int fileNo, int offset, byte[] data, CommSetting mode) {
        // set the high bit of the file number
        if (this.selectedAppId != 0) {
            // Same rule as for keys: file 2 becomes 0x82 only with an application selected and
            // encodeFlag 1.
            if (encodeFlag == 1) {
                fileNo = (byte) (fileNo | 0x80);
            }
        }
        super.writeFile(fileNo, offset, data, mode);
    }

    @Override
    public byte[] readFile(int fileNo, int offset, int length, CommSetting setting, int lengthOnLun) {
        if (this.selectedAppId == 0) {
            return super.readFile(fileNo, offset, length, setting, lengthOnLun);
        }
        if (encodeFlag == 1) {
            fileNo = (byte) (fileNo | 0x80);
        }
        return super.readFile(fileNo, offset, length, setting, lengthOnLun);
    }

    /**
     * Picks the MAC routine by authType: computeCmac for Native, the ECB cipher for AES, and the
     * CBC-MAC cipher for ISO.
     */
    private byte[] processCipher(byte[] src) {
        byte[] result = null;
        switch (authType) {
            case Native:
                result = computeCmac(src);
                break;

            case AES:
                if (this.macEnabled) {
                    // The shared iv field is reset to sixteen zero bytes, while this MAC call
                    // itself is given null and the separate macSessionKey.
                    iv = new byte[16];
                    Arrays.fill(iv, (byte) 0);
                    result = ecbCipher.macVerify(macSessionKey, src, null);
                } else {
                    result = ecbCipher.macVerify(sessionKey, src, iv);
                }
                break;

            case ISO:
                result = cbcMacCipher.macVerify(sessionKey, src, iv);
                break;
        }
        return result;
    }


    @Override
    final byte[] aesCrypt(byte[] data, int direction) {
        // Before delegation, encryption takes the command IV and any other direction takes the
        // response IV, both derived at the end of the previous transceive.
        if (macEnabled) {
            if(direction != CryptoDirection.ENCRYPT) {
                iv = macIvResp;
            }else iv = macIvCmd;
        }
        return super.aesCrypt(data, direction);
    }

    /**
     * Outside the counter scheme an AES MAC is cut to its first 8 bytes and other MACs are
     * returned whole.
     */
    private byte[] computeMac8(byte[] data) {
        if (!macEnabled) {
            byte[] mac = processCipher(data);
            if (authType == AuthType.AES)
                mac = Arrays.copyOfRange(mac, 0, 8);
            return mac;
        }
        byte[] tmp = processCipher(data);
        // keep only the odd-indexed bytes
        for (int i = 1, k = 0; i < 16; i += 2, k++) {
            tmp[k] = tmp[i];
        }
        return Arrays.copyOfRange(tmp, 0, 8);
    }

    @Override
    final void encryptData(CommandBuffer cmd) {
        // ISO-wrapped commands whose first prefix byte is not 0x90 are logged and sent without
        // encryption.
        if (cmd.mode == CommMode.ISO && (cmd.prefix[0] & 0xFF) != 0x90) {
            reader.getTagSession().log(CardLogger.LogLevel.DEBUG, "", "Encryption not in ISO command set supported");
            return;
        }
        switch (authType) {
            case AES:
                if (macEnabled) {
                    // Padding uses METHOD2; the last argument is 1 when the data already fills
                    // whole cipher blocks and 0 otherwise, and it is also 0 when data is null.
                    if (cmd.data != null && cmd.data.length % ecbCipher.getBlockSize() == 0) {
                        cmd.data = ecbCipher.processBlocks(cmd.data, CipherAlgorithm.METHOD2, 1);
                    } else {
                        cmd.data = ecbCipher.processBlocks(cmd.data, CipherAlgorithm.METHOD2, 0);
                    }
                    // With nothing to encrypt the command still gets a MAC trailer.
                    if (cmd.data == null) {
                        cmd.trailer = computeMac(cmd);
                        return;
                    }
                    cmd.data = encryptForSend(cmd.data);
                    // The MAC is computed after encryption, so it covers the ciphertext held in
                    // cmd.data.
                    cmd.trailer = computeMac(cmd);
                    return;
                }
                break;
            default:
                break;
        }
        super.encryptData(cmd);
    }

    @Override
    final byte[] computeMac(CommandBuffer cmd) {
        byte[] result = null;
        byte[] dataSaved = cmd.data;
        switch (authType) {
            case AES:
                if (!macEnabled)
                    return super.computeMac(cmd);
                // Each MAC input starts with the command byte, the counter and the transaction id;
                // what follows depends on the mode and prefix length.
                if (cmd.mode == CommMode.Native) {
                    byte[] dataToMac = null;
                    // check if the command has any variable length input data
                    if (cmd.prefix.length == 1 && cmd.data == null)
                        dataToMac = byteHelper.buildCommandVarargs(cmd.getCommandByte(), byteHelper.intToBytes(cmdCounter, 2), transactionId);
                    else
                        dataToMac = byteHelper.buildCommandVarargs(cmd.getCommandByte(), byteHelper.intToBytes(cmdCounter, 2), transactionId, Arrays.copyOfRange(cmd.prefix, 1, cmd.prefix.length), cmd.data);
                    reader.getTagSession().log(CardLogger.LogLevel.DEBUG, "", "Mac Input Data.." + dataToMac.length + " " + byteHelper.toHex(dataToMac));
                    result = computeMac8(dataToMac);
                } else if (cmd.prefix.length > 5 && cmd.mode == CommMode.ISO) {
                    result = computeMac8(byteHelper.buildCommandVarargs(cmd.getCommandByte(), byteHelper.intToBytes(cmdCounter, 2), transactionId, Arrays.copyOfRange(cmd.prefix, 5, cmd.prefix.length), cmd.data));
                } else if (cmd.prefix.length <= 5) {
                    if (cmd.mode == CommMode.ISO)
                        result = computeMac8(byteHelper.buildCommandVarargs(cmd.getCommandByte(), byteHelper.intToBytes(cmdCounter, 2), transactionId, cmd.data));
                }
                cmd.data = dataSaved;
                return result;
        }
        return super.computeMac(cmd);
    }

    @Override
    final void transceive(CommandBuffer cmd, FrameProcessor response) {
        // A chained MACed command gets no trailer at this point.
        switch (cmd.commSetting) {
            case Enciphered:
                encryptData(cmd);
                break;
            case MACed:
                if (!cmd.chained)
                    cmd.trailer = computeMac(cmd);
                break;

            case Plain:
                // For Plain commands, 0x5A, 0xF2 and 0xFD never go through computeMac here, and
                // neither does any command in the counter scheme.
                switch (cmd.command) {
                    case (byte) 0x5A:
                    case (byte) 0xF2:
                    case (byte) 0xFD:
                        break;
                    default:
                        if (authenticated && authType != AuthType.Native)
                            if (!macEnabled)
                                computeMac(cmd);
                }
                break;
        }
        byte[] datablock;
        // Each chunk from readChunk is sent, and its reply goes to the FrameProcessor, until
        // cmd.hasMore turns false.
        while (cmd.hasMore) {
            datablock = cmd.readChunk(responseTimeout);
            reader.getTagSession().log(CardLogger.LogLevel.DEBUG, "", "cmd transmitting..." + byteHelper.toHexSpaced(datablock));
            datablock = reader.getTransceiver().transceive(datablock);
            reader.getTagSession().log(CardLogger.LogLevel.DEBUG, "", "rsp receiving..." + byteHelper.toHexSpaced(datablock));
            response.processResponse(datablock);
        }

        // If more frames are pending but no data has arrived, the method returns before fetching
        // frames, advancing the counter or checking anything.
        if (response.hasMoreFrames) {
            if (response.responseData == null) return;
            if (response.responseData.length == 0) return;
        }
        while (response.hasMoreFrames) {
            datablock = response.buildRequest();
            reader.getTagSession().log(CardLogger.LogLevel.DEBUG, "", "requesting additional response..." + byteHelper.toHexSpaced(datablock));
            datablock = reader.getTransceiver().transceive(datablock);
            reader.getTagSession().log(CardLogger.LogLevel.DEBUG, "", "additional resp receiving..." + byteHelper.toHexSpaced(datablock));
            response.processResponse(datablock);
        }
        //Update the CmdCounter
        if (macEnabled) {
            reader.getTagSession().log(CardLogger.LogLevel.DEBUG, "", "Before Incrementing the Command Counter.." + cmdCounter);
            cmdCounter++;

            reader.getTagSession().log(CardLogger.LogLevel.DEBUG, "", "After Incrementing the Command Counter.." + cmdCounter);
            // A5 5A (command) or 5A A5 (response), the transaction id, the counter, eight zeros
            byte[] dataToEncrypt = byteHelper.concatAll(new byte[][]{{(byte) 0xA5, 0x5A}, transactionId, byteHelper.intToBytes(cmdCounter, 2), new byte[8]});
            Arrays.fill(iv, (byte) 0);
            // super.aesCrypt is called directly, so the override does not swap iv for the previous
            // macIvCmd or macIvResp; with a four-byte transaction id each input is 16 bytes, one
            // AES block.
            macIvCmd = super.aesCrypt(dataToEncrypt, CryptoDirection.ENCRYPT);

            dataToEncrypt = byteHelper.concatAll(new byte[][]{{0x5A, (byte) 0xA5}, transactionId, byteHelper.intToBytes(cmdCounter, 2), new byte[8]});
            Arrays.fill(iv, (byte) 0);
            macIvResp = super.aesCrypt(dataToEncrypt, CryptoDirection.ENCRYPT);
        }
        // Empty response data skips every MAC and checksum check.
        if (response.responseData == null) return;
        if (response.responseData.length == 0) return;

        switch (response.commSetting) {
            case Plain:
                if (cmd.command != 0x5A && cmd.command != (byte) 0xF2 && cmd.command != (byte) 0xFD
                        && authType != AuthType.Native) {
                    if (!authenticated) break;
                    if (!verifyMac(response))
                        throw new SecurityException("Invalid MAC");
                }
                break;

            case MACed:
                // the MAC may be missing on some responses in the ISO command set
                if (response.responseData.length != response.pendingLength - 8) {
                    if (response.responseData.length != response.pendingLength - 4 && commandSet == CommMode.ISO
                            && (response.statusWord1 & 0xFF) != 0x91)
                        return;
                }
                if (!verifyMac(response))
                    throw new SecurityException("Invalid MAC");
                break;

            case Enciphered:
                if (macEnabled) {
                    // In the counter scheme the MAC is checked on the ciphertext before
                    // decryption.
                    if (!verifyMac(response))
                        throw new SecurityException("Invalid MAC");
                    response.responseData = decryptResponse(response.responseData);
                    int dataLength = response.responseData.length;
                    // strip the padding
                    if (dataLength != 0) {
                        // At least one byte is dropped, then more while the byte before the new
                        // end is zero: D1 D2 80 00 00 leaves D1 D2 80, and a pendingLength of 2
                        // then trims it to D1 D2.
                        do {
                            dataLength--;
                        } while (response.responseData[dataLength - 1] == 0x00);
                    }
                    response.responseData = Arrays.copyOfRange(response.responseData, 0, dataLength);
                    if (response.pendingLength != -1) {
                        // removing the unwanted data from the response
                        response.responseData = Arrays.copyOfRange(response.responseData, 0, response.pendingLength);
                    }
                    return;
                }
                response.responseData = decryptResponse(response.responseData);
                // with a known length the stripping stops after the data and its CRC32
                int limit = response.pendingLength == -1 ? 2 : response.pendingLength + 4;
                int filesLength = response.responseData.length;

                // Trailing zeros are dropped but never below limit: with pendingLength 8 the limit
                // is 12, so 16 bytes ending in four zeros keep 12.
                while (filesLength > limit && response.responseData[filesLength - 1] == 0x00) {
                    filesLength--;
                }
                response.responseData = Arrays.copyOfRange(response.responseData, 0, filesLength);

                if (authType != AuthType.Native) {
                    final boolean tmac = NfcContext.getFactory().verifyResponse(NfcContext.getFactory().concatAll(
                            //data, status byte and the trailing CRC32
                            Arrays.copyOfRange(response.responseData, 0, response.responseData.length - 4),
                            new byte[]{response.statusWord2},
                            Arrays.copyOfRange(response.responseData, response.responseData.length - 4, response.responseData.length)
                    ));
                    if (tmac) {
                        // On a valid CRC the four checksum bytes are removed from the returned
                        // data.
                        response.responseData = Arrays.copyOfRange(response.responseData, 0, filesLength - 4);
                        break;
                    }
                    throw new SecurityException("Invalid Checksum");
                } else {
                    // Native sessions check the whole buffer and then drop a two-byte checksum;
                    // both paths throw SecurityException on a mismatch.
                    boolean tmac = byteHelper.verifyResponse(response.responseData);
                    if (tmac) {
                        response.responseData = Arrays.copyOfRange(response.responseData, 0, filesLength - 2);
                        break;
                    }
                    throw new SecurityException("Invalid Checksum");
                }
            default:
        }
    }

    @Override
    final boolean verifyMac(FrameProcessor response) {
        if (response == null) return false;
        byte[] mac_r = null;
        switch (authType) {
            case AES:
                // For AES, a response shorter than 8 bytes fails whether or not macEnabled is set.
                if (response.responseData == null || response.responseData.length < 8) return false;
                if (macEnabled) {
                    mac_r = Arrays.copyOfRange(response.responseData, response.responseData.length - 8, response.responseData.length);
                    // The response MAC covers the status byte, the counter already incremented by
                    // transceive, the transaction id and the data before the last 8 bytes; on a
                    // match those 8 bytes are removed.
                    byte[] dataToMac = byteHelper.buildCommandVarargs(response.statusWord2, byteHelper.intToBytes(cmdCounter, 2), transactionId, Arrays.copyOfRange(response.responseData, 0, response.responseData.length - 8));
                    byte[] generatedMac = computeMac8(dataToMac);
                    if (!Arrays.equals(generatedMac, mac_r))
                        return false;
                    response.responseData = Arrays.copyOfRange(response.responseData, 0, response.responseData.length - generatedMac.length);
                    return true;
                }
        }
        return super.verifyMac(response);
    }

    @Override
    final void updateSecurityState(byte command) {
        // The state climbs ONE, TWO, THREE by one step per call and then stays at THREE.
        switch (securityState) {
            case SecurityState.ONE:
                securityState = SecurityState.TWO;
                break;
            case SecurityState.TWO:
                securityState = SecurityState.THREE;
                break;
            default:
                break;
        }
        // Authentication survives only command 0x02, or command 0x00 once the state has reached
        // THREE; every other command clears macEnabled and authenticated and falls back to Native.
        if (command != 0x02) {
            if (command != 0x00 || securityState != SecurityState.THREE) {
                if (command == 0x00) {
                    macEnabled = false;
                    authType = AuthType.Native;
                    authenticated = false;
                } else {
                    macEnabled = false;
                    authType = AuthType.Native;
                    authenticated = false;
                }
            }
        }
    }

    @Override
    final void authenticateAes(int keyNumber, KeyType cset, CryptoKey key, AuthType type) {
        boolean isSpRefresh = false;
        // Only on application 0 do key numbers 1–4 mark the session for a full reset.
        if (selectedAppId == 0) {
            isSpRefresh = keyNumber == 0x01 || keyNumber == 0x02 || keyNumber == 0x03 || keyNumber == 0x04;
        }
        // set the high bit of the key number
        if (this.selectedAppId != 0) {
            if (encodeFlag == 1) {
                keyNumber = (byte) (0x80 | keyNumber);
            }
        }

        // The reset runs only after the base authentication returns; if that call throws, the
        // session state is left as it was.
        super.authenticateAes(keyNumber, cset, key, type);

        if (isSpRefresh) {
            resetSession();
        }
    }

    @Override
    final void authenticateIso(int keyNumber, KeyType cset, CryptoKey key, AuthType type) {
        super.authenticateIso(keyNumber, cset, key, type);
    }

    @Override
    public byte[] wrapCommand(boolean enciphered, byte cmd, boolean moreChunks, byte[] good) {
        // The security state advances only when wrapping produced a result, and it is keyed on the
        // raw command byte.
        byte[] result = super.wrapCommand(enciphered, cmd, moreChunks, good);
        if (result != null) {
            updateSecurityState(cmd);
        }
        return result;
    }


    @Override
    public void disconnect() {
        if (cardType == app.desfire.CardType.DESFireEV2) {
            AnalyticsTracker.getInstance().logEvent("Tag Operation!@#$%^&*!@#$%^&*Commit Transaction!@#$%^&*!@#$%^&*DESFire EV2");
        }
        CommSetting mode = CommSetting.Plain;
        try {
            // Command 0xC7 is MACed only in the counter scheme, and its response is always read as
            // Plain.
            mode = macEnabled ?
                    CommSetting.MACed : CommSetting.Plain;
            CommandBuffer cmd = new CommandBuffer((byte) 0xC7, mode, getCommandSet());
            FrameProcessor response = new FrameProcessor(CommSetting.Plain, getCommandSet());
            transceive(cmd, response);
            response.complete();
            reader.getTagSession().log(CardLogger.LogLevel.DEBUG, "", "commitTransaction RESULT: SUCCESS");
            return;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new CardException("Incomplete response");
        }
    }

    @Override
    public byte[] getVersion() {
        CommSetting mode = CommSetting.Plain;
        // The same setting is passed for both arguments: MACed in the counter scheme, otherwise
        // Plain.
        if (macEnabled == true) {
            mode = CommSetting.MACed;
        } else {
            mode = CommSetting.Plain;
        }
        return super.sendGetVersion(mode, mode);
    }
}
