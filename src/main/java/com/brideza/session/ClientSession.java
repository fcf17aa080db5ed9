/*
 * Holds one checked client's ip, hex hwid, account and token, all fixed at construction, plus
 * flags that can change later.
 */
package com.brideza.session;

public class ClientSession
{
	private final String ip;
	private final String hwid;
	private final String account;
	private final int token;
	private int flags;
	
	public ClientSession(String ip, String hwid, String account, String osid, int count, int token, int version, int patch)
	{
		this.ip = ip;
		this.hwid = hwid;
		this.account = account;
		this.token = token;
	}
	
	public String getIP()
	{
		return ip;
	}
	
	public String getHWID()
	{
		return hwid;
	}
	
	public String getAccount()
	{
		return account;
	}
	
	public int getToken()
	{
		return token;
	}
	
	public int getFlags()
	{
		return flags;
	}
	
	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	
	@Override
	public String toString()
	{
		// Log lines embed this text and the tests search for it, so keep its form.
		return "[account: " + account + ", ip: " + ip + ", hwid: " + hwid + "]";
	}
}
