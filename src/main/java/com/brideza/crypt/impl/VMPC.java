/*
 * Wraps Bouncy Castle's VMPC stream cipher: setup must run before crypt, and successive crypt
 * calls continue one keystream instead of restarting it.
 */
package com.brideza.crypt.impl;

import org.bouncycastle.crypto.engines.VMPCEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class VMPC
{
	private final VMPCEngine engine = new VMPCEngine();
	
	public void setup(byte[] key, byte[] iv)
	{
		engine.init(true, new ParametersWithIV(new KeyParameter(key), iv));
	}
	
	// In place; the same call encrypts and decrypts.
	public void crypt(byte[] data, int offset, int size)
	{
		engine.processBytes(data, offset, size, data, offset);
	}
}
