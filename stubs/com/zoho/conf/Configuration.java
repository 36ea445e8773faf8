/*
 * Stand-in for the application server's settings (com.zoho.conf.Configuration): reads the server
 * settings file. The file is the class path resource server.properties, or the file that the system
 * property "server.conf" names; a system property of the same key overrides a setting.
 */
package com.zoho.conf;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class Configuration
{
	private static Properties settings;

	private static synchronized Properties settings()
	{
		if(settings == null)
		{
			Properties p = new Properties();
			String file = System.getProperty("server.conf");
			try(InputStream in = file != null ? new FileInputStream(file) : Configuration.class.getResourceAsStream("/server.properties"))
			{
				p.load(in);
			}
			catch(Exception e)
			{
				throw new IllegalStateException("Cannot read the server settings " + (file != null ? file : "server.properties"), e);
			}
			settings = p;
		}
		return settings;
	}

	public static String getString(String key)
	{
		return System.getProperty(key, settings().getProperty(key));
	}

	public static String getString(String key, String defaultValue)
	{
		String value = getString(key);
		return value != null ? value : defaultValue;
	}

	public static boolean getBoolean(String key)
	{
		return Boolean.parseBoolean(getString(key));
	}
}
