/*
 * Holds the module's settings in public static fields. The static initializer fills them on first
 * use, and reload refills them from CONFIG_FILE. load assigns only fields whose key is present, so
 * a field missing from the file keeps its default or the value from an earlier load.
 */
package com.brideza;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HexFormat;
import java.util.Properties;

public class Config
{
	public static String CONFIG_FILE = "config/brideza.properties";
	public static boolean DEBUG;
	public static int BRIDEZA_MIN_VERSION;
	public static int BRIDEZA_MAX_VERSION;
	public static int BRIDEZA_MIN_PATCH_VERSION;
	public static int BRIDEZA_MAX_PATCH_VERSION;
	public static int BRIDEZA_MAX_INSTANCES;
	public static int BRIDEZA_PENALTY_HACKER;
	public static int BRIDEZA_PENALTY_IG;
	public static int BRIDEZA_PENALTY_BADAPP;
	public static int BRIDEZA_LOG_SERVER_ID;
	public static boolean BRIDEZA_ALLOW_CHANGED_CORE_FILES;
	public static boolean BRIDEZA_ALLOW_SANDBOXED_CLIENT;
	public static boolean BRIDEZA_ALLOW_VM_CLIENT;
	public static boolean BRIDEZA_ALLOW_CLIENT_WO_UPDATER;
	public static boolean BRIDEZA_ENABLE_DATABASE_LOG;
	public static boolean BRIDEZA_LOG_DAILY;
	public static boolean BRIDEZA_AUDIT_DAILY;
	public static String BRIDEZA_LOG_FILE;
	public static String BRIDEZA_AUDIT_LOG_FILE;
	public static String BRIDEZA_GETIP_METHODNAME;
	public static String DATABASE_DATASOURCE;
	public static String BRIDEZA_VERSION;
	public static String BRIDEZA_CLIENT_ID;
	public static byte[] BRIDEZA_CLIENT_CRYPT_KEY;
	public static byte[] BRIDEZA_CLIENT_CRYPT_IV;
	public static byte[] BRIDEZA_SERVER_CRYPT_KEY;
	public static byte[] BRIDEZA_SERVER_CRYPT_IV;
	
	static
	{
		// A failing first load surfaces as ExceptionInInitializerError, and the class cannot be
		// used afterwards in this JVM.
		load();
	}
	
	// Each key is a field's name, byte[] values are hex. Log reads Config, so errors are thrown.
	public static void load()
	{
		Properties p = new Properties();
		try(InputStream in = new FileInputStream(CONFIG_FILE))
		{
			p.load(in);
			// getFields also returns CONFIG_FILE, so a CONFIG_FILE key changes where the next load
			// reads.
			for(Field f : Config.class.getFields())
			{
				String v = p.getProperty(f.getName());
				if(v == null)
					continue;
				v = v.trim();
				Class<?> type = f.getType();
				// Boolean.valueOf gives false for any text except true in any case. A bad int or
				// bad hex throws, and fields assigned before it keep their new values.
				f.set(null, type == boolean.class ? Boolean.valueOf(v) : type == int.class ? Integer.valueOf(v) : type == byte[].class ? HexFormat.of().parseHex(v) : v);
			}
		}
		catch(Exception e)
		{
			throw new IllegalStateException("Cannot load " + CONFIG_FILE, e);
		}
	}
	
	public static void reload()
	{
		load();
	}
}
