/*
 * Drives BrideZa with packets built by GameServer.packet and checks acceptance, rejection,
 * penalties, bans, the answer layout, logs, the database log and main. All tests share the static
 * token counter and the BrideZa and BanList singletons. Each packet therefore gets a new token,
 * and bans pile up in target/hwid_bans.txt; random hwids keep them apart.
 */
package com.brideza;

import static org.junit.jupiter.api.Assertions.*;

import com.brideza.crypt.LamePacket;
import com.brideza.session.ClientSession;
import com.brideza.utils.Rnd;
import com.brideza.utils.Utils;

import gameserver.GameServer;

import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.CRC32;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class BrideZaTest
{
	static final int GOOD = BrideZa.CLIENT_UPDATER_FLAG;
	/**
	 * packet pre-increments it, so afterwards it holds that packet's token for the asserts to
	 * compare.
	 */
	static int token;
	static String[] mainArgs;
	
	// The shipped config with logs under target/ and the given overrides; checkClient reloads it.
	static void configure(String... pairs) throws Exception
	{
		// Points both files under target/ so the shipped config is only read and test bans stay
		// out of config/.
		Config.CONFIG_FILE = "target/brideza.properties";
		BanList.FILE = "target/hwid_bans.txt";
		// Each call starts from the shipped file, so earlier overrides give way only where that
		// file names the key; Config.load keeps fields it has no key for.
		Properties p = load("config/brideza.properties");
		p.setProperty("BRIDEZA_LOG_FILE", "target/log/main.log");
		p.setProperty("BRIDEZA_AUDIT_LOG_FILE", "target/log/audit.log");
		for(int i = 0; i < pairs.length; i += 2)
			p.setProperty(pairs[i], pairs[i + 1]);
		try(Writer out = Files.newBufferedWriter(Path.of(Config.CONFIG_FILE)))
		{
			p.store(out, null);
		}
		Config.load();
	}
	
	static Properties load(String file) throws Exception
	{
		Properties p = new Properties();
		try(Reader in = Files.newBufferedReader(Path.of(file)))
		{
			p.load(in);
		}
		return p;
	}
	
	static byte[] hwid()
	{
		byte[] hwid = new byte[16];
		Rnd.nextBytes(hwid);
		return hwid;
	}
	
	static byte[] packet(byte[] hwid, int flags, int version, int patch, int count)
	{
		return GameServer.packet(++token, hwid, "Player", flags, version, patch, count);
	}
	
	static byte[] packet(byte[] hwid, int flags)
	{
		return packet(hwid, flags, 1500, 1, 1);
	}
	
	static ClientSession check(byte[] data) throws Exception
	{
		return BrideZa.getInstance().checkClient("127.0.0.1", data);
	}
	
	public static void main(String[] args)
	{
		mainArgs = args;
	}
	
	@BeforeEach
	void setUp() throws Exception
	{
		configure();
	}
	
	@Test
	void acceptsClientAndAnswers() throws Exception
	{
		byte[] hwid = hwid();
		ClientSession session = check(packet(hwid, GOOD));
		assertEquals("player", session.getAccount());
		assertEquals(Utils.asHex(hwid), session.getHWID());
		assertEquals(token, session.getToken());
		byte[] key = new byte[64];
		Rnd.nextBytes(key);
		byte[] answer = BrideZa.getInstance().assembleAnswer(session, key);
		assertEquals(LamePacket.ck(answer, 0, 1024), answer[1024]);
		// Once decrypted in place, the answer is expected to hold a check byte at 1023 over bytes
		// 0 to 1022, the token at 1, the 64-byte key at 5, the flags at 69 and a CRC-32 of bytes 0
		// to 84 at 85.
		BrideZa.crypt(answer, 0, 1024, Config.BRIDEZA_SERVER_CRYPT_KEY, Config.BRIDEZA_SERVER_CRYPT_IV);
		assertEquals(LamePacket.ck(answer, 0, 1023), answer[1023]);
		assertEquals(token, Utils.bytesToInt(answer, 1));
		assertArrayEquals(key, Arrays.copyOfRange(answer, 5, 69));
		assertEquals(GOOD, Utils.bytesToShort(answer, 69));
		// getValue is unsigned; the cast keeps the low 32 bits to compare with the int read at 85.
		CRC32 crc = new CRC32();
		crc.update(answer, 0, 85);
		assertEquals((int) crc.getValue(), Utils.bytesToInt(answer, 85));
	}
	
	@Test
	void rejectsBadPackets() throws Exception
	{
		byte[] data = packet(hwid(), GOOD);
		data[255] ^= 1;
		assertNull(check(data), "check byte");
		data = packet(hwid(), GOOD);
		// The same bit flipped twice cancels in an XOR check, so this case must be caught by the
		// CRC, as its label says.
		data[0] ^= 1;
		data[255] ^= 1;
		assertNull(check(data), "CRC");
		assertNull(check(packet(hwid(), GOOD, 999, 1, 1)), "version");
		assertNull(check(packet(hwid(), GOOD, 1500, 11, 1)), "patch");
		assertNull(check(packet(hwid(), GOOD, 1500, 1, 3)), "instances");
		// Expected refusals under the shipped config: changed core files, sandbox, VM and, with 0,
		// no updater flag.
		for(int flags : new int[] { GOOD | BrideZa.CLIENT_CORE_FILES_CHANGED_FLAG, GOOD | BrideZa.CLIENT_SANDBOXED_FLAG, GOOD | BrideZa.CLIENT_VM_FLAG, 0 })
			assertNull(check(packet(hwid(), flags)), "flags " + flags);
	}
	
	@Test
	void penaltiesAndBans() throws Exception
	{
		for(int penalty = 0; penalty < 3; penalty++)
		{
			// All three penalties share one level. The asserts expect 0 to let the client in, 1 to
			// refuse only that packet, and 2 to refuse it and ban the hwid.
			configure("BRIDEZA_PENALTY_HACKER", "" + penalty, "BRIDEZA_PENALTY_IG", "" + penalty, "BRIDEZA_PENALTY_BADAPP", "" + penalty);
			// flags 0 sends a good packet twice
			for(int flags : new int[] { 0, BrideZa.CLIENT_HACKER_FLAG, BrideZa.CLIENT_IGBOT_FLAG, BrideZa.CLIENT_BADAPP_FOUND | BrideZa.CLIENT_POST_MOD })
			{
				byte[] hwid = hwid();
				byte[] data = packet(hwid, GOOD | flags);
				if(flags == 0)
					assertNotNull(check(data.clone()));
				assertEquals(penalty == 0, check(data) != null, "penalty " + penalty + " flags " + flags);
				// Rereading the file checks that the ban was written there, not only held in
				// memory.
				BanList.getInstance().reload();
				assertEquals(penalty == 2, BanList.getInstance().isHWIDBanned(hwid));
				assertEquals(penalty != 2, check(packet(hwid, GOOD)) != null);
			}
		}
	}
	
	@Test
	void deprecatedPair() throws Exception
	{
		byte[] data = packet(hwid(), GOOD);
		assertFalse(BrideZa.getInstance().checkClient(new GameServer.Client("unknown"), data, null));
		GameServer.Client client = new GameServer.Client("/127.0.0.1:2106");
		assertTrue(BrideZa.getInstance().checkClient(client, data, null));
		assertEquals("127.0.0.1", BrideZa.getInstance().getCurrentSession().getIP());
		byte[] answer = new byte[1025];
		// assembleAnswer is expected to clear the current session and fill the caller's 1025-byte
		// array, with the token at byte 1 as in acceptsClientAndAnswers.
		assertTrue(BrideZa.getInstance().assembleAnswer(client, new byte[64], answer));
		assertNull(BrideZa.getInstance().getCurrentSession());
		BrideZa.crypt(answer, 0, 1024, Config.BRIDEZA_SERVER_CRYPT_KEY, Config.BRIDEZA_SERVER_CRYPT_IV);
		assertEquals(token, Utils.bytesToInt(answer, 1));
	}
	
	@Test
	void checkDataAndVersion() throws Exception
	{
		BrideZa brideza = BrideZa.getInstance();
		byte[] data = packet(hwid(), GOOD);
		// GameServer.check yields three things: the XOR of all 256 bytes; patch XOR data[0]; and
		// the version XORed with the first two bytes read as a little-endian short.
		assertTrue(brideza.checkData(data, GameServer.check(data, 1500, 1)));
		assertFalse(brideza.checkData(data, GameServer.check(data, 1500, 11)));
		byte[] check = GameServer.check(data, 1500, 1);
		check[0]++;
		assertFalse(brideza.checkData(data, check));
		// checkData's example: check {0x10, 0x20, 0x30, 0x4A} gives version 0x6A20, patch 0x20 ^ data[0]
		configure("BRIDEZA_MIN_VERSION", "" + 0x6A20, "BRIDEZA_MAX_VERSION", "" + 0x6A20, "BRIDEZA_MAX_PATCH_VERSION", "48");
		// In an otherwise zero array, data[0] = 0x10 is also the XOR of all bytes, matching
		// check[0]. The patch is 0x20 ^ 0x10 = 48, the new maximum.
		data = new byte[256];
		data[0] = 0x10;
		assertTrue(brideza.checkData(data, new byte[] { 0x10, 0x20, 0x30, 0x4A }));
		// Each call breaks one bound: version 0 is below 0x6A20, version 32768 is above it, and
		// patch 32768 is above 48.
		assertFalse(brideza.checkVersion(0, 48));
		assertFalse(brideza.checkVersion(Short.MAX_VALUE + 1, 48));
		assertFalse(brideza.checkVersion(0x6A20, Short.MAX_VALUE + 1));
		assertTrue(brideza.checkVersion(0x6A20, 48));
	}
	
	@Test
	void logsReachFiles() throws Exception
	{
		byte[] hwid = hwid();
		ClientSession session = check(packet(hwid, GOOD));
		check(packet(hwid, 0));
		// The audit file carries today's date, as DailyFileLog names it, while the main log keeps
		// its plain name.
		assertTrue(Files.readString(Path.of("target/log/main.log")).contains("Client " + session + " connected."));
		assertTrue(Files.readString(Path.of("target/log/audit.log." + LocalDate.now())).contains("Client " + session + " running without updater."));
		// Log opens its files once, at class load: a fresh copy whose files cannot be opened still logs
		try(URLClassLoader loader = new URLClassLoader(new URL[] { Log.class.getProtectionDomain().getCodeSource().getLocation() }, null))
		{
			// The loader has no parent, so Config and Log load again with their own static fields,
			// leaving this JVM's logs untouched.
			Class<?> config = loader.loadClass(Config.class.getName());
			// Setting a field initializes this Config copy from the shipped file first. pom.xml is
			// a file, so no directory can be created under it.
			config.getField("BRIDEZA_LOG_FILE").set(null, "pom.xml/main.log");
			config.getField("BRIDEZA_AUDIT_LOG_FILE").set(null, "pom.xml/audit.log");
			Class<?> log = Class.forName(Log.class.getName(), true, loader);
			log.getMethod("log", String.class).invoke(null, "main");
			log.getMethod("warn", String.class).invoke(null, "audit");
		}
	}
	
	@Test
	void databaseLog() throws Exception
	{
		configure("BRIDEZA_ENABLE_DATABASE_LOG", "true", "BRIDEZA_LOG_SERVER_ID", "7");
		byte[] hwid = hwid();
		ClientSession session = check(packet(hwid, GOOD));
		byte[] rejected = hwid();
		check(packet(rejected, 0));
		Properties db = load(System.getProperty("hikaricp.configurationFile"));
		try(Connection conn = DriverManager.getConnection(db.getProperty("jdbcUrl"), db.getProperty("username"), db.getProperty("password"));
			PreparedStatement stmt = conn.prepareStatement("SELECT server_id, account, ip, hwid FROM hwid_log WHERE hwid IN (?, ?)"))
		{
			stmt.setString(1, Utils.asHex(hwid));
			stmt.setString(2, Utils.asHex(rejected));
			ResultSet rs = stmt.executeQuery();
			assertTrue(rs.next());
			assertEquals(Arrays.asList("7", "player", "127.0.0.1", session.getHWID()), Arrays.asList(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)));
			assertFalse(rs.next());
		}
	}
	
	@Test
	void mainRunsGivenClass() throws Throwable
	{
		// checkUpdates stays on this machine: nothing listens on port 1
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "1");
		// BrideZa.main is expected to run the named class's main with the remaining arguments.
		BrideZa.main(new String[] { BrideZaTest.class.getName(), "a", "b" });
		assertArrayEquals(new String[] { "a", "b" }, mainArgs);
		// Expected to stay enabled even when the update check cannot connect.
		assertTrue(BrideZa.isEnabled());
	}
}
