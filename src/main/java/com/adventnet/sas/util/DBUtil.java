package com.adventnet.sas.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs SQL on the connection of the thread's context (its transaction's, when one is active), with
 * the values given for its ? parameters. Columns are numbered from 1.
 */
public class DBUtil
{
	private static final Logger LOGGER = Logger.getLogger(DBUtil.class.getName());

	/** The column of every row, as strings. */
	public static List<String> getResults(String sql, int column, Object... params) throws Exception
	{
		List<String> results = new ArrayList<>();
		for(List<String> row : getResultAsList(sql, column, params))
		{
			results.add(row.get(column - 1));
		}
		return results;
	}

	/** The column of the first row, or null when there is no row. */
	public static String getResult(String sql, int column, Object... params) throws Exception
	{
		List<String> results = getResults(sql, column, params);
		return results.isEmpty() ? null : results.get(0);
	}

	/** The first column of the first row, or null when there is no row. */
	public static Long getResultSetAsLong(String sql, Object... params) throws Exception
	{
		String result = getResult(sql, 1, params);
		return result == null ? null : Long.valueOf(result);
	}

	public static List<Long> getResultsAsLong(String sql, int column) throws Exception
	{
		List<Long> results = new ArrayList<>();
		for(String result : getResults(sql, column))
		{
			results.add(result == null ? null : Long.valueOf(result));
		}
		return results;
	}

	/** Columns 1 to count of every row, each row a List of strings. */
	public static List<List<String>> getResultAsList(String sql, int count, Object... params) throws Exception
	{
		List<List<String>> rows = new ArrayList<>();
		Connection con = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try
		{
			con = RelationalAPI.getInstance().getConnection();
			st = prepare(con, sql, params);
			rs = st.executeQuery();
			while(rs.next())
			{
				List<String> row = new ArrayList<>();
				for(int i = 1; i <= count; i++)
				{
					row.add(rs.getString(i));
				}
				rows.add(row);
			}
		}
		finally
		{
			safeClose(rs, st, con);
		}
		return rows;
	}

	public static int executeUpdate(String sql, Object... params) throws Exception
	{
		Connection con = null;
		PreparedStatement st = null;
		try
		{
			con = RelationalAPI.getInstance().getConnection();
			st = prepare(con, sql, params);
			return st.executeUpdate();
		}
		finally
		{
			safeClose(null, st, con);
		}
	}

	private static PreparedStatement prepare(Connection con, String sql, Object... params) throws Exception
	{
		PreparedStatement st = con.prepareStatement(sql);
		for(int i = 0; i < params.length; i++)
		{
			st.setObject(i + 1, params[i]);
		}
		return st;
	}

	public static void safeClose(ResultSet rs, Statement st, Connection con)
	{
		for(AutoCloseable c : new AutoCloseable[]{rs, st, con})
		{
			try
			{
				if(c != null)
				{
					c.close();
				}
			}
			catch(Exception e)
			{
				LOGGER.log(Level.WARNING, "Exception while closing " + c, e);
			}
		}
	}
}
