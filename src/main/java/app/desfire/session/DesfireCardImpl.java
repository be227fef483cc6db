/*
 * Drives a contactless card session over the reader's transceiver: select an application,
 * authenticate with the Native, ISO or AES scheme, then read, write, commit or query the version.
 * Every command passes through transceive, which secures the outgoing CommandBuffer by its
 * CommSetting, sends all chunks and follow-up frames, then verifies a MAC or decrypts and strips
 * padding and CRC from the FrameProcessor's reply. Session state is shared across calls in
 * authType, authenticated, sessionKey and the chaining vector iv. authenticateByType sets that
 * state, and selection clears it, so secured commands need a select followed by a handshake.
 * Status bytes are checked by static helpers against two static message tables.
 */
package app.desfire.session;

import app.desfire.CardInfo;
import app.desfire.CardType;
import app.desfire.KeyType;
import app.desfire.MemorySize;
import app.desfire.NfcContext;
import c.f.a.analytics.AnalyticsTracker;
import api.CardCodec;
import api.CardLogger.LogLevel;
import api.CipherEngine;
import api.CipherEngine.CipherAlgorithm;
import api.Connection;
import api.CryptoFactory;
import api.CryptoKey;
import exceptions.ApduException;
import exceptions.CardException;
import exceptions.CommandException;
import exceptions.ResponseException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class DesfireCardImpl implements DesfireCard {
   /**
    * Holds the caller's key from the first handshake step and is replaced by the derived session
    * key once the handshake succeeds; every MAC and cipher helper reads it.
    */
   CryptoKey sessionKey = null;
   FrameSize frameSize;
   /**
    * Set to 1 after selecting application 0 and to 2 after any other, and moved up by
    * updateSecurityState; the values match SecurityState's.
    */
   int securityState;
   int maxFrameLength;

   /**
    * copyValues hands out a clone, so callers cannot change VALUES.
    */
   static final class SecurityState {
      public static final int ONE = 1;
      public static final int TWO = 2;
      public static final int THREE = 3;
      private static final int[] VALUES;

      public static int[] copyValues() {
         return (int[])VALUES.clone();
      }

      static {
         VALUES = new int[]{1, 2, 3};
      }

      protected SecurityState() {
      }
   }

   /**
    * The values match the cryptMode numbers passed to manualCbcCrypt, macChainCrypt and aesCrypt,
    * where 1 picks the sending direction and any other value the receiving one.
    */
   static final class CryptoDirection {
      public static final int ENCRYPT = 1;
      public static final int DECRYPT = 2;

      protected CryptoDirection() {
      }
   }

   /**
    * Filled by getUid on its first non-null result and kept for the life of this object.
    */
   private CardInfo cachedCardInfo = null;
   /**
    * Passed to readPlainChunk for every outgoing chunk.
    */
   int responseTimeout;
   CardType cardType;
   int selectedAppId;
   boolean masterAppSelected;
   DesfireCard.AuthType authType;
   /**
    * Chaining vector shared by all secured exchanges. sendCommand sets it to 8 zero bytes for the
    * DES-based schemes or 16 for AES, and each handshake zeroes it again at the end. After that,
    * every MAC or CBC operation replaces it with its last block.
    */
   byte[] iv;
   boolean authenticated;
   /**
    * Native sends bare command bytes. ISO wraps them in an APDU of class byte 0x90 (-112), two
    * zero parameter bytes, a length, the data and a trailing zero.
    */
   CommMode commandSet;
   NfcContext reader;
   /**
    * The first pair comes from createCipher and serves the AES scheme; the Mac pair comes from
    * createDecipher and serves the Native and ISO schemes.
    */
   CipherEngine ecbCipher;
   CipherEngine cbcCipher;
   CipherEngine ecbMacCipher;
   CipherEngine cbcMacCipher;
   CardCodec byteHelper;
   CryptoFactory randomSource;
   /**
    * Keyed by the native status byte as a signed Java byte, so 0xAE is stored under -82.
    */
   private static Map<Byte, String> statusMessages = new HashMap<>();
   /**
    * Keyed by the two ISO status bytes; lookupIsoStatus scans the keys instead of calling get.
    */
   private static Map<DesfireCardImpl.StatusKey, String> isoStatusMessages;

   /**
    * The cipher engines are built once here and reused for every session on this card. The object
    * starts with no application selected (-1), the Native scheme and command set, and no chaining
    * vector.
    */
   DesfireCardImpl(NfcContext reader) {
      this.frameSize = FrameSize.PICC_FRAME_SIZE_64;
      this.securityState = 1;
      this.maxFrameLength = 64;
      this.responseTimeout = 60;
      MemorySize memorySize = MemorySize.Unknown;
      this.cardType = CardType.UnknownCard;
      this.selectedAppId = -1;
      this.masterAppSelected = false;
      this.authType = DesfireCard.AuthType.Native;
      this.iv = null;
      this.authenticated = false;
      this.commandSet = CommMode.Native;
      this.reader = reader;
      this.ecbCipher = reader.getReader().createCipher(CryptoFactory.CipherMode.ECB);
      this.cbcCipher = reader.getReader().createCipher(CryptoFactory.CipherMode.CBC);
      this.ecbMacCipher = reader.getReader().createDecipher(CryptoFactory.CipherMode.ECB);
      this.cbcMacCipher = reader.getReader().createDecipher(CryptoFactory.CipherMode.CBC);
      this.byteHelper = NfcContext.getFactory();
      this.cardType = CardType.DESFireEV1;
      this.randomSource = reader.getReader();
   }

   /**
    * SW1 is compared unsigned. 0x91 (145) hands SW2 to checkNativeResponse. 0x90 (144) throws only
    * when SW2 is a listed native error, so 90 00 passes. Any other SW1 is looked up in the ISO
    * table: 6A 82 throws ResponseException with its text, while an unlisted pair passes silently.
    */
   static void checkResponse(FrameProcessor frame) {
      if (frame == null) {
         throw new CardException("No response bytes received");
      } else if ((frame.statusWord1 & 255) != 145) {
         if ((frame.statusWord1 & 255) == 144) {
            if (statusMessages.containsKey(frame.statusWord2) && frame.statusWord2 != 12 && frame.statusWord2 != 0 && frame.statusWord2 != -81 && frame.statusWord2 != -112) {
               throw new ResponseException(statusMessages.get(frame.statusWord2) + "" + frame.statusWord2);
            }
         } else if ((frame.statusWord1 & 255) != 144) {
            String e = lookupIsoStatus(new byte[]{frame.statusWord1, frame.statusWord2});
            if (!e.isEmpty()) {
               throw new ResponseException(e);
            }
         }
      } else {
         checkNativeResponse(new byte[]{frame.statusWord2});
      }

   }

   /**
    * Only the last two bytes are compared, so a whole response can be passed in. No match returns
    * an empty string, which callers treat as an unknown status.
    */
   private static String lookupIsoStatus(byte[] status) {
      Iterator keyIterator = isoStatusMessages.keySet().iterator();

      DesfireCardImpl.StatusKey isoKey;
      do {
         if (!keyIterator.hasNext()) {
            return "";
         }

         isoKey = (DesfireCardImpl.StatusKey)keyIterator.next();
      } while(isoKey.firstByte() != status[status.length - 2] || isoKey.secondByte() != status[status.length - 1]);

      return isoStatusMessages.get(isoKey);
   }

   /**
    * A one-byte reply is first checked as a native status, and any reply shorter than two bytes
    * then fails, so even [00] ends in CardException. SW1 0x91 checks the last byte as a native
    * status, and 0x90 passes whatever SW2 is. Every other SW1 throws: ResponseException with the
    * table text followed by both bytes in signed decimal, so 6A 82 gives the text plus 106-126. A
    * pair missing from the table gives CardException "Unknown Response".
    */
   static void checkIsoResponse(byte[] data) {
      if (data == null) {
         throw new CardException("No response bytes received");
      } else {
         if (data.length != 0 && data.length < 2) {
            checkNativeResponse(data);
         }

         if (data.length < 2) {
            throw new CardException("Response Length is less than 2");
         } else if ((data[data.length - 2] & 255) == 145) {
            checkNativeResponse(Arrays.copyOfRange(data, data.length - 1, data.length));
         } else if ((data[data.length - 2] & 255) != 144) {
            String e = lookupIsoStatus(data);
            if (e != "") {
               throw new ResponseException(e + "" + data[data.length - 2] + "" + data[data.length - 1]);
            } else {
               throw new CardException("Unknown Response");
            }
         }

      }
   }

   /**
    * Only data[0] decides: 0, 12, -81 (which the table names Additional Frame) and -112 pass. A
    * listed code throws CardException with its text. Otherwise a reply of two or more bytes is
    * tried against the ISO table, and anything left is "Unknown error code". An empty array throws
    * ArrayIndexOutOfBoundsException, which the calling methods here turn into CardException.
    */
   static void checkNativeResponse(byte[] data) {
      if (data == null) {
         throw new CardException("No response bytes received");
      } else if (data[0] != 12 && data[0] != 0 && data[0] != -81 && data[0] != -112) {
         if (statusMessages.containsKey(data[0])) {
            throw new CardException(statusMessages.get(data[0]));
         } else {
            String e = data.length > 1 ? lookupIsoStatus(new byte[]{data[0], data[1]}) : "";
            if (!e.isEmpty()) {
               throw new ResponseException(e);
            } else {
               throw new CardException("Unknown error code.");
            }
         }
      }
   }

   byte asByte(byte command) {
      return command;
   }

   /**
    * Always Plain, so readFile sends its request unsecured while its FrameProcessor keeps the
    * requested setting for the reply.
    */
   CommSetting effectiveCommType(CommSetting requested) {
      return CommSetting.Plain;
   }

   /**
    * Selects an application, as its log text says. appID is sent as three little-endian bytes with
    * command 90, so 0x010203 goes as 03 02 01. Values above 0xFFFFFF are refused, but negative
    * ones are not checked. authType is reset to Native before sending, so transceive's Plain
    * branch computes no MAC for the select.
    */
   @Override
   public void setKeyNumber(int appID) {
      try {
         if(appID > 16777215) {
            throw new ApduException("Application ID [appID]has to be a 3 byte value");
         } else {
            this.iv = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
            this.authType = DesfireCard.AuthType.Native;
            this.reader.getTagSession().log(LogLevel.DEBUG, "", "selectApplication parameters: " + String.valueOf(appID));
            CommandBuffer cmd = new CommandBuffer((byte)90, this.byteHelper.intToBytes(appID, 3), CommSetting.Plain, this.getCommandSet());
            FrameProcessor frame = new FrameProcessor(CommSetting.Plain, this.getCommandSet());
            this.transceive(cmd, frame);
            // The ISO command set checks only the two status bytes the frame kept; the Native set
            // goes through checkResponse.
            if(this.getCommandSet() == CommMode.ISO) {
               checkIsoResponse(new byte[]{frame.statusWord1, frame.statusWord2});
            } else {
               checkResponse(frame);
            }

            // Application 0 sets masterAppSelected and state 1. Any other application sets state 2
            // but leaves masterAppSelected as it was. Authentication is always cleared, so a new
            // handshake must follow before any secured command.
            this.selectedAppId = appID;
            if(this.selectedAppId == 0) {
               this.masterAppSelected = true;
               this.securityState = 1;
            } else {
               this.securityState = 2;
            }

            this.authenticated = false;
            this.reader.getTagSession().log(LogLevel.DEBUG, "", "selectApplication RESULT: " + true);
         }
      } catch (ArrayIndexOutOfBoundsException e) {
         throw new CardException("Incomplete response");
      }
   }

   /**
    * fileNo is checked on its low seven bits only, so 0x81 passes and is sent as 0x81. Offset and
    * data length go as three little-endian bytes each. Only the data part is secured according to
    * commSetting, and the reply is always handled as Plain.
    */
   @Override
   public void writeFile(int fileNo, int offset, byte[] data, CommSetting commSetting) {
      try {
         if(data == null) {
            throw new ApduException("data cannot not be null");
         } else if(data.length == 0) {
            throw new ApduException("No data to be write, data length is zero");
         } else if((fileNo & 127) <= 31 && (fileNo & 127) >= 0) {
            if(offset < 0) {
               throw new ApduException("offset should be equal or greater than 0");
            } else {
               this.reader.getTagSession().log(LogLevel.DEBUG, "", "writeData parameters:  fileNo: " + fileNo + " offset: " + offset + " data: " + this.byteHelper.toHexSpaced(data) + " CommunicationType: " + commSetting.name());
               CommandBuffer cmd = new CommandBuffer(this.asByte((byte)61), NfcContext.getFactory().concatAll(new byte[][]{{(byte)fileNo}, this.byteHelper.intToBytes(offset, 3), this.byteHelper.intToBytes(data.length, 3)}), data, commSetting, this.getCommandSet());
               FrameProcessor frame = new FrameProcessor(CommSetting.Plain, this.getCommandSet());
               this.transceive(cmd, frame);
               frame.complete();
               this.reader.getTagSession().log(LogLevel.DEBUG, "", "writeData RESULT: SUCCESS");
            }
         } else {
            throw new ApduException("File number [fileNo] has to be between 0 and 31(both inclusive)");
         }
      } catch (ArrayIndexOutOfBoundsException e) {
         throw new CardException("Incomplete response");
      }
   }

   /**
    * Native-scheme handshake: step one obtains the card's challenge, which sendCommand has already
    * run through manualCbcCrypt with the caller's key. Step two sends RndA followed by that
    * challenge rotated left by one byte. Step three checks the card's answer against RndA rotated.
    * RndA is 8 random bytes.
    */
   final void authenticateNative(int keyNo, KeyType keyType, CryptoKey keyInfo, DesfireCard.AuthType authType) {
      byte[] rndA = null;
      byte[] encRndB = null;
      byte[] rndBRotl = null;
      byte[] encData = null;
      byte[] rndARot = null;
      byte[] rndAint = null;
      byte[] sessionKeyBytes = null;
      this.reader.getTagSession().log(LogLevel.DEBUG, "", "authenticateNative parameters: keyNo: " + String.valueOf(keyNo));
      rndA = this.randomSource.randomBytes(8);
      switch(this.getCommandSet()) {
      case Native:
         this.reader.getTagSession().log(LogLevel.DEBUG, "", "authenticateNative - Step 1");
         encRndB = this.sendCommand(this.byteHelper.buildCommandWithData((byte)10, new byte[]{(byte)keyNo}), authType, keyType, keyInfo);
         break;
      case ISO:
         this.reader.getTagSession().log(LogLevel.DEBUG, "", "authenticateNative - Step 1");
         // The ISO form wraps the same command byte 10 in a 0x90 APDU: 90 0A 00 00 01 keyNo 00.
         encRndB = this.sendCommand(this.byteHelper.concatAll(new byte[][]{{(byte)-112, (byte)10, 0, 0, 1, (byte)keyNo, 0}}), authType, keyType, keyInfo);
      }

      // Rotating moves the first byte to the end, so b0 b1 ... b7 becomes b1 ... b7 b0.
      rndBRotl = this.byteHelper.rotateLeft(encRndB);
      encData = this.byteHelper.concat(rndA, rndBRotl);
      this.reader.getTagSession().log(LogLevel.DEBUG, "", this.byteHelper.toHex(encRndB));
      // manualCbcCrypt ignores iv, so the 16-byte buffer is chained only within this call.
      encData = this.manualCbcCrypt(encData, 1);
      this.reader.getTagSession().log(LogLevel.DEBUG, "", this.byteHelper.toHex(encData));
      byte[] command;
      byte[] cmdResponse;
      byte[] rndARaw;
      switch(this.getCommandSet()) {
      case Native:
         this.reader.getTagSession().log(LogLevel.DEBUG, "", "authenticateNative - Step 2");
         command = this.byteHelper.buildCommandWithData((byte)-81, encData);
         this.reader.getTagSession().log(LogLevel.DEBUG, "", "cmd transmitting..." + this.byteHelper.toHexSpaced(command));
         cmdResponse = this.reader.getTransceiver().transceive(command);
         this.reader.getTagSession().log(LogLevel.DEBUG, "", "rsp receiving..." + this.byteHelper.toHexSpaced(cmdResponse));
         checkNativeResponse(cmdResponse);
         // Native replies carry the status in the first byte and ISO replies in the last two, so
         // each branch strips its own.
         rndARaw = Arrays.copyOfRange(cmdResponse, 1, cmdResponse.length);
         break;
      case ISO:
         command = this.byteHelper.concatAll(new byte[][]{{(byte)-112, (byte)-81, 0, 0, (byte)encData.length}, encData, {0}});
         this.reader.getTagSession().log(LogLevel.DEBUG, "", "cmd transmitting..." + this.byteHelper.toHexSpaced(command));
         cmdResponse = this.reader.getTransceiver().transceive(command);
         this.reader.getTagSession().log(LogLevel.DEBUG, "", "rsp receiving..." + this.byteHelper.toHexSpaced(cmdResponse));
         checkIsoResponse(cmdResponse);
         rndARaw = Arrays.copyOfRange(cmdResponse, 0, cmdResponse.length - 2);
         break;
      default:
         throw new ApduException("Invalid command set");
      }

      // The card's answer goes through the same mode-1 chaining and must equal RndA rotated left.
      // Otherwise CommandException is thrown, authenticated stays false and sessionKey is left
      // holding the caller's key.
      encData = this.manualCbcCrypt(rndARaw, 1);
      rndARot = this.byteHelper.rotateLeft(rndA);
      if(!Arrays.equals(rndARot, encData)) {
         throw new CommandException("authenticateNative - Step 3");
      } else {
         sessionKeyBytes = new byte[24];
         // For THREEDES the session key is RndA[0..3] and encRndB[0..3] written twice, then the
         // first 8 bytes once more, so all three 8-byte parts are equal. Other key types use
         // RndA[0..3], encRndB[0..3], RndA[4..7] and encRndB[4..7], and repeat the first 8 bytes
         // at offset 16.
         if(keyType == KeyType.THREEDES) {
            System.arraycopy(rndA, 0, sessionKeyBytes, 0, 4);
            System.arraycopy(encRndB, 0, sessionKeyBytes, 4, 4);
            System.arraycopy(rndA, 0, sessionKeyBytes, 8, 4);
            System.arraycopy(encRndB, 0, sessionKeyBytes, 12, 4);
            rndAint = Arrays.copyOfRange(sessionKeyBytes, 0, 8);
            System.arraycopy(rndAint, 0, sessionKeyBytes, 16, 8);
         } else {
            System.arraycopy(rndA, 0, sessionKeyBytes, 0, 4);
            System.arraycopy(encRndB, 0, sessionKeyBytes, 4, 4);
            System.arraycopy(rndA, 4, sessionKeyBytes, 8, 4);
            System.arraycopy(encRndB, 4, sessionKeyBytes, 12, 4);
            rndAint = Arrays.copyOfRange(sessionKeyBytes, 0, 8);
            System.arraycopy(rndAint, 0, sessionKeyBytes, 16, 8);
         }

         // sendCommand has already set iv, so it is not null here; zeroing it starts the session's
         // chaining afresh.
         Arrays.fill(this.iv, (byte)0);
         this.sessionKey = this.ecbMacCipher.createKey(sessionKeyBytes);
         this.reader.getTagSession().log(LogLevel.DEBUG, "", "authenticateNative RESULT:" + true);
         this.authenticated = true;
      }
   }

   /**
    * Logs an analytics event for EV1 and EV2 cards, then runs the handshake through
    * authenticateByType.
    */
   @Override
   public void authenticate(int keyNo, DesfireCard.AuthType authType, KeyType keyType, CryptoKey keyInfo) {
      if(this.cardType == CardType.DESFireEV1) {
         AnalyticsTracker.getInstance().logEvent("Tag Operation!@#$%^&*!@#$%^&*Authenticate!@#$%^&*!@#$%^&*DESFire EV1");
      } else if(this.cardType == CardType.DESFireEV2) {
         AnalyticsTracker.getInstance().logEvent("Tag Operation!@#$%^&*!@#$%^&*Authenticate!@#$%^&*!@#$%^&*DESFire EV2");
      }

      this.authenticateByType(keyNo, authType, keyType, keyInfo);
   }

   /**
    * Changes only how later commands are framed. Session state is untouched, so a change made
    * after authenticating keeps the current key and iv.
    */
   @Override
   public void setCommMode(CommMode commandSet) {
      this.commandSet = commandSet;
   }

   /**
    * Runs only for the Native command set or for commands whose prefix starts with 0x90. An
    * ISO-set command with any other class byte is sent as it is, after a log line. Null or empty
    * data also leaves the command unchanged.
    */
   void encryptData(CommandBuffer cmd) {
      int crc = 0;
      if(cmd.mode != CommMode.ISO || cmd.prefix[0] == -112) {
         if(cmd.data == null) {
            this.reader.getTagSession().log(LogLevel.DEBUG, "", "No data to encrypt.");
            return;
         }

         if(cmd.data.length == 0) {
            this.reader.getTagSession().log(LogLevel.DEBUG, "", "No data to encrypt.");
            return;
         }

         switch(this.authType) {
         case Native:
            // Native scheme: the CRC16 of the data is appended low byte first, so 0x1234 goes as
            // 34 12, and ecbMacCipher prepares the blocks with METHOD2 or METHOD1 padding. The
            // break then leads to encryptForSend at the end of the method.
            crc = this.byteHelper.crc16(cmd.data);
            if(cmd.commMode == CipherAlgorithm.METHOD2) {
               this.reader.getTagSession().log(LogLevel.DEBUG, "", "encrypt - Padding Method 2 Employed.");
               cmd.data = this.byteHelper.concatAll(new byte[][]{cmd.data, {(byte)crc, (byte)(crc >> 8)}});
               // For command 92 the block step runs only when prefix[1] is 2, with 1 as the last
               // argument. Any other prefix leaves the data with its CRC but unprocessed before
               // encryptForSend.
               if(cmd.command == 92) {
                  if(cmd.prefix[1] == 2) {
                     cmd.data = this.ecbMacCipher.processBlocks(cmd.data, CipherAlgorithm.METHOD2, 1);
                  }
               } else {
                  cmd.data = this.ecbMacCipher.processBlocks(cmd.data, CipherAlgorithm.METHOD2, 0);
               }

               this.reader.getTagSession().log(LogLevel.DEBUG, "", "Data After - Padding Method 2 Employed." + this.byteHelper.toHexSpaced(cmd.data));
            } else {
               cmd.data = this.byteHelper.concatAll(new byte[][]{cmd.data, {(byte)crc, (byte)(crc >> 8)}});
               cmd.data = this.ecbMacCipher.processBlocks(cmd.data, CipherAlgorithm.METHOD1, 0);
            }

            this.reader.getTagSession().log(LogLevel.DEBUG, "", "Data After - Padding Method 2 Employed and CRC Added." + this.byteHelper.toHexSpaced(cmd.data));
            break;
         case ISO:
         case AES:
            crc = 0;
            // ISO and AES schemes take a CRC32 over the command as well as the data. In the Native
            // set that is prefix plus data. In the ISO set it is the command byte plus any prefix
            // bytes past the five-byte header, plus the data. The four CRC bytes go on low byte
            // first.
            if(cmd.mode == CommMode.Native) {
               crc = this.byteHelper.crc32(this.byteHelper.concatAll(new byte[][]{cmd.prefix, cmd.data}));
            } else if(cmd.prefix.length > 5 && cmd.mode == CommMode.ISO) {
               crc = this.byteHelper.crc32(this.byteHelper.buildCommandVarargs(cmd.getCommandByte(), new byte[][]{Arrays.copyOfRange(cmd.prefix, 5, cmd.prefix.length), cmd.data}));
            } else if(cmd.prefix.length <= 5 && cmd.mode == CommMode.ISO) {
               crc = this.byteHelper.crc32(this.byteHelper.buildCommandWithData(cmd.getCommandByte(), cmd.data));
            }

            cmd.data = this.byteHelper.concatAll(new byte[][]{cmd.data, {(byte)crc, (byte)(crc >> 8), (byte)(crc >> 16), (byte)(crc >>> 24)}});
            if(cmd.commMode == CipherAlgorithm.METHOD2) {
               this.reader.getTagSession().log(LogLevel.DEBUG, "", "encrypt - Padding Method 2 Employed.");
               // AES uses ecbCipher and ISO uses ecbMacCipher, with either padding method. The
               // result is then chained through encryptForSend, and the method returns.
               if(DesfireCard.AuthType.AES == this.authType) {
                  cmd.data = this.ecbCipher.processBlocks(cmd.data, CipherAlgorithm.METHOD2, 0);
               } else {
                  cmd.data = this.ecbMacCipher.processBlocks(cmd.data, CipherAlgorithm.METHOD2, 0);
               }
            } else if(AuthType.AES == this.authType) {
               cmd.data = this.ecbCipher.processBlocks(cmd.data, CipherAlgorithm.METHOD1, 0);
            } else {
               cmd.data = this.ecbMacCipher.processBlocks(cmd.data, CipherAlgorithm.METHOD1, 0);
            }

            cmd.data = this.encryptForSend(cmd.data);
            return;
         }

         cmd.data = this.encryptForSend(cmd.data);
      } else {
         this.reader.getTagSession().log(LogLevel.DEBUG, "", "Encryption not in ISO command set supported");
      }
   }

   /**
    * Works in three phases. It secures the outgoing command by its CommSetting, then sends every
    * chunk and fetches further frames until the FrameProcessor reports none. Finally it checks or
    * decrypts the collected reply according to the frame's own CommSetting.
    */
   void transceive(CommandBuffer cmd, FrameProcessor frame) {
      switch(cmd.commSetting) {
      case Plain:
         // The returned MAC is discarded, so the call only advances iv. That happens only after a
         // non-Native authentication.
         if(this.authType != DesfireCard.AuthType.Native && this.authenticated) {
            this.computeMac(cmd);
         }
         break;
      case MACed:
         // In the Native scheme computeMac returns null when there is no data, so the trailer
         // stays null.
         cmd.trailer = this.computeMac(cmd);
         break;
      case Enciphered:
         this.encryptData(cmd);
      }

      while(cmd.hasMore) {
         byte[] data = cmd.readPlainChunk(this.responseTimeout);
         this.reader.getTagSession().log(LogLevel.DEBUG, "", "cmd transmitting..." + this.byteHelper.toHexSpaced(data));
         byte[] response = this.reader.getTransceiver().transceive(data);
         this.reader.getTagSession().log(LogLevel.DEBUG, "", "rsp receiving..." + this.byteHelper.toHexSpaced(response));
         frame.processResponse(response);
      }

      while(frame.hasMoreFrames) {
         byte[] request = frame.buildRequest();
         this.reader.getTagSession().log(LogLevel.DEBUG, "", "requesting additional response..." + this.byteHelper.toHexSpaced(request));
         byte[] additionalResponse = this.reader.getTransceiver().transceive(request);
         this.reader.getTagSession().log(LogLevel.DEBUG, "", "additional resp receiving..." + this.byteHelper.toHexSpaced(additionalResponse));
         frame.processResponse(additionalResponse);
      }

      this.reader.getTagSession().log(LogLevel.DEBUG, "", "transceive over..");
      // A null or empty reply skips every check, MAC verification included.
      if(frame.responseData != null) {
         if(frame.responseData.length != 0) {
            int responseLength;
            int startIndex;
            int wordLength;
            switch(frame.commSetting) {
            case Plain:
               // On success verifyMac also strips the MAC from responseData.
               if(this.authType != DesfireCard.AuthType.Native && this.authenticated && !this.verifyMac(frame)) {
                  throw new CommandException("Invalid MAC");
               }
               break;
            case MACed:
               responseLength = frame.responseData.length;
               // The MAC is checked when the reply length is the expected length less 8 or less 4,
               // when the command set is not ISO, or when SW1 is 0x91. An ISO-set reply with
               // status 0x90 and any other length is passed on unchecked.
               if((responseLength == frame.pendingLength - 8 || frame.responseData.length == frame.pendingLength - 4 || this.getCommandSet() != CommMode.ISO || (frame.statusWord1 & 255) == 145) && !this.verifyMac(frame)) {
                  throw new CommandException("Invalid MAC");
               }
               break;
            case Enciphered:
               // Decrypts first, then cuts the padding, then checks and removes the CRC.
               frame.responseData = this.decryptResponse(frame.responseData);
               responseLength = frame.responseData.length;
               this.reader.getTagSession().log(LogLevel.DEBUG, "", "Decrypted data..." + this.byteHelper.toHexSpaced(frame.responseData));
               startIndex = frame.responseData.length;
               // Read commands strip padding after the CRC; others strip trailing zero bytes
               if(cmd.getCommandByte() == -67 || cmd.getCommandByte() == -69) {
                  // For read commands the cut stops above a floor of pendingLength plus the CRC
                  // size, which is 2 for Native and 4 otherwise, so zero data bytes and CRC bytes
                  // survive. Take AES with pendingLength 4 and a decrypted block of 4 data bytes,
                  // 4 CRC bytes and 8 zeros: the loop stops at 8 and keeps data and CRC.
                  wordLength = this.authType == DesfireCard.AuthType.Native?2:4;
                  int isoDataLength = frame.pendingLength == -1?0:frame.pendingLength;
                  byte paddingIndex = 0;
                  // readFile sets METHOD2 when no length is given, so the floor drops to 0 and the
                  // search looks for -128 (0x80) from the end.
                  if(frame.cipherMode == CipherAlgorithm.METHOD2) {
                     paddingIndex = -128;
                     wordLength = 0;
                     isoDataLength = 0;
                  }

                  if(startIndex != 0) {
                     if(frame.cipherMode == CipherAlgorithm.METHOD2) {
                        // The pre-decrement leaves startIndex on the 0x80 byte, so the cut
                        // excludes it: [d0 d1 c0 c1 c2 c3 80 00] keeps six bytes. With no 0x80 the
                        // index reaches 0, the data becomes empty and the CRC check below fails.
                        while(startIndex > isoDataLength + wordLength && frame.responseData[--startIndex] != paddingIndex) {
                           ;
                        }
                     } else {
                        while(startIndex > isoDataLength + wordLength && frame.responseData[startIndex - 1] == paddingIndex) {
                           --startIndex;
                        }
                     }
                  }
               } else if(startIndex != 0) {
                  // Other commands lose trailing zero bytes, down to a minimum of two.
                  while(startIndex > 2 && frame.responseData[startIndex - 1] == 0) {
                     --startIndex;
                  }
               }

               frame.responseData = Arrays.copyOfRange(frame.responseData, 0, startIndex);
               this.reader.getTagSession().log(LogLevel.DEBUG, "", "Decrypted data after remove padding..." + this.byteHelper.toHexSpaced(frame.responseData));
               if(this.authType == DesfireCard.AuthType.Native) {
                  // Native scheme: the last two bytes must be the CRC16 of what precedes them, and
                  // they are then removed.
                  if(this.byteHelper.isValidCrc16(frame.responseData)) {
                     frame.responseData = Arrays.copyOfRange(frame.responseData, 0, startIndex - 2);
                  } else {
                     throw new CommandException("Invalid Checksum");
                  }
               } else {
                  if(frame.responseData.length > 0) {
                     // Other schemes take the CRC32 over the data followed by SW2, and it must
                     // match the last four bytes; 4 data bytes d0..d3 are checked as CRC32(d0..d3,
                     // SW2). Success cuts the CRC and returns. An empty or mismatching reply
                     // throws.
                     byte[] crcData = this.byteHelper.concatAll(new byte[][]{Arrays.copyOfRange(frame.responseData, 0, frame.responseData.length - 4), {frame.statusWord2}, Arrays.copyOfRange(frame.responseData, frame.responseData.length - 4, frame.responseData.length)});
                     if(this.byteHelper.verifyResponse(crcData)) {
                        frame.responseData = Arrays.copyOfRange(frame.responseData, 0, startIndex - 4);
                        return;
                     }
                  }

                  throw new CommandException("CRC or Padding is not valid.");
               }
            }
         }
      }

   }

   /**
    * Checks and strips the trailing MAC by scheme. Native compares the last 4 bytes with
    * computeCmac of the rest. ISO compares the last 8 bytes with macEncrypt over the rest plus
    * SW2, then stores the received MAC as iv even on a mismatch. AES runs macDecrypt over the rest
    * plus SW2, stores the whole result as iv and compares its first 8 bytes. Data that is too
    * short returns false before iv is touched, and on a mismatch responseData keeps its MAC.
    */
   boolean verifyMac(FrameProcessor frame) {
      if(frame == null) {
         return false;
      } else {
         byte[] mac = new byte[0];
         byte[] calc_mac = new byte[0];
         switch(this.authType) {
         case Native:
            if(frame.responseData.length < 4) {
               return false;
            }

            mac = Arrays.copyOfRange(frame.responseData, frame.responseData.length - 4, frame.responseData.length);
            calc_mac = this.computeCmac(Arrays.copyOfRange(frame.responseData, 0, frame.responseData.length - 4));
            break;
         case ISO:
            if(frame.responseData.length < 8) {
               return false;
            }

            mac = Arrays.copyOfRange(frame.responseData, frame.responseData.length - 8, frame.responseData.length);
            byte[] data = this.byteHelper.appendByte(Arrays.copyOfRange(frame.responseData, 0, frame.responseData.length - 8), frame.statusWord2);
            calc_mac = this.ecbMacCipher.macEncrypt(this.sessionKey, data, this.iv);
            this.reader.getTagSession().log(LogLevel.DEBUG, "test ", "Mac Data: " + this.byteHelper.toHex(this.byteHelper.appendByte(Arrays.copyOfRange(frame.responseData, 0, frame.responseData.length - 8), frame.statusWord2)));
            this.reader.getTagSession().log(LogLevel.DEBUG, "test ", "Mac calculated: " + NfcContext.getFactory().toHex(calc_mac));
            this.reader.getTagSession().log(LogLevel.DEBUG, "test ", "IV used for Mac calc : " + NfcContext.getFactory().toHex(this.iv));
            this.iv = mac;
            break;
         case AES:
            if(frame.responseData.length < 8) {
               return false;
            }

            mac = Arrays.copyOfRange(frame.responseData, frame.responseData.length - 8, frame.responseData.length);
            calc_mac = this.byteHelper.appendByte(Arrays.copyOfRange(frame.responseData, 0, frame.responseData.length - 8), frame.statusWord2);
            this.iv = this.ecbCipher.macDecrypt(this.sessionKey, calc_mac, this.iv);
            calc_mac = Arrays.copyOfRange(this.iv, 0, 8);
         }

         if(Arrays.equals(calc_mac, mac)) {
            frame.responseData = Arrays.copyOfRange(frame.responseData, 0, frame.responseData.length - calc_mac.length);
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * The request is fileNo, then offset and length as three little-endian bytes each, so offset
    * 0x20 and length 16 give 20 00 00 10 00 00. pendingLength tells transceive how long the reply
    * data should be. Length 0 with to 0 gives -1 and METHOD2 padding. Length 0 with to set gives
    * to minus offset, so offset 10 and to 42 give 32, or -1 if the result is negative. Any other
    * length is used as it is, and to is read only when length is 0.
    */
   @Override
   public byte[] readFile(int fileNo, int offset, int length, CommSetting commSetting, int to) {
      try {
         if((fileNo & 127) <= 31 && (fileNo & 127) >= 0) {
            if(offset >= 0 && length >= 0) {
               this.reader.getTagSession().log(LogLevel.DEBUG, "", "readData parameters:  fileNo: " + fileNo + " offset: " + offset + " length: " + length + " CommunicationType: " + commSetting.name());
               CommandBuffer ex = new CommandBuffer(this.asByte((byte)-67), NfcContext.getFactory().concatAll(new byte[][]{{(byte)fileNo}, this.byteHelper.intToBytes(offset, 3), this.byteHelper.intToBytes(length, 3)}), this.effectiveCommType(commSetting), this.getCommandSet());
               ex.maxLength = length;
               FrameProcessor frame = new FrameProcessor(commSetting, this.getCommandSet());
               if(length == 0 && to == 0) {
                  frame.pendingLength = -1;
                  frame.cipherMode = CipherAlgorithm.METHOD2;
               } else if(length == 0 && to != 0) {
                  int responseData = to - offset;
                  if(responseData < 0) {
                     frame.pendingLength = -1;
                  } else {
                     frame.pendingLength = responseData;
                  }

                  frame.cipherMode = CipherAlgorithm.METHOD2;
               } else if(length < 0) {
                  frame.pendingLength = -1;
               } else {
                  frame.pendingLength = length;
               }

               this.transceive(ex, frame);
               frame.complete();
               byte[] result = frame.responseData;
               this.reader.getTagSession().log(LogLevel.DEBUG, "", "readData RESULT: " + this.byteHelper.toHexSpaced(result));
               return result;
            } else {
               throw new ApduException("offset or length out of range");
            }
         } else {
            throw new ApduException("File number [fileNo] has to be between 0 and 31(both inclusive)");
         }
      } catch (ArrayIndexOutOfBoundsException e) {
         throw new CardException("Incomplete response");
      }
   }

   /**
    * Sends command 96 with no data. The two settings secure the request and read the reply
    * separately, and getVersion uses Plain for both.
    */
   protected final byte[] sendGetVersion(CommSetting commSetting, CommSetting resCommSetting) {
      try {
         CommandBuffer  ex = new CommandBuffer((byte)96, commSetting, this.getCommandSet());
         FrameProcessor  frame = new FrameProcessor(resCommSetting, this.getCommandSet());
         this.transceive(ex, frame);
         frame.complete();
         byte[] data = frame.responseData;
         this.reader.getTagSession().log(LogLevel.DEBUG, "", "getVersion RESULT: " + this.byteHelper.toHexSpaced(data));
         return data;
      } catch (ArrayIndexOutOfBoundsException e) {
         throw new CardException("Incomplete response");
      }
   }

   /**
    * ISO select, as its log text says: it builds 00 A4 selectionControl le Lc data 00, with le 0
    * when returnFci is set and 12 otherwise. selectedAppId and masterAppSelected change before
    * sending, so a failed exchange leaves them changed. A non-master selectedAppId is the data
    * read little-endian through toInt.
    */
   @Override
   public byte[] wrapCommand(boolean isMasterApp, byte selectionControl, boolean returnFci, byte[] data) {
      if(this.getCommandSet() != CommMode.ISO) {
         throw new ApduException("Only supported in ISO command mode");
      } else if(data != null && data.length != 0) {
         this.masterAppSelected = isMasterApp;
         if(this.masterAppSelected) {
            this.selectedAppId = 0;
         } else {
            this.selectedAppId = NfcContext.getFactory().toInt(data);
         }

         try {
            this.reader.getTagSession().log(LogLevel.DEBUG, "", "isoSelectFile parameters:  data: " + this.byteHelper.toHexSpaced(data) + " selectionControl: " + selectionControl + "" + returnFci);
            byte[] isodata = null;
            byte le = (byte)(returnFci?0:12);
            byte[] pre = new byte[]{(byte)0, (byte)-92, selectionControl, le, (byte)data.length};
            // For any selectionControl other than 4 the data is ISO-padded and Lc updated, so 3
            // bytes become 16 with 0x80 at index 3.
            if(selectionControl != 4) {
               data = this.byteHelper.padIso(data);
               pre[4] = (byte)data.length;
            }

            isodata = this.byteHelper.concatAll(new byte[][]{pre, data, {(byte)0}});
            this.reader.getTagSession().log(LogLevel.DEBUG, "", this.byteHelper.toHexSpaced(isodata));
            byte[] response = this.reader.getTransceiver().transceive(isodata);
            this.reader.getTagSession().log(LogLevel.DEBUG, "", this.byteHelper.toHexSpaced(response));
            checkIsoResponse(response);
            // Only with returnFci and a reply of at least two bytes is the state touched and the
            // body returned without its status. The master application resets to an
            // unauthenticated Native scheme, and other applications go through updateSecurityState
            // with selectionControl. Otherwise null is returned.
            if(le == 0 && response != null && response.length >= 2) {
               if(isMasterApp) {
                  this.authenticated = false;
                  this.authType = DesfireCard.AuthType.Native;
               } else {
                  this.updateSecurityState(selectionControl);
               }

               return Arrays.copyOfRange(response, 0, response.length - 2);
            } else {
               this.reader.getTagSession().log(LogLevel.DEBUG, "", "isoSelectFile RESULT: SUCCESS");
               return null;
            }
         } catch (ArrayIndexOutOfBoundsException e) {
            throw new CardException("Incomplete response");
         }
      } else {
         throw new ApduException("data cannot not be " + "null");
      }
   }

   /**
    * macVerify runs with a null vector, so iv is neither read nor changed; only the first four
    * bytes are returned.
    */
   final byte[] computeCmac(byte[] data) {
      byte[] tempMac = this.ecbMacCipher.macVerify(this.sessionKey, data, null);
      this.reader.getTagSession().log(LogLevel.DEBUG, "", "cmac key:" + this.byteHelper.toHex(tempMac));
      byte[] finalMac = Arrays.copyOfRange(tempMac, 0, 4);
      return finalMac;
   }

   /**
    * In either direction iv ends as the last ciphertext block: the output when encrypting, the
    * input when decrypting. The next call therefore chains on; encrypting 32 bytes, for instance,
    * leaves bytes 16 to 31 of the result in iv.
    */
   byte[] aesCrypt(byte[] data, int mode) {
      byte[] result = null;
      if(mode == 1) {
         result = this.cbcCipher.encryptWithIv(this.sessionKey, data, this.iv);
         this.iv = Arrays.copyOfRange(result, result.length - this.ecbCipher.getBlockSize(), result.length);
      } else {
         result = this.cbcCipher.decrypt(this.sessionKey, this.iv, data);
         this.iv = Arrays.copyOfRange(data, data.length - this.ecbCipher.getBlockSize(), data.length);
      }

      return result;
   }

   /**
    * First step of every handshake. It sends dataBuf and checks its status: the trailing two bytes
    * in the ISO set, or the leading byte in the Native set, checked before it is logged. It then
    * strips the status and zeroes iv at 8 bytes for the ISO and Native schemes or 16 for AES.
    * Finally it takes keyInfo as sessionKey and runs the challenge through the scheme's path:
    * macChainCrypt mode 2, aesCrypt mode 2, or manualCbcCrypt mode 1 for Native.
    */
   public byte[] sendCommand(byte[] dataBuf, DesfireCard.AuthType authType, KeyType keytype, CryptoKey keyInfo) {
      byte[] result = null;
      byte[] iso_range = null;
      switch(authType) {
      case ISO:
         switch(this.getCommandSet()) {
         case ISO:
            this.reader.getTagSession().log(LogLevel.DEBUG, "", "cmd transmitting..." + this.byteHelper.toHexSpaced(dataBuf));
            result = this.reader.getTransceiver().transceive(dataBuf);
            this.reader.getTagSession().log(LogLevel.DEBUG, "", "rsp receiving..." + this.byteHelper.toHexSpaced(result));
            checkIsoResponse(result);
            iso_range = Arrays.copyOfRange(result, 0, result.length - 2);
            this.iv = new byte[8];
            this.sessionKey = keyInfo;
            result = this.macChainCrypt(iso_range, 2);
            break;
         case Native:
            this.reader.getTagSession().log(LogLevel.DEBUG, "", "cmd transmitting..." + this.byteHelper.toHexSpaced(dataBuf));
            result = this.reader.getTransceiver().transceive(dataBuf);
            checkNativeResponse(result);
            this.reader.getTagSession().log(LogLevel.DEBUG, "", "rsp receiving..." + this.byteHelper.toHexSpaced(result));
            iso_range = Arrays.copyOfRange(result, 1, result.length);
            this.iv = new byte[8];
            this.sessionKey = keyInfo;
            result = this.macChainCrypt(iso_range, 2);
         }
         break;
      case AES:
         switch(this.getCommandSet()) {
         case ISO:
            this.reader.getTagSession().log(LogLevel.DEBUG, "", "cmd transmitting..." + this.byteHelper.toHexSpaced(dataBuf));
            result = this.reader.getTransceiver().transceive(dataBuf);
            this.reader.getTagSession().log(LogLevel.DEBUG, "", "rsp receiving..." + this.byteHelper.toHexSpaced(result));
            checkIsoResponse(result);
            iso_range = Arrays.copyOfRange(result, 0, result.length - 2);
            this.iv = new byte[16];
            this.sessionKey = keyInfo;
            result = this.aesCrypt(iso_range, 2);
            break;
         case Native:
            this.reader.getTagSession().log(LogLevel.DEBUG, "", "cmd transmitting..." + this.byteHelper.toHexSpaced(dataBuf));
            result = this.reader.getTransceiver().transceive(dataBuf);
            checkNativeResponse(result);
            this.reader.getTagSession().log(LogLevel.DEBUG, "", "rsp receiving..." + this.byteHelper.toHexSpaced(result));
            iso_range = Arrays.copyOfRange(result, 1, result.length);
            this.iv = new byte[16];
            this.sessionKey = keyInfo;
            result = this.aesCrypt(iso_range, 2);
         }
         break;
      case Native:
         switch(this.getCommandSet()) {
         case ISO:
            this.reader.getTagSession().log(LogLevel.DEBUG, "", "cmd transmitting..." + this.byteHelper.toHexSpaced(dataBuf));
            result = this.reader.getTransceiver().transceive(dataBuf);
            this.reader.getTagSession().log(LogLevel.DEBUG, "", "rsp receiving..." + this.byteHelper.toHexSpaced(result));
            checkIsoResponse(result);
            iso_range = Arrays.copyOfRange(result, 0, result.length - 2);
            this.iv = new byte[8];
            this.sessionKey = keyInfo;
            result = this.manualCbcCrypt(iso_range, 1);
            break;
         case Native:
            this.reader.getTagSession().log(LogLevel.DEBUG, "", "cmd transmitting..." + this.byteHelper.toHexSpaced(dataBuf));
            result = this.reader.getTransceiver().transceive(dataBuf);
            checkNativeResponse(result);
            this.reader.getTagSession().log(LogLevel.DEBUG, "", "rsp receiving..." + this.byteHelper.toHexSpaced(result));
            iso_range = Arrays.copyOfRange(result, 1, result.length);
            this.iv = new byte[8];
            this.sessionKey = keyInfo;
            result = this.manualCbcCrypt(iso_range, 1);
         }
      }

      return result;
   }

   /**
    * Moves state 1 to 2 and 2 to 3, and 3 stays. Authentication is then cleared unless keyNo is 2,
    * or keyNo is 0 and the state is now 3. So state 1 with keyNo 0 gives state 2 and clears, state
    * 2 with keyNo 0 gives 3 and keeps, and keyNo 4 always clears.
    */
   void updateSecurityState(byte keyNo) {
      switch(this.securityState) {
      case 1:
         this.securityState = 2;
         break;
      case 2:
         this.securityState = 3;
      }

      if(keyNo != 2 && (keyNo == 0 && this.securityState != 3 || keyNo != 0)) {
         this.authType = DesfireCard.AuthType.Native;
         this.authenticated = false;
      }

   }

   /**
    * ISO-scheme handshake, shaped like authenticateNative but chained with macChainCrypt, so iv
    * carries over from step one into step two's encryption and step three's decryption. RndA is 16
    * bytes for THREE_KEY_THREEDES and 8 for the other types. Any other key type is refused before
    * anything is sent.
    */
   void authenticateIso(int keyNo, KeyType keyType, CryptoKey keyInfo, DesfireCard.AuthType authType) {
      byte[] rndA = null;
      byte[] encRndB = null;
      byte[] rndBRotl = null;
      byte[] encData = null;
      byte[] rndAint = null;
      byte[] sessionKeyBytes = null;
      this.reader.getTagSession().log(LogLevel.DEBUG, "", "authenticateISO parameters: keyNo: " + String.valueOf(keyNo));
      switch(keyType) {
      case AES128:
         rndA = this.randomSource.randomBytes(8);
         sessionKeyBytes = new byte[24];
         break;
      case THREEDES:
      case TWO_KEY_THREEDES:
         rndA = this.randomSource.randomBytes(8);
         sessionKeyBytes = new byte[24];
         break;
      case THREE_KEY_THREEDES:
         rndA = this.randomSource.randomBytes(16);
         sessionKeyBytes = new byte[24];
         break;
      default:
         throw new ApduException("Invalid key Type [mType]");
      }

      switch(this.getCommandSet()) {
      case Native:
         this.reader.getTagSession().log(LogLevel.DEBUG, "", "authenticateISO - Step 1");
         // Command 26; the ISO form is 90 1A 00 00 01 keyNo 00.
         encRndB = this.sendCommand(this.byteHelper.buildCommandWithData((byte)26, new byte[]{(byte)keyNo}), authType, keyType, keyInfo);
         break;
      case ISO:
         this.reader.getTagSession().log(LogLevel.DEBUG, "", "authenticateISO - Step 1");
         encRndB = this.sendCommand(this.byteHelper.concatAll(new byte[][]{{(byte)-112, (byte)26, 0, 0, 1, (byte)keyNo, 0}}), authType, keyType, keyInfo);
         break;
      default:
         throw new ApduException("Invalid command set");
      }

      rndBRotl = this.byteHelper.rotateLeft(encRndB);
      encData = this.byteHelper.concat(rndA, rndBRotl);
      byte[] rndARaw = null;
      encData = this.macChainCrypt(encData, 1);
      byte[] response;
      switch(this.getCommandSet()) {
      case Native:
         this.reader.getTagSession().log(LogLevel.DEBUG, "", "authenticateISO - Step 2");
         response = this.reader.getTransceiver().transceive(this.byteHelper.buildCommandWithData((byte)-81, encData));
         checkNativeResponse(response);
         rndARaw = Arrays.copyOfRange(response, 1, response.length);
         this.reader.getTagSession().log(LogLevel.DEBUG, "PICC enciphered rndA : ", "PICC native enciphered rndA : " + this.byteHelper.toHex(rndARaw));
         break;
      case ISO:
         this.reader.getTagSession().log(LogLevel.DEBUG, "", "authenticateISO - Step 2");
         encData = NfcContext.getFactory().concatAll(new byte[][]{{(byte)-112, (byte)-81, 0, 0, (byte)encData.length}, encData, {0}});
         response = this.reader.getTransceiver().transceive(encData);
         checkIsoResponse(response);
         rndARaw = Arrays.copyOfRange(response, 0, response.length - 2);
         this.reader.getTagSession().log(LogLevel.DEBUG, "PICC enciphered rndA : ", "PICC enciphered rndA : " + this.byteHelper.toHex(rndARaw));
         break;
      default:
         throw new ApduException("Invalid command set.");
      }

      byte[] piccRndA = this.macChainCrypt(rndARaw, 2);
      this.reader.getTagSession().log(LogLevel.DEBUG, "PICC : ", "PICC : " + this.byteHelper.toHex(piccRndA));
      rndARaw = this.byteHelper.rotateLeft(rndA);
      this.reader.getTagSession().log(LogLevel.DEBUG, "", this.byteHelper.toHex(rndARaw));
      if(!Arrays.equals(rndARaw, piccRndA)) {
         throw new CommandException("authenticateISO");
      } else {
         // THREE_KEY_THREEDES takes four-byte pieces of RndA and encRndB at offsets 0, 6 and 12 to
         // fill all 24 bytes, so encRndB must hold at least 16 bytes. THREEDES repeats its first 8
         // bytes three times, as in authenticateNative. AES128 and TWO_KEY_THREEDES use offsets 0
         // and 4 and repeat the first 8 bytes at 16.
         if(keyType == KeyType.THREE_KEY_THREEDES) {
            System.arraycopy(rndA, 0, sessionKeyBytes, 0, 4);
            System.arraycopy(encRndB, 0, sessionKeyBytes, 4, 4);
            System.arraycopy(rndA, 6, sessionKeyBytes, 8, 4);
            System.arraycopy(encRndB, 6, sessionKeyBytes, 12, 4);
            System.arraycopy(rndA, 12, sessionKeyBytes, 16, 4);
            System.arraycopy(encRndB, 12, sessionKeyBytes, 20, 4);
         } else if(keyType == KeyType.THREEDES) {
            System.arraycopy(rndA, 0, sessionKeyBytes, 0, 4);
            System.arraycopy(encRndB, 0, sessionKeyBytes, 4, 4);
            System.arraycopy(rndA, 0, sessionKeyBytes, 8, 4);
            System.arraycopy(encRndB, 0, sessionKeyBytes, 12, 4);
            rndAint = Arrays.copyOfRange(sessionKeyBytes, 0, 8);
            System.arraycopy(rndAint, 0, sessionKeyBytes, 16, 8);
         } else {
            System.arraycopy(rndA, 0, sessionKeyBytes, 0, 4);
            System.arraycopy(encRndB, 0, sessionKeyBytes, 4, 4);
            System.arraycopy(rndA, 4, sessionKeyBytes, 8, 4);
            System.arraycopy(encRndB, 4, sessionKeyBytes, 12, 4);
            rndAint = Arrays.copyOfRange(sessionKeyBytes, 0, 8);
            System.arraycopy(rndAint, 0, sessionKeyBytes, 16, 8);
         }

         this.reader.getTagSession().log(LogLevel.DEBUG, "", "Session key established");
         // Unlike authenticateNative, this method leaves authenticated for authenticateByType to
         // set.
         Arrays.fill(this.iv, (byte)0);
         this.sessionKey = this.ecbMacCipher.createKey(sessionKeyBytes);
         this.reader.getTagSession().log(LogLevel.DEBUG, "", "authenticateISO RESULT:" + true);
      }
   }

   /**
    * Clears authenticated before dispatching, so any failure leaves the card unauthenticated. Only
    * a handshake that returns normally records authType and sets authenticated. Short replies
    * surface as ArrayIndexOutOfBoundsException and become CardException, and other exceptions pass
    * through. An unknown type only logs and returns, leaving authType as it was.
    */
   void authenticateByType(int iCardkeyNo, DesfireCard.AuthType authType, KeyType keyType, CryptoKey keyInfo) {
      if(keyInfo == null) {
         throw new ApduException("Key information [keyInfo] cannot be null");
      } else {
         this.reader.getTagSession().log(LogLevel.DEBUG, "", "Authenticate parameters:AuthType: " + authType.name() + " iCardkeyNo: " + iCardkeyNo + " KeyType : " + keyType.name());

         try {
            this.authenticated = false;
            switch(authType) {
            case Native:
               this.authenticateNative(iCardkeyNo, keyType, keyInfo, authType);
               break;
            case ISO:
               this.authenticateIso(iCardkeyNo, keyType, keyInfo, authType);
               break;
            case AES:
               this.authenticateAes(iCardkeyNo, keyType, keyInfo, authType);
               break;
            default:
               this.reader.getTagSession().log(LogLevel.DEBUG, "", "Authentication: wrong Auth Type");
               return;
            }

            this.authType = authType;
            this.authenticated = true;
         } catch (ArrayIndexOutOfBoundsException e) {
            throw new CardException("Incomplete response received from PICC.");
         }

      }
   }

   /**
    * The value depends on CardType's declaration order, so reordering that enum changes it.
    */
   @Override
   public int getType() {
      return this.cardType.ordinal();
   }

   @Override
   public byte[] getUid() {
      // A null CardInfo is not cached, so the next call asks the connection again.
      if(this.cachedCardInfo == null) {
         this.cachedCardInfo = this.getChannel().getTransport();
      }

      return this.cachedCardInfo == null?null:this.cachedCardInfo.uid;
   }

   /**
    * Builds the command MAC by scheme. Native takes computeCmac over the data alone, returns null
    * when there is no data and leaves iv alone. ISO runs macEncrypt over the command context,
    * built the same three ways as the CRC in encryptData, and stores the whole MAC as iv. AES runs
    * macDecrypt the same way, stores its whole result as iv and returns the first 8 bytes.
    */
   byte[] computeMac(CommandBuffer cmd) {
      byte[] mac = null;
      switch(this.authType) {
      case Native:
         if(cmd.data == null) {
            return null;
         }

         mac = this.computeCmac(cmd.data);
         break;
      case ISO:
         byte[] t = null;
         if(cmd.mode == CommMode.Native) {
            t = this.byteHelper.concatAll(new byte[][]{cmd.prefix, cmd.data});
            mac = this.ecbMacCipher.macEncrypt(this.sessionKey, t, this.iv);
         } else if(cmd.prefix.length > 5 && cmd.mode == CommMode.ISO) {
            t = this.byteHelper.buildCommandVarargs(cmd.getCommandByte(), new byte[][]{Arrays.copyOfRange(cmd.prefix, 5, cmd.prefix.length), cmd.data});
            mac = this.ecbMacCipher.macEncrypt(this.sessionKey, t, this.iv);
         } else if(cmd.prefix.length <= 5 && cmd.mode == CommMode.ISO) {
            t = this.byteHelper.buildCommandWithData(cmd.getCommandByte(), cmd.data);
            mac = this.ecbMacCipher.macEncrypt(this.sessionKey, t, this.iv);
         }

         this.reader.getTagSession().log(LogLevel.DEBUG, "test ", "Mac Data: " + NfcContext.getFactory().toHex(this.byteHelper.concatAll(new byte[][]{cmd.prefix, cmd.data})));
         this.reader.getTagSession().log(LogLevel.DEBUG, "test ", "Mac calculated: " + NfcContext.getFactory().toHex(mac));
         this.reader.getTagSession().log(LogLevel.DEBUG, "test ", "IV used for Mac calc : " + NfcContext.getFactory().toHex(this.iv));
         this.iv = mac;
         break;
      case AES:
         this.reader.getTagSession().log(LogLevel.DEBUG, "test ", "AES MAC calculation used");
         byte[] macInput = null;
         if(cmd.mode == CommMode.Native) {
            macInput = this.byteHelper.concatAll(new byte[][]{cmd.prefix, cmd.data});
            mac = this.ecbCipher.macDecrypt(this.sessionKey, macInput, this.iv);
         } else if(cmd.prefix.length > 5 && cmd.mode == CommMode.ISO) {
            macInput = this.byteHelper.buildCommandVarargs(cmd.getCommandByte(), new byte[][]{Arrays.copyOfRange(cmd.prefix, 5, cmd.prefix.length), cmd.data});
            mac = this.ecbCipher.macDecrypt(this.sessionKey, macInput, this.iv);
         } else if(cmd.prefix.length <= 5 && cmd.mode == CommMode.ISO) {
            macInput = this.byteHelper.buildCommandWithData(cmd.getCommandByte(), cmd.data);
            mac = this.ecbCipher.macDecrypt(this.sessionKey, macInput, this.iv);
         }

         this.iv = mac;
         mac = Arrays.copyOfRange(mac, 0, 8);
      }

      return mac;
   }

   /**
    * Picks the sending direction for the current scheme: manualCbcCrypt, macChainCrypt or
    * aesCrypt, each in mode 1. A null buffer is refused.
    */
   final byte[] encryptForSend(byte[] dataBuf) {
      if(dataBuf == null) {
         throw new ApduException("data cannot be null");
      } else {
         switch(this.authType) {
         case Native:
            this.reader.getTagSession().log(LogLevel.DEBUG, "", "Native change key");
            return this.manualCbcCrypt(dataBuf, 1);
         case ISO:
            return this.macChainCrypt(dataBuf, 1);
         case AES:
            return this.aesCrypt(dataBuf, 1);
         default:
            return null;
         }
      }
   }

   // CBC chaining done by hand over single 8-byte blocks with a zero start vector
   final byte[] manualCbcCrypt(byte[] sourceBuf, int cryptMode) {
      if(this.ecbMacCipher == null) {
         throw new CommandException("cipher not initialized");
      } else {
         // iv is ignored. In mode 1 every 8-byte block is XORed with the previous output block and
         // then put through ecbMacCipher.decrypt. In mode 2 each block goes through decrypt first
         // and is then XORed with the previous input block. Input length must be a multiple of 8,
         // because a partial last block makes the 8-byte copy into dataCrypt overrun.
         byte[] xorBlock = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
         byte[] dataCrypt = new byte[sourceBuf.length];
         int j;
         if(cryptMode == 1) {
            for(j = 0; j < sourceBuf.length; j += 8) {
               byte[] ptiii = this.ecbMacCipher.decrypt(this.sessionKey, (byte[])null, this.byteHelper.xorBytes(xorBlock, Arrays.copyOfRange(sourceBuf, j, j + 8)));
               System.arraycopy(ptiii, 0, dataCrypt, j, 8);
               System.arraycopy(dataCrypt, j, xorBlock, 0, 8);
            }
         } else {
            for(j = 0; j < sourceBuf.length; j += 8) {
               byte[] ptii = this.byteHelper.xorBytes(xorBlock, this.ecbMacCipher.decrypt(this.sessionKey, (byte[])null, Arrays.copyOfRange(sourceBuf, j, j + 8)));
               System.arraycopy(ptii, 0, dataCrypt, j, 8);
               System.arraycopy(sourceBuf, j, xorBlock, 0, 8);
            }
         }

         return dataCrypt;
      }
   }

   @Override
   public Connection getChannel() {
      // The connection belongs to the reader's transceiver, and getUid reads its transport info.
      return this.reader.getTransceiver().getConnection();
   }

   /**
    * AES-scheme handshake with a 16-byte RndA and command -86 (ISO form 90 AA 00 00 01 keyNo 00).
    * aesCrypt serves both step two's encryption and step three's decryption, chaining iv from step
    * one. The 16-byte session key is RndA[0..3], encRndB[0..3], RndA[12..15] and encRndB[12..15],
    * so encRndB must hold at least 16 bytes, and the key is built with cbcCipher rather than
    * ecbMacCipher.
    */
   void authenticateAes(int keyNo, KeyType keyType, CryptoKey keyInfo, DesfireCard.AuthType authType) {
      byte[] rndA = null;
      byte[] encRndB = null;
      byte[] rndBRotl = null;
      byte[] encData = null;
      byte[] sessionKeyBytes = null;
      this.reader.getTagSession().log(LogLevel.DEBUG, "", "authenticateAES parameters: keyNo: " + String.valueOf(keyNo));
      rndA = this.randomSource.randomBytes(16);
      this.sessionKey = keyInfo;
      sessionKeyBytes = new byte[16];
      switch(this.getCommandSet()) {
      case Native:
         this.reader.getTagSession().log(LogLevel.DEBUG, "", "authenticateAES - Step 1");
         encRndB = this.sendCommand(this.byteHelper.buildCommandWithData((byte)-86, new byte[]{(byte)keyNo}), authType, keyType, keyInfo);
         break;
      case ISO:
         this.reader.getTagSession().log(LogLevel.DEBUG, "", "authenticateAES - Step 1");
         encRndB = this.sendCommand(this.byteHelper.concatAll(new byte[][]{{(byte)-112, (byte)-86, 0, 0, 1, (byte)keyNo, 0}}), authType, keyType, keyInfo);
         break;
      default:
         throw new ApduException("Invalid command set");
      }

      rndBRotl = this.byteHelper.rotateLeft(encRndB);
      encData = this.byteHelper.concat(rndA, rndBRotl);
      encData = this.aesCrypt(encData, 1);
      byte[] response;
      switch(this.getCommandSet()) {
      case Native:
         this.reader.getTagSession().log(LogLevel.DEBUG, "", "authenticateAES - Step 2");
         response = this.reader.getTransceiver().transceive(this.byteHelper.buildCommandWithData((byte)-81, encData));
         checkNativeResponse(response);
         encData = Arrays.copyOfRange(response, 1, response.length);
         break;
      case ISO:
         this.reader.getTagSession().log(LogLevel.DEBUG, "", "authenticateAES - Step 2");
         response = this.reader.getTransceiver().transceive(NfcContext.getFactory().concatAll(new byte[][]{{(byte)-112, (byte)-81, 0, 0, (byte)encData.length}, encData, {0}}));
         checkIsoResponse(response);
         encData = Arrays.copyOfRange(response, 0, response.length - 2);
         break;
      default:
         throw new ApduException("Invalid command set");
      }

      encData = this.aesCrypt(encData, 2);
      rndBRotl = this.byteHelper.rotateLeft(rndA);
      if(!Arrays.equals(rndBRotl, encData)) {
         this.reader.getTagSession().log(LogLevel.DEBUG, "", "Error:  authentication step 3");
         throw new CommandException("authenticateAES");
      } else {
         System.arraycopy(rndA, 0, sessionKeyBytes, 0, 4);
         System.arraycopy(encRndB, 0, sessionKeyBytes, 4, 4);
         System.arraycopy(rndA, 12, sessionKeyBytes, 8, 4);
         System.arraycopy(encRndB, 12, sessionKeyBytes, 12, 4);
         this.reader.getTagSession().log(LogLevel.DEBUG, "", "Session key established");
         Arrays.fill(this.iv, (byte)0);
         this.sessionKey = this.cbcCipher.createKey(sessionKeyBytes);
         this.reader.getTagSession().log(LogLevel.DEBUG, "", "authenticateAES RESULT:" + true);
      }
   }

   /**
    * Null and empty input come back unchanged. Otherwise the scheme's receiving path runs:
    * manualCbcCrypt, macChainCrypt or aesCrypt, each in mode 2.
    */
   final byte[] decryptResponse(byte[] sourceBuf) {
      if(sourceBuf == null) {
         return sourceBuf;
      } else if(sourceBuf.length == 0) {
         return sourceBuf;
      } else {
         switch(this.authType) {
         case Native:
            return this.manualCbcCrypt(sourceBuf, 2);
         case ISO:
            return this.macChainCrypt(sourceBuf, 2);
         case AES:
            return this.aesCrypt(sourceBuf, 2);
         default:
            return null;
         }
      }
   }

   /**
    * Follows the same iv rule as aesCrypt, but with cbcMacCipher and its block size, so iv always
    * ends as the last ciphertext block.
    */
   final byte[] macChainCrypt(byte[] dataBuf, int cryptMode) {
      if(this.cbcMacCipher == null) {
         throw new CommandException("cipher not initialized");
      } else {
         byte[] dataCrypt;
         if(cryptMode == 1) {
            dataCrypt = this.cbcMacCipher.encryptWithIv(this.sessionKey, dataBuf, this.iv);
            this.iv = Arrays.copyOfRange(dataCrypt, dataCrypt.length - this.cbcMacCipher.getBlockSize(), dataCrypt.length);
         } else {
            dataCrypt = this.cbcMacCipher.decrypt(this.sessionKey, this.iv, dataBuf);
            this.iv = Arrays.copyOfRange(dataBuf, dataBuf.length - this.cbcMacCipher.getBlockSize(), dataBuf.length);
         }

         return dataCrypt;
      }
   }

   /**
    * Sends command -57, logged as commitTransaction, plain and checks the reply; it leaves the
    * session state and the connection as they are.
    */
   @Override
   public void disconnect() {
      if(this.cardType == CardType.DESFireEV1) {
         AnalyticsTracker.getInstance().logEvent("Tag Operation!@#$%^&*!@#$%^&*Commit Transaction!@#$%^&*!@#$%^&*DESFire EV1");
      }

      try {
         CommandBuffer e = new CommandBuffer((byte)-57, CommSetting.Plain, this.getCommandSet());
         FrameProcessor frame = new FrameProcessor(CommSetting.Plain, this.getCommandSet());
         this.transceive(e, frame);
         frame.complete();
         this.reader.getTagSession().log(LogLevel.DEBUG, "", "commitTransaction RESULT: SUCCESS");
      } catch (ArrayIndexOutOfBoundsException e) {
         throw new CardException("Incomplete response");
      }
   }

   public CommMode getCommandSet() {
      return this.commandSet;
   }

   @Override
   public byte[] getVersion() {
      return this.sendGetVersion(CommSetting.Plain, CommSetting.Plain);
   }

   static {
      // 0, 12 and -81 are listed, but checkNativeResponse passes them before any lookup.
      statusMessages.put(Byte.valueOf((byte)0), "Operation OK");
      statusMessages.put(Byte.valueOf((byte)12), "No Changes");
      statusMessages.put(Byte.valueOf((byte)14), "Out of EEPROM");
      statusMessages.put(Byte.valueOf((byte)28), "Illegal Command Code");
      statusMessages.put(Byte.valueOf((byte)30), "Integrity Error");
      statusMessages.put(Byte.valueOf((byte)64), "No Such Key");
      statusMessages.put(Byte.valueOf((byte)126), "Length Error");
      statusMessages.put(Byte.valueOf((byte)-99), "Permission Denied");
      statusMessages.put(Byte.valueOf((byte)-98), "Parameter Error");
      statusMessages.put(Byte.valueOf((byte)-96), "Application Not Found");
      statusMessages.put(Byte.valueOf((byte)-95), "Application Integrity Error");
      statusMessages.put(Byte.valueOf((byte)-82), "Authentication Error");
      statusMessages.put(Byte.valueOf((byte)-81), "Additional Frame");
      statusMessages.put(Byte.valueOf((byte)-66), "Boundary Error");
      statusMessages.put(Byte.valueOf((byte)-63), "Card Integrity Error");
      statusMessages.put(Byte.valueOf((byte)-54), "Command Aborted");
      statusMessages.put(Byte.valueOf((byte)-51), "Card Disabled Error");
      statusMessages.put(Byte.valueOf((byte)-50), "Count Error");
      statusMessages.put(Byte.valueOf((byte)-34), "Duplicate Error");
      statusMessages.put(Byte.valueOf((byte)-18), "EEPROM Error");
      statusMessages.put(Byte.valueOf((byte)-16), "File Not Found");
      statusMessages.put(Byte.valueOf((byte)-15), "File Integrity Error");
      statusMessages.put(Byte.valueOf((byte)11), "Unknown Error");
      // 90 00 is listed, but checkIsoResponse and checkResponse accept SW1 0x90 before they ever
      // look it up.
      isoStatusMessages = new HashMap();
      isoStatusMessages.put(new DesfireCardImpl.StatusKey((byte)98, (byte)-126), "End of file reached before reading Le bytes");
      isoStatusMessages.put(new DesfireCardImpl.StatusKey((byte)101, (byte)-127), "Memory failure (unsuccessful updating)");
      isoStatusMessages.put(new DesfireCardImpl.StatusKey((byte)103, (byte)0), "Wrong length");
      isoStatusMessages.put(new DesfireCardImpl.StatusKey((byte)105, (byte)-126), "File access not allowed");
      isoStatusMessages.put(new DesfireCardImpl.StatusKey((byte)105, (byte)-123), "File empty / Access conditions not satisfied");
      isoStatusMessages.put(new DesfireCardImpl.StatusKey((byte)106, (byte)-126), "Wrong parameters P1 and/or P2 / Application not found / File not found");
      isoStatusMessages.put(new DesfireCardImpl.StatusKey((byte)106, (byte)-122), "Wrong parameters P1 and/or P2 / File not found");
      isoStatusMessages.put(new DesfireCardImpl.StatusKey((byte)106, (byte)-121), "Wrong parameters Lc inconsistent with P1-P2");
      isoStatusMessages.put(new DesfireCardImpl.StatusKey((byte)107, (byte)0), "Wrong parameters P1 and/or P2 / Wrong length");
      isoStatusMessages.put(new DesfireCardImpl.StatusKey((byte)108, (byte)0), "File not found / Wrong Le field");
      isoStatusMessages.put(new DesfireCardImpl.StatusKey((byte)109, (byte)0), "Instruction not supported");
      isoStatusMessages.put(new DesfireCardImpl.StatusKey((byte)110, (byte)0), "Wrong CLA");
      isoStatusMessages.put(new DesfireCardImpl.StatusKey((byte)111, (byte)0), "No precise diagnostics");
      isoStatusMessages.put(new DesfireCardImpl.StatusKey((byte)-112, (byte)0), "Correct execution");
   }

   /**
    * Two keys are equal when both bytes match. hashCode puts the first byte above the second, so
    * (0x6A, 0x82) gives 0x6A82; a negative first byte sign-extends but stays consistent with
    * equals.
    */
   static final class StatusKey {
      private final byte first;
      private final byte second;

      public StatusKey(byte a, byte b) {
         this.first = a;
         this.second = b;
      }

      public final byte firstByte() {
         return this.first;
      }

      public final byte secondByte() {
         return this.second;
      }

      @Override
      public final boolean equals(Object obj) {
         if(obj == null) {
            return false;
         } else {
            DesfireCardImpl.StatusKey sk = (DesfireCardImpl.StatusKey)obj;
            return this.first == sk.first && this.second == sk.second;
         }
      }

      @Override
      public final int hashCode() {
         return this.first << 8 | this.second & 255;
      }
   }
}
