/*
 * Validates an encrypted 256-byte check packet from a game client and builds the encrypted
 * 1025-byte reply. checkClient decrypts the packet with VMPC and verifies a one-byte check and a
 * CRC32. It then parses the token, HWID, account, flags, version, patch and instance count, and
 * applies config ranges, the HWID ban list, per-IP replay detection and flag-driven penalties
 * before returning a ClientSession. assembleAnswer turns that session's token and flags plus a
 * caller key into the reply. The deprecated pair passes the session through a thread-local, so
 * both must run on the same thread, check first.
 */
package com.brideza;

import com.brideza.crypt.LamePacket;
import com.brideza.crypt.impl.VMPC;
import com.brideza.session.ClientSession;
import com.brideza.session.IpSession;
import com.brideza.utils.CRC32;
import com.brideza.utils.DBUtils;
import com.brideza.utils.Rnd;
import com.brideza.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

public class BrideZa
{
	/**
	 * Bit masks tested against the 16-bit flags field parsed by checkClient; CLIENT_POST_MOD only
	 * selects the "(2)" wording of the warnings.
	 */
	public static int CLIENT_CORE_FILES_CHANGED_FLAG = 0x01;
	public static int CLIENT_SANDBOXED_FLAG = 0x02;
	public static int CLIENT_IGBOT_FLAG = 0x04;
	public static int CLIENT_HACKER_FLAG = 0x08;
	public static int CLIENT_VM_FLAG = 0x10;
	public static int CLIENT_UPDATER_FLAG = 0x20;
	public static int CLIENT_DEFAULT_DECRYPT = 0x40;
	public static int CLIENT_BADAPP_FOUND = 0x80;
	// flags
	public static int CLIENT_POST_MOD = 0x1000;
	
	/**
	 * Eager singleton: creating it at class load forces BanList to initialise and sets the system
	 * property that isEnabled reads.
	 */
	private static final BrideZa _instance = new BrideZa();
	
	public static final BrideZa getInstance()
	{
	    return _instance;
	}
	
	private BrideZa()
	{
		// forcing BanList instance
		BanList.getInstance();
		System.setProperty("com.brideza.enabled", "true");
	}
	
	/**
	 * Returns true only when both numbers fall inside the configured inclusive ranges. Zero and
	 * values above Short.MAX_VALUE are rejected first, and versions under 19000 are shifted by
	 * 190000, so 1234 is compared as 191234.
	 */
	public boolean checkVersion(int version, int patch)
	{
		if(version == 0 || version > Short.MAX_VALUE || patch > Short.MAX_VALUE)
		{
			return false;
		}
		if(version < 19000)
			version += 190000;
		if(version < Config.BRIDEZA_MIN_VERSION || version > Config.BRIDEZA_MAX_VERSION)
		{
			return false;
		}
		if(patch < Config.BRIDEZA_MIN_PATCH_VERSION || patch > Config.BRIDEZA_MAX_PATCH_VERSION)
			return false;
		return true;
	}
	
	/**
	 * check needs at least four bytes. check[0] must equal LamePacket.ck over the first 256 bytes
	 * of data, patch is check[1] XOR data[0], and version is little-endian check[2..3] XORed with
	 * little-endian check[0..1]. Example: check {0x10, 0x05, 0x30, 0x4B} gives mask 0x0510 and raw
	 * 0x4B30, so version is 0x4E20, or 20000.
	 */
	public boolean checkData(byte[] data, byte[] check)
	{
		if(data == null || check == null)
			return false;
		byte b = LamePacket.ck(data, 0, 256);
		if(b != check[0])
		{
			if(Config.DEBUG)
				Log.error("Incorrect data : " + Utils.asHex(data) + " " + b + "<>" + check[0]);
			return false;
		}
		int patch = check[1] ^ data[0];
		int mask = (check[1] & 0xff) << 8 | check[0] & 0xff;
		int version = (check[3] & 0xff) << 8 | check[2] & 0xff;
		version = version ^ mask;
		if(!checkVersion(version, patch))
		{
			if(Config.DEBUG)
				Log.error("Incorrect version : " + version + " or patch : " + patch);
			return false;
		}
		return true;
	}
	
	/**
	 * Holds one IpSession per client IP, created the first time that IP is seen; access is guarded
	 * by locking the map itself.
	 */
	private final Map<String, IpSession> ipSessions = new HashMap<String, IpSession>(1000);
	private DataSource dataSource;
	
	/**
	 * Looked up once from the first client object passed in and reused for every later call.
	 */
	@Deprecated
	private Method getIpAddr = null;
	/**
	 * Carries the session accepted by the deprecated checkClient until the deprecated
	 * assembleAnswer on the same thread takes and clears it.
	 */
	private final ThreadLocal<ClientSession> currentSession = new ThreadLocal<ClientSession>();
	
	public ClientSession getCurrentSession()
	{
		return currentSession.get();
	}
	
	/**
	 * Gets the IP by invoking the configured no-arg method on client and passing its String result
	 * to Utils.findIP, then delegates to checkClient(String, byte[]). Failure to find or call the
	 * method returns false.
	 */
	@Deprecated
	public boolean checkClient(Object client, byte[] data, byte[] check) throws Exception
	{
		if(getIpAddr == null)
			try
			{
				getIpAddr = client.getClass().getMethod(Config.BRIDEZA_GETIP_METHODNAME);
			}
			catch(Exception e)
			{
				Log.error("BrideZa: Method not found : String " + Config.BRIDEZA_GETIP_METHODNAME + "() !");
				return false;
			}
		
		String ip;
		try
		{
			ip = Utils.findIP((String) getIpAddr.invoke(client));
		}
		catch(Exception e)
		{
			Log.error("Cannot find ip " + client.toString() + "!");
			return false;
		}
		
		ClientSession clientSession = checkClient(ip, data);
		if(clientSession != null)
			currentSession.set(clientSession);
		
		return clientSession != null;
	}
	
	/**
	 * Builds a fresh VMPC state on each call, so each buffer starts at the beginning of the
	 * keystream for the key and IV. The client pair is used on requests and the server pair on
	 * replies.
	 */
	public static void crypt(byte[] data, int offset, int size, byte[] key, byte[] iv)
	{
		VMPC c = new VMPC();
		c.setup(key, iv);
		c.crypt(data, offset, size);
	}
	
	/**
	 * Decrypts data in place, so the caller's buffer is changed even when null is returned. Null
	 * means rejection. Config and the ban list are reloaded on every call.
	 */
	public ClientSession checkClient(String ip, byte[] data) throws Exception
	{
		Config.reload();
		
		crypt(data, 0, 256, Config.BRIDEZA_CLIENT_CRYPT_KEY, Config.BRIDEZA_CLIENT_CRYPT_IV);
		
		// Byte 255 holds a check over bytes 0 to 254; the field parser starts at byte 1.
		if(LamePacket.ck(data, 0, 255) != data[255])
		{
			if(Config.DEBUG)
				Log.error("Client [ip: " + ip + "] has sent incorrect data.");
			return null;
		}
		
		// Fields from byte 1: token 4, HWID 16, account via readS, flags 2, version 2, patch 1,
		// instance count 1, a 16-byte block, then a CRC32 of everything before it, byte 0
		// included.
		int offset = 1;
		// HWID - 16 bytes
		byte[] hwid = new byte[16];
		byte[] tmp = new byte[32];
		int crc32 = 0;
		String account = null;
		String osid = null;
		int token;
		int flags;
		int version;
		int patch;
		int count;
		
		try
		{
			offset = LamePacket.readB(data, offset, tmp, 4);
			token = Utils.bytesToInt(tmp, 0);
			offset = LamePacket.readB(data, offset, hwid, 16);
			// Clears the token bytes so they cannot leak into the account string, which is trimmed
			// and lower-cased.
			Arrays.fill(tmp, (byte) 0);
			offset = LamePacket.readS(data, offset, tmp, 64);
			account = new String(tmp).trim().toLowerCase();
			offset = LamePacket.readB(data, offset, tmp, 2);
			flags = Utils.bytesToShort(tmp, 0);
			offset = LamePacket.readB(data, offset, tmp, 2);
			version = Utils.bytesToShort(tmp, 0);
			offset = LamePacket.readB(data, offset, tmp, 1);
			// patch and count come from a signed byte, so values above 127 read as negative.
			patch = tmp[0];
			offset = LamePacket.readB(data, offset, tmp, 1);
			count = tmp[0];
			offset = LamePacket.readB(data, offset, tmp, 16);
			// The checksum is computed before the stored CRC is read and covers bytes 0 up to the
			// end of the 16-byte block.
			int checksum = CRC32.done(CRC32.update(-1, data, 0, offset));
			offset = LamePacket.readB(data, offset, tmp, 4);
			crc32 = Utils.bytesToInt(tmp, 0);
			if(crc32 != checksum)
			{
				if(Config.DEBUG)
					Log.error("Client [ip: " + ip + "] has sent incorrect data. Wrong checksum.");
				return null;
			}
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			// A malformed field that makes a LamePacket read run past the array is treated as bad
			// data, not as an error.
			if(Config.DEBUG)
				Log.error("Client [ip: " + ip + "] has sent incorrect data. Error while reading.");
			return null;
		}
		
		if(version < 19000)
			version += 190000;
		
		ClientSession clientSession = new ClientSession(ip, Utils.asHex(hwid), account, osid, count, token, version, patch);
		
		if(version < Config.BRIDEZA_MIN_VERSION || version > Config.BRIDEZA_MAX_VERSION)
		{
			Log.warn("Client " + clientSession + " " + " has incorrect module version : " + version + ".");
			return null;
		}
		if(patch < Config.BRIDEZA_MIN_PATCH_VERSION || patch > Config.BRIDEZA_MAX_PATCH_VERSION)
		{
			Log.warn("Client " + clientSession + " " + " has incorrect patch version : " + patch + ".");
			return null;
		}
		
		//reloading bans
		BanList.getInstance().reload();
		
		if(BanList.getInstance().isHWIDBanned(hwid))
		{
			Log.warn("Client " + clientSession + " banned by hwid.");
			return null;
		}
		
		IpSession ipSession;
		
		// Get-or-create under the map lock, so two threads seeing a new IP share one IpSession.
		synchronized(ipSessions)
		{
			if((ipSession = ipSessions.get(ip)) == null)
				ipSessions.put(ip, ipSession = new IpSession(ip));
		}
		
		// Replay check on the token and CRC pair for this IP. Penalty 0 only logs, any other value
		// rejects, and 2 also bans the HWID. The hacker, IG-bot and bad-app checks below use the
		// same scheme.
		if(!ipSession.isUnique(token, crc32))
		{
			Log.warn("Client " + clientSession + " has sent duplicate packet.");
			if(Config.BRIDEZA_PENALTY_HACKER == 2)
				BanList.getInstance().addHWID(hwid, ip, account, "packet hacker");
			if(Config.BRIDEZA_PENALTY_HACKER != 0)
				return null;
		}
		
		// Recorded even when a duplicate was let through, and before the remaining checks, so a
		// packet rejected later still counts for replay detection.
		ipSession.setData(token, crc32);
		
		if(count > Config.BRIDEZA_MAX_INSTANCES)
		{
			Log.warn("Client " + clientSession + " exceed maximum of allowed loaded instances : " + count + ".");
			return null;
		}
		
		if(!Config.BRIDEZA_ALLOW_CHANGED_CORE_FILES && (flags & CLIENT_CORE_FILES_CHANGED_FLAG) == CLIENT_CORE_FILES_CHANGED_FLAG)
		{
			Log.warn("Client " + clientSession + " has modified client files.");
			return null;
		}
		
		if(!Config.BRIDEZA_ALLOW_SANDBOXED_CLIENT && (flags & CLIENT_SANDBOXED_FLAG) == CLIENT_SANDBOXED_FLAG)
		{
			Log.warn("Client " + clientSession + " has isolated environment.");
			return null;
		}
		
		if(!Config.BRIDEZA_ALLOW_VM_CLIENT && (flags & CLIENT_VM_FLAG) == CLIENT_VM_FLAG)
		{
			Log.warn("Client " + clientSession + " running under VM.");
			return null;
		}
		
		// Unlike the other flag checks, this one rejects when the bit is absent.
		if(!Config.BRIDEZA_ALLOW_CLIENT_WO_UPDATER && (flags & CLIENT_UPDATER_FLAG) != CLIENT_UPDATER_FLAG)
		{
			Log.warn("Client " + clientSession + " running without updater.");
			return null;
		}
		
		if((flags & CLIENT_HACKER_FLAG) == CLIENT_HACKER_FLAG)
		{
			if((flags & CLIENT_POST_MOD) == CLIENT_POST_MOD)
				Log.warn("Client " + clientSession + " has hacked client(2).");
			else
				Log.warn("Client " + clientSession + " has hacked client.");
			if(Config.BRIDEZA_PENALTY_HACKER == 2)
				BanList.getInstance().addHWID(hwid, ip, account, "client hacking attempt");
			if(Config.BRIDEZA_PENALTY_HACKER != 0)
				return null;
		}
		
		if((flags & CLIENT_IGBOT_FLAG) == CLIENT_IGBOT_FLAG)
		{
			if((flags & CLIENT_POST_MOD) == CLIENT_POST_MOD)
				Log.warn("Client " + clientSession + " is using IG bot(2).");
			else
				Log.warn("Client " + clientSession + " is using IG bot.");
			if(Config.BRIDEZA_PENALTY_IG == 2)
				BanList.getInstance().addHWID(hwid, ip, account, "IG bot");
			if(Config.BRIDEZA_PENALTY_IG != 0)
				return null;
		}
		
		if((flags & CLIENT_BADAPP_FOUND) == CLIENT_BADAPP_FOUND)
		{
			if((flags & CLIENT_POST_MOD) == CLIENT_POST_MOD)
				Log.warn("Client " + clientSession + " is using clicker/cheat(2).");
			else
				Log.warn("Client " + clientSession + " is using clicker/cheat.");
			if(Config.BRIDEZA_PENALTY_BADAPP == 2)
				BanList.getInstance().addHWID(hwid, ip, account, "bad application detected");
			if(Config.BRIDEZA_PENALTY_BADAPP != 0)
				return null;
		}
		
		// Flags are stored only on acceptance, so assembleAnswer echoes the flags of a packet that
		// passed every check.
		clientSession.setFlags(flags);
		
		Log.log("Client " + clientSession + " connected.");
		if(Config.BRIDEZA_ENABLE_DATABASE_LOG)
		{
			// Creates the DataSource once, from the configured class name, under the instance
			// lock. Reflection errors here are not caught and leave checkClient as exceptions.
			synchronized(this)
			{
				if(dataSource == null)
					dataSource = (DataSource) Class.forName(Config.DATABASE_DATASOURCE).newInstance();
			}
			Connection conn = null;
			PreparedStatement stmt = null;
			try
			{
				conn = dataSource.getConnection();
				stmt = conn.prepareStatement("INSERT INTO hwid_log (server_id, time, account, ip, hwid) VALUES(?, NOW(), ?, ?, ?)");
				stmt.setInt(1, Config.BRIDEZA_LOG_SERVER_ID);
				stmt.setString(2, clientSession.getAccount());
				stmt.setString(3, clientSession.getIP());
				stmt.setString(4, clientSession.getHWID());
				stmt.execute();
			}
			catch(SQLException e)
			{
				// A failed insert is only logged; the session is still returned.
				Log.error("Error while database operation!", e);
			}
			finally
			{
				DBUtils.closeQuietly(stmt);
				DBUtils.closeQuietly(conn);
			}
		}
		return clientSession;
	}
	
	/**
	 * Takes and clears the thread-local session, then copies the 1025-byte answer into data, which
	 * must be at least that long.
	 */
	@Deprecated
	public boolean assembleAnswer(Object client, byte[] key, byte[] data) throws Exception
	{
		ClientSession clientSession = currentSession.get();
		currentSession.remove();
		
		byte[] answer = assembleAnswer(clientSession, key);
		
		System.arraycopy(answer, 0, data, 0, answer.length);
		return true;
	}
	
	/**
	 * Fields from byte 1: token 4, key 64 (key must hold that many bytes), flags 2, 14 zero bytes,
	 * then a CRC32 of bytes 0 to 84 at bytes 85 to 88. Byte 1023 gets a check over bytes 0 to
	 * 1022, bytes 0 to 1023 are encrypted with the server key, and byte 1024 gets a check over the
	 * encrypted bytes.
	 */
	public byte[] assembleAnswer(ClientSession clientSession, byte[] key) throws Exception
	{
		// LamePacket - 1024 byte
		byte[] data = new byte[1025];
		// The random fill covers byte 0 and every byte after the CRC, and byte 0 feeds both the
		// CRC and the checks.
		Rnd.nextBytes(data);
		int offset = 1;
		int token = clientSession.getToken();
		int flags = clientSession.getFlags();
		
		byte[] tmp = new byte[16];
		Utils.intToBytes(tmp, 0, token);
		
		offset = LamePacket.writeB(data, offset, tmp, 4); 
		offset = LamePacket.writeB(data, offset, key, 64); // Key
		Utils.shortToBytes(tmp, 0, flags);
		offset = LamePacket.writeB(data, offset, tmp, 2); 
		Arrays.fill(tmp, (byte) 0);
		offset = LamePacket.writeB(data, offset, tmp, 14); 
		// doing crc32
		int checksum = CRC32.done(CRC32.update(-1, data, 0, offset)); 
		Utils.intToBytes(tmp, 0, checksum);
		offset = LamePacket.writeB(data, offset, tmp, 4); 
		// ending
		data[1023] = LamePacket.ck(data, 0, 1023);
		crypt(data, 0, 1024, Config.BRIDEZA_SERVER_CRYPT_KEY, Config.BRIDEZA_SERVER_CRYPT_IV);
		data[1024] = LamePacket.ck(data, 0, 1024);
		return data;
	}
	
	/**
	 * Fetches a text notice for the configured version and prints each line to the console. Any
	 * network or read error is silently ignored.
	 */
	@SuppressWarnings("resource")
	public static void checkUpdates()
	{
		BufferedReader in = null;
		try
		{
			URL url = new URL("http://www.vendor.example/updates-" + Config.BRIDEZA_VERSION + ".php");
			URLConnection conn = url.openConnection();
			conn.setDefaultUseCaches(false);
			conn.setRequestProperty("User-Agent", "BrideZa/" + Config.BRIDEZA_CLIENT_ID);
			in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line;
			while((line = in.readLine()) != null)
				Log.info(line);
		}
		catch(Exception e)
		{
		}
		finally
		{
			if(in != null)
			{
				try
				{
					in.close();
				}
				catch(Exception e)
				{
				}
			}
		}
	}

	/**
	 * True once the singleton has been created in this JVM, because its constructor sets the
	 * property.
	 */
	public static boolean isEnabled()
	{
		return Boolean.parseBoolean(System.getProperty("com.brideza.enabled", "false"));
	}
	
	/**
	 * The first argument names a class whose static main receives the remaining arguments. That
	 * main runs only after config is loaded and the singleton exists, and checkUpdates runs after
	 * it returns.
	 */
	public static void main(String[] args) throws Throwable
	{
		if(args.length == 0)
		{
			Log.error("Main class not specified!");
			return;
		}
		Class<?> clazz = null;
		try
		{
			clazz = Class.forName(args[0]);
		}
		catch(Exception e)
		{}
		if(clazz == null)
		{
			Log.error("Main class not found : " + args[0] + "!");
			return;
		}
		Config.load();
		getInstance();
		Method main = clazz.getDeclaredMethod("main", String[].class);
		// Example: {"a.Main", "x"} becomes {"x"}.
		args = Arrays.copyOfRange(args, 1, args.length);
		main.invoke(null, new Object[] { args });
		checkUpdates();
	}
}
