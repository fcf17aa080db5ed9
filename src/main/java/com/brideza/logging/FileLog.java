/*
 * Appends timestamped lines to the file that name() returns. writer reopens whenever that name
 * changes and closes the old file, so subclasses can rotate files.
 */
package com.brideza.logging;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Date;

public class FileLog
{
	protected final String file;
	private String current;
	private Writer out;
	
	public FileLog(String file) throws IOException
	{
		this.file = file;
		// name() runs during construction, so an override may use only file; a path that cannot be
		// opened throws here.
		writer();
	}
	
	protected String name()
	{
		return file;
	}
	
	// Opens the file that name() gives whenever it changes.
	private Writer writer() throws IOException
	{
		String name = name();
		if(!name.equals(current))
		{
			if(out != null)
				out.close();
			Path path = Path.of(name).toAbsolutePath();
			Files.createDirectories(path.getParent());
			out = Files.newBufferedWriter(path, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			current = name;
		}
		return out;
	}
	
	public synchronized void log(String msg)
	{
		try
		{
			// %<tT reuses the same Date; an IOException is printed and never passed to the caller.
			writer().write(String.format("%tF %<tT %s%n", new Date(), msg));
			out.flush();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
}
