package com.adventnet.sas.provisioning;

import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.util.DBUtil;

import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The grid's settings, the PROPNAME and PROPVAL rows of the main database's GridConfiguration.
 */
public class Configuration
{
	private static final String TABLE = DSParams.SCHEMA_NAME + ".GridConfiguration";

	/** The setting, or null when it is absent. */
	public static String get(String name) throws Exception
	{
		return DBUtil.getResult("SELECT PROPVAL FROM " + TABLE + " WHERE PROPNAME = ?", 1, name);
	}

	public static void set(String name, String value) throws Exception
	{
		DBUtil.executeUpdate("INSERT INTO " + TABLE + " (PROPNAME, PROPVAL) VALUES (?, ?) ON DUPLICATE KEY UPDATE PROPVAL = VALUES(PROPVAL)", name, value);
	}

	/** Changes the setting only while it holds the expected value; true when it was changed. */
	public static boolean set(String name, String value, String expected) throws Exception
	{
		return DBUtil.executeUpdate("UPDATE " + TABLE + " SET PROPVAL = ? WHERE PROPNAME = ? AND PROPVAL = ?", value, name, expected) > 0;
	}

	/**
	 * A setting stored encrypted: AES (ECB, PKCS#5 padding) under the key of the server setting
	 * grid.secret.key (hex), then Base64, as `openssl enc -aes-128-ecb -K <hex> -a` writes it.
	 */
	public static String decryptAndGet(String name) throws Exception
	{
		String stored = get(name);
		if(stored == null)
		{
			return null;
		}
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(com.zoho.conf.Configuration.getString("grid.secret.key")), "AES"));
		return new String(cipher.doFinal(Base64.getMimeDecoder().decode(stored)), "UTF-8");
	}

	public static String getDownloadServerIP() throws Exception
	{
		return get("download-server-ip");
	}

	/** The text with the grid machines' user name and password masked. */
	public static String fadeCredentials(String text) throws Exception
	{
		for(String name : new String[]{"server-username", "server-password"})
		{
			String secret = decryptAndGet(name);
			if(secret != null && !secret.isEmpty())
			{
				text = text.replace(secret, "*****");
			}
		}
		return text;
	}
}
