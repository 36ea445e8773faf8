/*
 * Stand-in for the persistence framework's query table (com.adventnet.ds.query.Table).
 */
package com.adventnet.ds.query;

public class Table
{
	final String tableName;

	public Table(String tableName)
	{
		this.tableName = tableName;
	}
}
