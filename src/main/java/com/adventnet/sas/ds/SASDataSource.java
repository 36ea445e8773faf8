package com.adventnet.sas.ds;

import com.mysql.cj.jdbc.MysqlDataSource;
import com.zoho.conf.Configuration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * The grid's DataSource. Every statement of a connection it hands out reaches the schema that
 * SASThreadLocal names when the statement is made, inside a transaction or not.
 */
public class SASDataSource extends MysqlDataSource
{
	public SASDataSource()
	{
		setURL(Configuration.getString("db.url"));
		setUser(Configuration.getString("db.user"));
		setPassword(Configuration.getString("db.password"));
	}

	public static String getUserDBType()
	{
		return Configuration.getString("db.type", "mysql");
	}

	@Override
	public Connection getConnection() throws SQLException
	{
		Connection con = super.getConnection();
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class}, (proxy, method, args) -> {
			if(method.getName().startsWith("prepare") || method.getName().equals("createStatement"))
			{
				con.setCatalog(SASThreadLocal.getSchemaName());
			}
			try
			{
				return method.invoke(con, args);
			}
			catch(InvocationTargetException e)
			{
				throw e.getCause();
			}
		});
	}
}
