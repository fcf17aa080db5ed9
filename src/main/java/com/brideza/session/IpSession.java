package com.brideza.session;

public class IpSession
{
	private boolean recorded;
	private int token;
	private int crc32;
	
	public IpSession(String ip)
	{
	}
	
	public synchronized void setData(int token, int crc32)
	{
		recorded = true;
		this.token = token;
		this.crc32 = crc32;
	}
	
	// False for a replay of the packet recorded last.
	public synchronized boolean isUnique(int token, int crc32)
	{
		return !recorded || token != this.token || crc32 != this.crc32;
	}
}
