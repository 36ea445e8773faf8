/*
 * Stand-in for the persistence framework's select query (com.adventnet.ds.query.SelectQueryImpl).
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery
{
	private final Table table;
	private final List<Join> joins = new ArrayList<>();
	private final List<Column> columns = new ArrayList<>();
	private Criteria criteria;

	public SelectQueryImpl(Table table)
	{
		this.table = table;
	}

	public void addJoin(Join join)
	{
		joins.add(join);
	}

	public void addSelectColumn(Column column)
	{
		columns.add(column);
	}

	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	public Criteria getCriteria()
	{
		return criteria;
	}

	public List<String> getTableNames()
	{
		List<String> names = new ArrayList<>();
		names.add(table.tableName);
		for(Join join : joins)
		{
			names.add(join.referencedTable);
		}
		return names;
	}

	public String toSql()
	{
		StringBuilder sb = new StringBuilder("SELECT ");
		for(int i = 0; i < columns.size(); i++)
		{
			sb.append(i > 0 ? ", " : "").append(columns.get(i).toSql());
		}
		sb.append(" FROM ").append(table.tableName);
		for(Join join : joins)
		{
			sb.append(join.toSql());
		}
		return criteria == null ? sb.toString() : sb.append(" WHERE ").append(criteria.toSql()).toString();
	}
}
