/*
 * Stand-in for the persistence framework's row (com.adventnet.persistence.Row). A new row of a table
 * whose primary key is generated holds its key value from the start.
 */
package com.adventnet.persistence;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Row
{
	final String tableName;
	final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	/** The columns given by set(), which are the key when the row is used to look rows up. */
	final Set<String> setColumns = new LinkedHashSet<>();

	public Row(String tableName) throws Exception
	{
		this.tableName = tableName;
		TableInfo info = TableInfo.of(tableName);
		if(info.generatedColumn != null)
		{
			values.put(info.generatedColumn, info.nextKey());
		}
	}

	Row(String tableName, Map<String, Object> loaded)
	{
		this.tableName = tableName;
		values.putAll(loaded);
	}

	public Object get(String columnName)
	{
		return values.get(columnName);
	}

	public void set(String columnName, Object value)
	{
		values.put(columnName, value);
		setColumns.add(columnName);
	}

	@Override
	public String toString()
	{
		return tableName + values;
	}
}
