package c.f.a.mifare;

import api.CardInfo;
import api.Connection;

public abstract interface MifareOperations extends CardInfo
{
  @Override
  public abstract byte[] getUid();

  public abstract void authenticateKeyA(int paramInt, byte[] paramArrayOfByte);

  public abstract void authenticateKeyB(int paramInt, byte[] paramArrayOfByte);

  public abstract byte[] readBlock(int paramInt);

  public abstract Connection getConnection();
}
