/*
 * Triple-DES block engine over javax.crypto: one Cipher, fixed at construction to ECB or CBC
 * without padding, is reinitialised by every operation, so calls on one object must not overlap.
 * encrypt and macVerify chain blocks by hand and return only the final block, with macVerify
 * adding the CMAC subkey step; decrypt and macEncrypt run a single doFinal over block-aligned
 * input; processBlocks pads with zeros or a 0x80 marker to the block size.
 */
package nxp.desfire.crypto;

import api.CardCodec;
import api.CipherEngine;
import api.CryptoFactory.CipherMode;
import api.CryptoKey;
import exceptions.CommandException;
import exceptions.PlusException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher implements CipherEngine
{
	Cipher cipher            = null;
	private Provider provider= null;
	CardCodec helper         = null;
	/**
	 * Decides whether init receives an IV; in ECB any IV argument is ignored.
	 */
	CipherMode mode;

	public DesCipher(CipherMode mode,CardCodec helper)
	{
		this.helper = helper;

		this.mode = mode;
		
		// Only ECB and CBC select a transformation; other modes leave cipher null.
		switch(mode)
		{
			case ECB:
				try
				{
					cipher = Cipher.getInstance("DESede/ECB/NoPadding");
				}
				catch (NoSuchAlgorithmException e)
				{
					// Missing algorithm or padding support surfaces as CommandException.
					throw new CommandException(e.getMessage());
				}
				catch (NoSuchPaddingException e)
				{
					throw new CommandException(e.getMessage());
				}
				break;
			case CBC:
				try
				{
					cipher = Cipher.getInstance("DESede/CBC/NoPadding");
				}
				catch (NoSuchAlgorithmException e)
				{
					throw new CommandException(e.getMessage());
				}
				catch (NoSuchPaddingException e)
				{
					throw new CommandException(e.getMessage());
				}
				break;  			
		}
	}

	/**
	 * Same as above, but binds the transformation to the given Provider, and createKey then builds
	 * keys through that provider too.
	 */
	public DesCipher(CipherMode mode,CardCodec helper,Provider provider)
	{
		this.provider  = provider;
		this.helper    = helper;
		this.mode      = mode;
		
		switch(mode)
		{
			case ECB:
				try
				{
					cipher = Cipher.getInstance("DESede/ECB/NoPadding",provider);
				}
				catch (NoSuchAlgorithmException e)
				{
					throw new CommandException(e.getMessage());
				}
				catch (NoSuchPaddingException e)
				{
					throw new CommandException(e.getMessage());
				}
				break;
			case CBC:
				try
				{
					cipher = Cipher.getInstance("DESede/CBC/NoPadding",provider);
				}
				catch (NoSuchAlgorithmException e)
				{
					throw new CommandException(e.getMessage());
				}
				catch (NoSuchPaddingException e)
				{
					throw new CommandException(e.getMessage());
				}
				break;  
		}
	}

	@Override
	public CryptoKey createKey(byte []keyData)
	{
		// Used as is without a provider; with one, it is replaced by the provider's own key
		// object.
		SecretKey  key = new SecretKeySpec(keyData, "DESede");

		if(provider != null)
		{
			try
			{
				SecretKeySpec ks = new SecretKeySpec(keyData, "DESede");
				SecretKeyFactory kf = SecretKeyFactory.getInstance("DESede",provider);
				key  = kf.generateSecret(ks);
			}
			catch (NoSuchAlgorithmException | InvalidKeySpecException e)
			{
				// A provider that cannot convert the key is only logged, and the SecretKeySpec
				// from above is kept.
				Logger.getLogger("AcmeNfcLib-DESCryptoGram").log(Level.INFO,"Error", e);
			}
		}
		
		DesKey des = new DesKey();
		des.setKey(key);
		return des;
	};

	@Override
	public byte[] encrypt(CryptoKey ks, byte[] data)
	{
		Key key = ((DesKey)ks).getKey();
		
		IvParameterSpec iv;
		
		// The IV is all zeros and no per-call IV is taken; the DESede block size is 8.
		byte[] ibyte = new byte[cipher.getBlockSize()];
	    
		iv = new IvParameterSpec(ibyte);

		try
		{
			if(mode == CipherMode.CBC)
			{
				cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			}
			else
			{
				cipher.init(Cipher.ENCRYPT_MODE, key);
			}
		}
		catch (InvalidKeyException e)
		{
			throw new CommandException(e.getMessage());
		}
		catch (InvalidAlgorithmParameterException e)
		{
			throw new CommandException(e.getMessage());
		}
		
		byte [] encrypted = null;
		byte [] tempBuff = null;
		byte [] inBuf = null;
		
		int l = cipher.getBlockSize();
		
		byte [] xorBuff = new byte[l];
		
		int srcPos = 0;
		
		// Zero-pads to whole blocks, e.g. 13 bytes become 16 and the loop runs twice.
		inBuf = processBlocks(data,CipherAlgorithm.METHOD1,0);
	
		while(srcPos < inBuf.length)
		{
			try
			{
				// doFinal resets the cipher to its zero IV after each block, so chaining comes
				// only from this XOR with the previous output, the same in ECB and CBC.
				tempBuff = helper.xorBytes(xorBuff,Arrays.copyOfRange(inBuf,srcPos,srcPos+l));
				
				encrypted  = cipher.doFinal(tempBuff);
				
				xorBuff = encrypted;
				
				srcPos += l;
			}
			catch (IllegalBlockSizeException e)
			{
				throw new CommandException(e.getMessage());
			}
			catch (BadPaddingException e)
			{
				throw new CommandException(e.getMessage());
			}
		}
		
		// Only the last cipher block is returned, not the full ciphertext.
		return xorBuff;
	}
	
	@Override
	public byte[] decrypt(CryptoKey kc,byte[] iv, byte[] data)
	{
		Key key = ((DesKey)kc).getKey();
		
		// A null iv means all zeros; in ECB mode the iv is unused.
		byte [] ibyte = iv;
		
		if(iv == null)
		{
			ibyte = new byte[cipher.getBlockSize()];
		}
		
		IvParameterSpec ivSpec = new IvParameterSpec(ibyte);

		try
		{
			if(mode == CipherMode.CBC)
			{
				cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
			}
			else
			{
				cipher.init(Cipher.DECRYPT_MODE, key);
			}
		}
		catch (InvalidKeyException e)
		{
			throw new CommandException(e.getMessage());
		}
		catch (InvalidAlgorithmParameterException e)
		{
			throw new CommandException(e.getMessage());
		}

		try
		{
			// NoPadding needs data in whole 8-byte blocks, otherwise IllegalBlockSizeException is
			// raised as CommandException.
			return cipher.doFinal(data);
		}
		catch (IllegalBlockSizeException e)
		{
			throw new CommandException(e.getMessage());
		}
		catch (BadPaddingException e)
		{
			throw new CommandException(e.getMessage());
		}
	}

	@Override
	public byte[] processBlocks(byte[] data,CipherAlgorithm padType, int initialValue)
	{		
		if(data == null)
		{
			return data;
		}
		
		if(data.length == 0)
		{
			return data;
		}
		
		byte [] res   = data;
		byte [] block = null;
		
		int l         = getBlockSize();

		// Pad count to the next multiple of l after counting initialValue extra bytes, e.g. length
		// 10 with l 8 gives (8-10%8)%8 = 6, and length 16 gives 0.
		int padCount = (l-(data.length+initialValue)%l)%l;  
		
		switch(padType)
		{
			case METHOD1:
				{
					// METHOD1 always returns a new zero-filled array, even when no padding is
					// needed, and the initialValue bytes sit as zeros after the data.
					block = new byte[data.length+initialValue+padCount];
					System.arraycopy(data, 0, block, 0, data.length);

					res = block;
				}
				break;
			case METHOD2:
				// METHOD2 writes 0x80 right after the data, e.g. 5 bytes become data, 80, 00, 00
				// in 8; aligned input is returned as the same array with no marker.
				if(padCount > 0)
				{
					block = new byte[data.length+initialValue+padCount];
					System.arraycopy(data, 0, block, 0, data.length);
					block[data.length] = (byte)0x80; 

					res = block;
				}
				break;
		}	
		
		return res;
	}

	@Override
	public byte[] macDecrypt(CryptoKey kc,byte[] iv, byte[] data)
	{
		// Always throws, whatever the arguments.
		throw new PlusException("This method is not implemented , please use getNISTCMAC instead");
	}

	@Override
	public byte[] macEncrypt(CryptoKey kc,byte[] iv, byte[] data)
	{
		// Encrypts the whole input in one doFinal and returns every ciphertext block; a null iv
		// starts the chain from zeros, and the input must already be block-aligned.
		Key key = ((DesKey)kc).getKey();
		
		IvParameterSpec ivSpec;
		
		byte [] ibyte = iv;
		
		if(iv == null)
		{
			ibyte =  new byte[cipher.getBlockSize()];
		}
	    
		ivSpec = new IvParameterSpec(ibyte);

		try
		{
			if(mode == CipherMode.CBC)
			{
				cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
			}
			else
			{
				cipher.init(Cipher.ENCRYPT_MODE, key);
			}
		}
		catch (InvalidKeyException e)
		{
			throw new CommandException(e.getMessage());
		}
		catch (InvalidAlgorithmParameterException e)
		{
			throw new CommandException(e.getMessage());
		}

		try
		{
			return cipher.doFinal(data);
		}
		catch (IllegalBlockSizeException e)
		{
			throw new CommandException(e.getMessage());
		}
		catch (BadPaddingException e)
		{
			throw new CommandException(e.getMessage());
		}
	}

	/**
	 * CBC encryption from iv, as macEncrypt does it.
	 */
	@Override
	public byte[] encryptWithIv(CryptoKey key, byte[] src, byte[] iv)
	{
		return macEncrypt(key, iv, src);
	}

	@Override
	public byte[] macVerify(CryptoKey kc,byte[] data, byte[] iv)
	{
		// Computes a CMAC over data: derive K1 and K2 from the key, pad or mask the last block,
		// then chain all blocks from iv and return the final block as the tag.
		Key key = ((DesKey)kc).getKey();
		
		IvParameterSpec ivSpec;

		int blockSize = cipher.getBlockSize();

		byte [] ibyte = iv;

		if(iv == null)
		{
			ibyte = new byte[cipher.getBlockSize()];	
			Arrays.fill(ibyte, (byte)0);
		}
		
		byte [] tempBuff = null;
		byte [] inBuf = null;
		
		// an empty message is one zero block that the 0x80 padding below fills
		inBuf = data.length == 0 ? new byte[blockSize] : processBlocks(data,CipherAlgorithm.METHOD1,0);
		
		int l = cipher.getBlockSize();

		byte[]subKey1    = new byte[blockSize];
		byte[]subKey2    = new byte[blockSize];

		try
		{
			if(mode == CipherMode.CBC)
			{
				// a zero IV: the chain below is done by hand, block by block
				ivSpec = new IvParameterSpec(new byte[blockSize]);
				cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
			}
			else
			{
				cipher.init(Cipher.ENCRYPT_MODE, key);
			}
		}
		catch (InvalidKeyException e)
		{
			throw new CommandException(e.getMessage());
		}
		catch (InvalidAlgorithmParameterException e)
		{
			throw new CommandException(e.getMessage());
		}

		// calculate the subKeys
		// K1
		byte[] ek = new byte[blockSize];

		byte[] L = null;	
		
		try
		{
			// Encrypting the zero block gives L, the base from which both subkeys are shifted.
			ek = cipher.doFinal(ek);
			L = ek;
		}
		catch (IllegalBlockSizeException e)
		{
			throw new CommandException(e.getMessage());
		}
		catch (BadPaddingException e)
		{
			throw new CommandException(e.getMessage());
		}

		System.arraycopy(helper.shiftLeft(ek), 0, subKey1, 0, blockSize);

		// When the shifted-out top bit is set, the constant is XORed into the last byte; with
		// DESede's 8-byte block rb is 0x1b, as 0x87 applies only to 16-byte blocks.
		if ((ek[0] & 0x80) != 0)
		{
			int rb = 0x87; 

			if(blockSize != 16)
			{
				rb = 0x1b; 
			}

			subKey1[blockSize-1] ^= rb;
		}

		// complete last block takes K1, otherwise pad it and derive K2
		if(data.length > 0 && data.length%blockSize == 0)
		{
			tempBuff = helper.xorBytes(Arrays.copyOfRange(inBuf, inBuf.length-blockSize, inBuf.length), subKey1);
			System.arraycopy(tempBuff, 0, inBuf, inBuf.length-blockSize, blockSize);
		}
		else
		{
			// Marker after the data, e.g. 5 bytes put 0x80 at index 5 of the zero-padded 8, and
			// empty data puts it at index 0.
			inBuf[data.length] = (byte)0x80;

			// K2 is K1 shifted left once more, with the same conditional constant.
			System.arraycopy(helper.shiftLeft(subKey1), 0, subKey2, 0, blockSize);

			if ((subKey1[0] & 0x80) != 0)
			{
				int rb = 0x87; 

				if(blockSize != 16)
				{
					rb = 0x1b; 
				}

				subKey2[blockSize-1] ^= rb;
			}

			tempBuff = helper.xorBytes(Arrays.copyOfRange(inBuf, inBuf.length-blockSize, inBuf.length), subKey2);
			System.arraycopy(tempBuff, 0, inBuf, inBuf.length-blockSize, blockSize);
		}

		int srcPos = 0;
		
		// Chaining starts from the caller's iv, unlike encrypt, which always starts from zeros.
		byte [] xorBuff = ibyte;
		
		while(srcPos < inBuf.length)
		{
			try
			{
				tempBuff = helper.xorBytes(xorBuff,Arrays.copyOfRange(inBuf,srcPos,srcPos+l));
				
				L  = cipher.doFinal(tempBuff);
				
				xorBuff = L;
				
				srcPos += l;
			}
			catch (IllegalBlockSizeException e)
			{
				throw new CommandException(e.getMessage());
			}
			catch (BadPaddingException e)
			{
				throw new CommandException(e.getMessage());
			}
		}

		// L holds the last chained block; inBuf always has at least one block, so the loop runs at
		// least once.
		return L;
	}

	@Override
	public int getBlockSize()
	{
		return cipher.getBlockSize();
	}
	
}
