/*
 * Wraps an Android MifareClassic tech object behind MifareOperations. createTag checks the tag,
 * the license and NFC-A support, stores the NfcA, UID and MifareClassic in static fields, and
 * returns an instance whose Connection forwards raw commands. Authentication and block reads go
 * straight to the stored MifareClassic and turn failures into CommandException or
 * TapLinxException. Because those fields are static, every instance, including MifareClassicEV1Tag
 * ones, acts on whichever tag was stored last. Each read logs an analytics event chosen by
 * getCardType, which the subclass overrides.
 */
package c.f.a.mifare;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;

import app.desfire.CardType;
import license.LicenseCheck;
import c.f.a.analytics.AnalyticsTracker;
import api.Connection;
import app.device.HexUtils;
import app.device.Logger;
import exceptions.CommandException;
import exceptions.TapLinxException;

import java.io.IOException;

public class MifareClassicTag implements MifareOperations
{
  /**
   * Static, so it is shared by every instance and by the subclass, and each constructor call
   * replaces it.
   */
  protected static MifareClassic mifareClassic;
  protected static NfcA nfcA;
  protected static byte[] uid;
  /**
   * Compared with 4096 by MifareClassicEV1Tag.isPresent to reject 4K cards.
   */
  int size;
  private MifareClassicConnection connection = null;

  public MifareClassicTag(MifareClassic mifareClassic)
  {
    MifareClassicTag.mifareClassic = mifareClassic;
    MifareClassicTag.mifareClassic.getSectorCount();
    this.connection = new MifareClassicConnection(mifareClassic);
  }

  /**
   * Throws for a null tag. Returns null when the license is unregistered or the tag lacks NfcA or
   * MifareClassic support. The tech object is closed before returning.
   */
  public static MifareOperations createTag(Tag tag)
  {
    if (tag == null) {
      throw new NullPointerException();
    }
    if (!LicenseCheck.isRegistered()) {
      return null;
    }
    nfcA = NfcA.get(tag);
    if (nfcA == null)
    {
      return null;
    }

    uid = nfcA.getTag().getId();

    mifareClassic = MifareClassic.get(tag);
    if (mifareClassic == null) {
      return null;
    }
    MifareClassicTag classicTag = new MifareClassicTag(mifareClassic);
    try
    {
      mifareClassic.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return classicTag;
  }

  public static boolean isMifareClassic(Tag tag)
  {
    if (tag == null) {
      return false;
    }

    // As a side effect, this overwrites the static nfcA shared with createTag.
    nfcA = NfcA.get(tag);
    if (nfcA == null) {
      return false;
    }

    return MifareClassic.get(tag) != null;
  }

  @Override
  public final int getType() {
    Logger.logDebug("MFClassic", new StringBuilder().append("getSize PARAMETERS: Size:").append(mifareClassic.getSize()).toString());
    // Card memory size in bytes as Android reports it, for example 1024 for a 1K card.
    return mifareClassic.getSize();
  }

  @Override
  public void authenticateKeyA(int sectorIndex, byte[] key)
  {
    // Any exception from the call, or a false result, becomes CommandException, so a normal return
    // means the sector is authenticated.
    Logger.logDebug("MFClassic", new StringBuilder().append("authenticateSectorWithKeyA  PARAMETERS: sectorIndex:").append(sectorIndex).toString());
    boolean result=false;
    try {
      result = mifareClassic.authenticateSectorWithKeyA(sectorIndex, key);
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new CommandException("Authentication Failed");
    }
    if(!result) {
      throw new CommandException("Authentication Failed");
    }
    Logger.logDebug("MFClassic", new StringBuilder("VERIFICATION: ").append(result).toString());
  }

  // True when the low nibble of the first byte is 0xF
  public boolean isTrailerBlock(byte[] block)
  {
    // Throws for an empty array. For example, 0x3F passes (0x3F & 0xF = 0xF) and 0x30 does not.
    return 15 == (0xF & block[0]);
  }

  @Override
  public void authenticateKeyB(int sectorIndex, byte[] key)
  {
    Logger.logDebug("MFClassic", new StringBuilder().append(" authenticateSectorWithKeyB  PARAMETERS: sectorIndex:").append(sectorIndex).toString());
    boolean result=false;
    try {
      result = mifareClassic.authenticateSectorWithKeyB(sectorIndex, key);
    }
    catch (IOException e) {
      // Unlike key A, only IOException is converted here; other runtime exceptions propagate
      // unchanged.
      throw new CommandException("Authentication Failed");
    }
    if(!result) {
      throw new CommandException("Authentication Failed");
    }
    Logger.logDebug("MFClassic", new StringBuilder("VERIFICATION: ").append(result).toString());
  }

  @Override
  public byte[] getUid()
  {
    // Returns the UID captured at createTag, not a fresh read from the card.
    Logger.logDebug("MFClassic", new StringBuilder().append("Uid : ").append(HexUtils.toHexString(uid)).toString());
    return uid;
  }

  @Override
  public byte[] readBlock(int blockIndex)
  {
    Logger.logDebug("MFClassic", new StringBuilder().append("readBlock  PARAMETERS: blockIndex:").append(blockIndex).toString());
    // getCardType is overridable, so an EV1 instance logs the Classic EV1 label. The delimiter
    // runs in each string split into three tokens for AnalyticsTracker.
    if (getCardType() == CardType.MIFAREClassic)
      AnalyticsTracker.getInstance().logEvent("Tag Operation!@#$%^&*!@#$%^&*Read block!@#$%^&*!@#$%^&*Classic");
    else if (getCardType() == CardType.MIFAREClassicEV1)
      AnalyticsTracker.getInstance().logEvent("Tag Operation!@#$%^&*!@#$%^&*Read block!@#$%^&*!@#$%^&*Classic EV1");
    else if (getCardType() == CardType.PlusSL1)
      AnalyticsTracker.getInstance().logEvent("Tag Operation!@#$%^&*!@#$%^&*Read block!@#$%^&*!@#$%^&*Plus SL1");
    try {
      return mifareClassic.readBlock(blockIndex);
    } catch (IOException e) {
      throw new TapLinxException(e);
    }
  }

  @Override
  public Connection getConnection() {
    return this.connection;
  }

  public byte[] readManufacturerBlock()
  {
    return readBlock(0);
  }
  public byte[] getManufacturerBytes(){
    // Copies the first 7 bytes of block 0; reading block 0 needs sector 0 authenticated first.
    byte[] uid=new byte[7];
    byte[] manblock= readManufacturerBlock();
    System.arraycopy(manblock,0,uid,0,7);
    return uid;
  }
  public CardType getCardType() {
    Logger.logDebug("MFClassic", new StringBuilder().append("getType PARAMETERS: Type:").append(mifareClassic.getType()).toString());
    return CardType.MIFAREClassic;
  }
}
