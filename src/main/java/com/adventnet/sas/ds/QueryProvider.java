package com.adventnet.sas.ds;

import java.io.InputStream;
import java.util.Properties;

/**
 * The SQL templates of queries.properties. {0}, {1}... stand for the arguments: a string with its
 * quote characters escaped (the template puts it in quotes), null as NULL, anything else as it prints.
 */
public class QueryProvider
{
	private static final Properties QUERIES = new Properties();

	static
	{
		try(InputStream in = QueryProvider.class.getResourceAsStream("/queries.properties"))
		{
			QUERIES.load(in);
		}
		catch(Exception e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String get(String key, Object... args)
	{
		String sql = QUERIES.getProperty(key);
		if(sql == null)
		{
			throw new IllegalArgumentException("No query " + key);
		}
		for(int i = 0; i < args.length; i++)
		{
			Object arg = args[i];
			String value = arg == null ? "NULL" : arg instanceof CharSequence ? arg.toString().replace("\\", "\\\\").replace("'", "''") : arg.toString();
			sql = sql.replace("{" + i + "}", value);
		}
		return sql;
	}
}
