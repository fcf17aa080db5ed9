/*
 * Closes any AutoCloseable, skipping null and swallowing any exception close throws.
 */
package com.brideza.utils;

public class DBUtils
{
	public static void closeQuietly(AutoCloseable c)
	{
		try
		{
			if(c != null)
				c.close();
		}
		catch(Exception e)
		{
		}
	}
}
