/*
 * Stand-in for the persistence framework's data object (com.adventnet.persistence.DataObject): rows
 * grouped by table, with the rows added and updated since it was read.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataObject
{
	final Map<String, List<Row>> tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	final List<Row> addedRows = new ArrayList<>();
	final List<Row> updatedRows = new ArrayList<>();

	void put(Row row)
	{
		tables.computeIfAbsent(row.tableName, t -> new ArrayList<>()).add(row);
	}

	public boolean isEmpty()
	{
		return tables.values().stream().allMatch(List::isEmpty);
	}

	public boolean containsTable(String tableName)
	{
		return tables.containsKey(tableName);
	}

	public Row getFirstRow(String tableName)
	{
		List<Row> rows = tables.get(tableName);
		return rows == null || rows.isEmpty() ? null : rows.get(0);
	}

	public Object getFirstValue(String tableName, String columnName)
	{
		Row row = getFirstRow(tableName);
		return row == null ? null : row.get(columnName);
	}

	public Iterator<Row> getRows(String tableName, Criteria criteria)
	{
		List<Row> rows = new ArrayList<>();
		for(Row row : tables.getOrDefault(tableName, new ArrayList<>()))
		{
			if(criteria == null || criteria.matches(row.get(criteria.getColumnName())))
			{
				rows.add(row);
			}
		}
		return rows.iterator();
	}

	public void addRow(Row row)
	{
		put(row);
		addedRows.add(row);
	}

	public void updateRow(Row row)
	{
		if(!updatedRows.contains(row))
		{
			updatedRows.add(row);
		}
	}

	@Override
	public String toString()
	{
		return tables.toString();
	}
}
