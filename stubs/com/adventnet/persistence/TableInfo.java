/*
 * Part of the persistence stand-in: what the framework knows of a table, read from the database's
 * own catalogue: its columns, primary key and generated key.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class TableInfo
{
	private static final Map<String, TableInfo> TABLES = new ConcurrentHashMap<>();
	private static final Map<String, Long> LAST_KEYS = new ConcurrentHashMap<>();

	final String tableName;
	final List<String> primaryKey = new ArrayList<>();
	String generatedColumn;

	private TableInfo(String tableName)
	{
		this.tableName = tableName;
	}

	static TableInfo of(String tableName) throws Exception
	{
		TableInfo info = TABLES.get(tableName.toLowerCase());
		if(info != null)
		{
			return info;
		}
		info = new TableInfo(tableName);
		try(Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT COLUMN_NAME, COLUMN_KEY, EXTRA FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION"))
		{
			ps.setString(1, tableName);
			try(ResultSet rs = ps.executeQuery())
			{
				while(rs.next())
				{
					if("PRI".equals(rs.getString(2)))
					{
						info.primaryKey.add(rs.getString(1));
					}
					if(rs.getString(3).contains("auto_increment"))
					{
						info.generatedColumn = rs.getString(1);
					}
				}
			}
		}
		if(info.primaryKey.isEmpty())
		{
			throw new DataAccessException("Unknown table or table without primary key: " + tableName);
		}
		TABLES.put(tableName.toLowerCase(), info);
		return info;
	}

	/** A key above every key stored or handed out before, in this schema. */
	synchronized long nextKey() throws Exception
	{
		try(Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT DATABASE(), COALESCE(MAX(" + generatedColumn + "), 0) FROM " + tableName);
				ResultSet rs = ps.executeQuery())
		{
			rs.next();
			String name = rs.getString(1) + "." + tableName.toLowerCase();
			long key = Math.max(rs.getLong(2), LAST_KEYS.getOrDefault(name, 0L)) + 1;
			LAST_KEYS.put(name, key);
			return key;
		}
	}
}
