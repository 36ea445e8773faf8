/*
 * Stand-in for the persistence framework's reads (com.adventnet.persistence.DataAccess). A joined
 * result holds each table's rows apart; a table that a left join did not match is not contained.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.transaction.TransactionManager;

public class DataAccess
{
	public static TransactionManager getTransactionManager()
	{
		return TxManager.INSTANCE;
	}

	public static DataObject constructDataObject()
	{
		return new DataObject();
	}

	public static DataObject get(String tableName, Criteria criteria) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(new Table(tableName));
		sq.addSelectColumn(new Column(null, "*"));
		sq.setCriteria(criteria);
		return get(sq);
	}

	/** The rows whose values equal those set in the given row. */
	public static DataObject get(String tableName, Row key) throws Exception
	{
		List<Object> values = new ArrayList<>();
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(tableName).append(" WHERE 1 = 1");
		for(String column : key.setColumns)
		{
			sql.append(" AND ").append(column).append(" = ?");
			values.add(key.get(column));
		}
		return query(sql.toString(), values, List.of(tableName));
	}

	public static DataObject get(SelectQuery query) throws Exception
	{
		return query(query.toSql(), query.getCriteria() == null ? List.of() : query.getCriteria().getValues(), query.getTableNames());
	}

	private static DataObject query(String sql, List<Object> values, List<String> tableNames) throws Exception
	{
		DataObject dobj = new DataObject();
		try(Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql))
		{
			for(int i = 0; i < values.size(); i++)
			{
				ps.setObject(i + 1, values.get(i));
			}
			try(ResultSet rs = ps.executeQuery())
			{
				ResultSetMetaData md = rs.getMetaData();
				Map<String, Set<Map<String, Object>>> seen = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				while(rs.next())
				{
					Map<String, Map<String, Object>> byTable = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
					for(int i = 1; i <= md.getColumnCount(); i++)
					{
						Object value = rs.getObject(i);
						Map<String, Object> row = byTable.computeIfAbsent(md.getTableName(i), t -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
						if(value != null || !row.containsKey(md.getColumnLabel(i)))
						{
							row.put(md.getColumnLabel(i), value);
						}
					}
					for(String tableName : tableNames)
					{
						Map<String, Object> row = byTable.get(tableName);
						if(row != null && row.values().stream().anyMatch(v -> v != null) && seen.computeIfAbsent(tableName, t -> new HashSet<>()).add(row))
						{
							dobj.put(new Row(tableName, row));
						}
					}
				}
			}
		}
		return dobj;
	}
}
