/*
 * Holds banned hwids as hex strings. The constructor and reload read FILE into a fresh set,
 * isHWIDBanned looks one up, and addHWID adds one to memory and appends a line to the file. reload
 * swaps in the whole set through the volatile field, so readers see either the old set or the new
 * one. On a read error other than a missing file, reload keeps the old set.
 */
package com.brideza;

import com.brideza.utils.Utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BanList
{
	// One ban a line: hwid as hex, ip, account and reason. A missing file means no bans.
	public static String FILE = "config/hwid_bans.txt";
	private static final BanList _instance = new BanList();
	private volatile Set<String> hwids = ConcurrentHashMap.newKeySet();
	
	public static BanList getInstance()
	{
		return _instance;
	}
	
	private BanList()
	{
		reload();
	}
	
	public void reload()
	{
		Set<String> set = ConcurrentHashMap.newKeySet();
		try
		{
			// Only the first whitespace-separated token of each line is kept, so the rest of the
			// line is free text.
			for(String line : Files.readAllLines(Path.of(FILE)))
				set.add(line.trim().split("\\s+")[0]);
		}
		catch(NoSuchFileException e)
		{
		}
		catch(IOException e)
		{
			Log.error("Cannot read " + FILE, e);
			return;
		}
		hwids = set;
	}
	
	public boolean isHWIDBanned(byte[] hwid)
	{
		return hwids.contains(Utils.asHex(hwid));
	}
	
	public synchronized void addHWID(byte[] hwid, String ip, String account, String reason)
	{
		String hex = Utils.asHex(hwid);
		// The ban counts at once, even if the file write below fails.
		hwids.add(hex);
		try
		{
			Files.writeString(Path.of(FILE), hex + " " + ip + " " + account + " " + reason + System.lineSeparator(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		catch(IOException e)
		{
			Log.error("Cannot write " + FILE, e);
		}
	}
}
