/*
 * Stand-in for the persistence framework's query column (com.adventnet.ds.query.Column).
 * Column(null, "*") stands for every column.
 */
package com.adventnet.ds.query;

public class Column
{
	final String tableName;
	final String columnName;

	public Column(String tableName, String columnName)
	{
		this.tableName = tableName;
		this.columnName = columnName;
	}

	String toSql()
	{
		return tableName == null ? columnName : tableName + "." + columnName;
	}
}
