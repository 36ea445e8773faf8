/*
 * Stand-in for the persistence framework's writer (com.adventnet.persistence.Persistence): adds the
 * rows added to a DataObject and updates, by primary key, the rows passed to updateRow. It joins the
 * caller's transaction, unless made to work in one of its own (the "Persistence-NT" bean) or none is
 * active.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.Status;
import javax.transaction.Transaction;

public class Persistence
{
	private final boolean ownTransaction;

	public Persistence(boolean ownTransaction)
	{
		this.ownTransaction = ownTransaction;
	}

	public DataObject add(DataObject dobj) throws Exception
	{
		write(dobj.addedRows, true);
		dobj.addedRows.clear();
		return dobj;
	}

	public DataObject update(DataObject dobj) throws Exception
	{
		write(dobj.updatedRows, false);
		dobj.updatedRows.clear();
		return dobj;
	}

	private void write(List<Row> rows, boolean insert) throws Exception
	{
		TxManager tm = TxManager.INSTANCE;
		boolean own = ownTransaction || tm.getStatus() == Status.STATUS_NO_TRANSACTION;
		Transaction suspended = own ? tm.suspend() : null;
		try
		{
			if(own)
			{
				tm.begin();
			}
			try(Connection con = RelationalAPI.getInstance().getConnection())
			{
				for(Row row : rows)
				{
					if(insert)
					{
						insert(con, row);
					}
					else
					{
						update(con, row);
					}
				}
			}
			if(own)
			{
				tm.commit();
			}
		}
		catch(Exception e)
		{
			if(own && tm.getStatus() != Status.STATUS_NO_TRANSACTION)
			{
				tm.rollback();
			}
			throw e;
		}
		finally
		{
			if(suspended != null)
			{
				tm.resume(suspended);
			}
		}
	}

	private static void insert(Connection con, Row row) throws Exception
	{
		List<String> columns = new ArrayList<>(row.values.keySet());
		String sql = "INSERT INTO " + row.tableName + " (" + String.join(", ", columns) + ") VALUES (" + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")";
		List<Object> values = new ArrayList<>(row.values.values());
		execute(con, sql, values);
	}

	private static void update(Connection con, Row row) throws Exception
	{
		TableInfo info = TableInfo.of(row.tableName);
		List<String> sets = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		for(String column : row.values.keySet())
		{
			if(!info.primaryKey.contains(column))
			{
				sets.add(column + " = ?");
				values.add(row.get(column));
			}
		}
		List<String> keys = new ArrayList<>();
		for(String column : info.primaryKey)
		{
			keys.add(column + " = ?");
			values.add(row.get(column));
		}
		if(execute(con, "UPDATE " + row.tableName + " SET " + String.join(", ", sets) + " WHERE " + String.join(" AND ", keys), values) != 1)
		{
			throw new DataAccessException("No row of " + row.tableName + " has the key of " + row);
		}
	}

	private static int execute(Connection con, String sql, List<Object> values) throws Exception
	{
		try(PreparedStatement ps = con.prepareStatement(sql))
		{
			for(int i = 0; i < values.size(); i++)
			{
				ps.setObject(i + 1, values.get(i));
			}
			return ps.executeUpdate();
		}
	}
}
