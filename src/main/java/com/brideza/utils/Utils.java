/*
 * Little-endian packing of 16- and 32-bit values, hex formatting and IPv4 lookup in text.
 */
package com.brideza.utils;

import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils
{
	private static final Pattern IP = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
	
	public static int bytesToInt(byte[] b, int offset)
	{
		// The low short comes first: bytes 78 56 34 12 give 0x12345678.
		return bytesToShort(b, offset) | bytesToShort(b, offset + 2) << 16;
	}
	
	public static int bytesToShort(byte[] b, int offset)
	{
		return b[offset] & 0xff | (b[offset + 1] & 0xff) << 8;
	}
	
	public static void intToBytes(byte[] b, int offset, int value)
	{
		shortToBytes(b, offset, value);
		shortToBytes(b, offset + 2, value >>> 16);
	}
	
	public static void shortToBytes(byte[] b, int offset, int value)
	{
		b[offset] = (byte) value;
		b[offset + 1] = (byte) (value >> 8);
	}
	
	public static String asHex(byte[] b)
	{
		return HexFormat.of().formatHex(b);
	}
	
	public static String findIP(String s)
	{
		Matcher m = IP.matcher(s);
		if(!m.find())
			throw new IllegalArgumentException("No IP in " + s);
		return m.group();
	}
}
