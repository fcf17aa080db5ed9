package com.brideza.crypt;

public class LamePacket
{
	public static byte ck(byte[] data, int offset, int size)
	{
		byte b = 0;
		for(int i = offset; i < offset + size; i++)
			b ^= data[i];
		return b;
	}
	
	public static int readB(byte[] src, int offset, byte[] dst, int size)
	{
		System.arraycopy(src, offset, dst, 0, size);
		return offset + size;
	}
	
	public static int writeB(byte[] dst, int offset, byte[] src, int size)
	{
		System.arraycopy(src, 0, dst, offset, size);
		return offset + size;
	}
	
	// A null-terminated UTF-16LE string of at most maxlen bytes; the low byte of each char goes to dst.
	public static int readS(byte[] src, int offset, byte[] dst, int maxlen)
	{
		for(int i = 0; i < maxlen; i += 2)
		{
			offset += 2;
			if((src[offset - 2] | src[offset - 1]) == 0)
				break;
			dst[i / 2] = src[offset - 2];
		}
		return offset;
	}
}
