/*
 * Adapts an Android MifareClassic tech object to the Connection interface. connect, exchange,
 * close and isConnected forward to it, and each IOException is rethrown as TapLinxException.
 * exchange sends raw bytes through transceive, so connect must have been called first.
 */
package c.f.a.mifare;

import android.nfc.tech.MifareClassic;

import app.desfire.CardInfo;
import api.Connection;
import exceptions.TapLinxException;

import java.io.IOException;

public class MifareClassicConnection
  implements Connection
{
  protected MifareClassic mifareClassic;

  public MifareClassicConnection(MifareClassic mifareClassic)
  {
    this.mifareClassic = mifareClassic;
  }

  @Override
  public CardInfo getTransport() {
    // The returned CardInfo carries only the UID taken from the underlying Tag.
    CardInfo tagInfo = new CardInfo();
    mifareClassic.getMaxTransceiveLength();
    tagInfo.uid = mifareClassic.getTag().getId();
    return tagInfo;
  }

  @Override
  public void setTimeout(long timeout) {
    // Android takes the timeout as an int in milliseconds, so the long is narrowed.
    mifareClassic.setTimeout((int)timeout);
  }

  @Override
  public byte[] exchange(byte[] cmd) {
    try {
      return mifareClassic.transceive(cmd);
    } catch (IOException e) {
      throw new TapLinxException(e, e.getMessage());
    }
  }

  @Override
  public void close()
  {
    try {
      mifareClassic.close();
    } catch (IOException e) {
      throw new TapLinxException(e.getMessage());
    }
  }

  @Override
  public void connect() {
    try {
      mifareClassic.connect();
    } catch (IOException e) {
      throw new TapLinxException(e, e.getMessage());
    }
  }

  @Override
  public boolean isConnected() {
    return mifareClassic.isConnected();
  }
}
