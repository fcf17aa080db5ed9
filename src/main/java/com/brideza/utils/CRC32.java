/*
 * Computes CRC-32 bit by bit without a table. update applies no final inversion, so calls chain
 * over chunks before done inverts the value once.
 */
package com.brideza.utils;

public class CRC32
{
	public static int update(int crc, byte[] data, int offset, int size)
	{
		for(int i = offset; i < offset + size; i++)
		{
			crc ^= data[i] & 0xff;
			for(int k = 0; k < 8; k++)
				crc = crc >>> 1 ^ 0xEDB88320 & -(crc & 1);
		}
		return crc;
	}
	
	public static int done(int crc)
	{
		return ~crc;
	}
}
