package com.brideza;

import com.brideza.logging.DailyFileLog;
import com.brideza.logging.FileLog;

import java.io.IOException;

public class Log
{
	private static FileLog MAINLOG = null;
	/**
	 * If the file cannot be opened, the field stays null and its messages go to the console. Config
	 * is read once, at class load.
	 */
	static
	{
		try
		{
			MAINLOG = Config.BRIDEZA_LOG_DAILY ? new DailyFileLog(Config.BRIDEZA_LOG_FILE) : new FileLog(Config.BRIDEZA_LOG_FILE);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	private static FileLog AUDITLOG = null;
	static
	{
		try
		{
			AUDITLOG = Config.BRIDEZA_AUDIT_DAILY ? new DailyFileLog(Config.BRIDEZA_AUDIT_LOG_FILE) : new FileLog(Config.BRIDEZA_AUDIT_LOG_FILE);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Errors and info go to the console only. Warnings go to the audit file and log to the main
	 * file.
	 */
	public static void error(String msg, Throwable t)
	{
		error(msg);
		t.printStackTrace();
	}
	
	public static void error(String msg)
	{
		System.err.println("BRIDEZA - " + msg);
	}
	
	public static void info(String msg)
	{
		System.out.println("BRIDEZA - " + msg);
	}

	public static void warn(String msg)
	{
		if(AUDITLOG == null)
			error(msg);
		else
			AUDITLOG.log(msg);
	}

	public static void log(String msg)
	{
		if(MAINLOG == null)
			info(msg);
		else
			MAINLOG.log(msg);
	}
}
