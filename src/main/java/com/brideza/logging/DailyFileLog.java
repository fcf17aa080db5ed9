/*
 * Adds today's ISO date to the file name, so FileLog starts a new file each day.
 */
package com.brideza.logging;

import java.io.IOException;
import java.time.LocalDate;

public class DailyFileLog extends FileLog
{
	public DailyFileLog(String file) throws IOException
	{
		super(file);
	}
	
	@Override
	protected String name()
	{
		return file + "." + LocalDate.now();
	}
}
