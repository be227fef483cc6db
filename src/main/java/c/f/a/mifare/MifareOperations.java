/*
 * Card operations shared by the Classic wrappers: the UID, key A or key B sector authentication,
 * block reads by block index, and the raw Connection.
 */
package c.f.a.mifare;

import api.CardInfo;
import api.Connection;

public abstract interface MifareOperations extends CardInfo
{
  @Override
  public abstract byte[] getUid();

  public abstract void authenticateKeyA(int sectorIndex, byte[] key);

  public abstract void authenticateKeyB(int sectorIndex, byte[] key);

  public abstract byte[] readBlock(int blockIndex);

  public abstract Connection getConnection();
}
