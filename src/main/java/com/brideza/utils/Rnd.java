/*
 * Fills byte arrays from one shared SecureRandom instance.
 */
package com.brideza.utils;

import java.security.SecureRandom;

public class Rnd
{
	private static final SecureRandom RANDOM = new SecureRandom();
	
	public static void nextBytes(byte[] b)
	{
		RANDOM.nextBytes(b);
	}
}
