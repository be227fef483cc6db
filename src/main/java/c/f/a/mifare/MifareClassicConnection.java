package c.f.a.mifare;

import android.nfc.tech.MifareClassic;

import com.nfc.lib.TagInfo;
import api.Connection;
import com.nfc.lib.exceptions.NfcException;

import java.io.IOException;

public class MifareClassicConnection
  implements Connection
{
  protected static MifareClassic mifareClassic;

  public MifareClassicConnection(MifareClassic mifareClassic)
  {
    MifareClassicConnection.mifareClassic = mifareClassic;
  }

  @Override
  public TagInfo getTransport() {
    TagInfo tagInfo = new TagInfo();
    mifareClassic.getMaxTransceiveLength();
    tagInfo.uid = mifareClassic.getTag().getId();
    return tagInfo;
  }

  @Override
  public void setTimeout(long timeout) {
    mifareClassic.setTimeout((int)timeout);
  }

  @Override
  public byte[] exchange(byte[] cmd) {
    try {
      return mifareClassic.transceive(cmd);
    } catch (IOException e) {
      throw new NfcException(e, e.getMessage());
    }
  }

  @Override
  public void close()
  {
    try {
      mifareClassic.close();
    } catch (IOException e) {
      throw new NfcException(e.getMessage());
    }
  }

  @Override
  public void connect() {
    try {
      mifareClassic.connect();
    } catch (IOException e) {
      throw new NfcException(e, e.getMessage());
    }
  }

  @Override
  public boolean isConnected() {
    return mifareClassic.isConnected();
  }
}
