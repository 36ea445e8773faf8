/*
 * Stand-in for the persistence framework's connection source (com.adventnet.db.api.RelationalAPI):
 * inside a transaction, the transaction's connection; outside, a new connection from the DataSource
 * that the application server hands in.
 */
package com.adventnet.db.api;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.TxManager;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class RelationalAPI
{
	private static final RelationalAPI INSTANCE = new RelationalAPI();
	private static DataSource dataSource;

	public static RelationalAPI getInstance()
	{
		return INSTANCE;
	}

	public static void setDataSource(DataSource ds)
	{
		dataSource = ds;
	}

	public Connection getConnection() throws SQLException
	{
		if(dataSource == null)
		{
			throw new SQLException("No DataSource: the application server has not started");
		}
		Connection con = ((TxManager) DataAccess.getTransactionManager()).getTransactionConnection(dataSource);
		return con != null ? con : dataSource.getConnection();
	}
}
