/*
 * Stand-in for the persistence framework's join (com.adventnet.ds.query.Join): the columns of the
 * first table equal to those of the second; type 1 is a left join, any other an inner join.
 */
package com.adventnet.ds.query;

public class Join
{
	public static final int LEFT_JOIN = 1;

	final String baseTable;
	final String referencedTable;
	final String[] baseColumns;
	final String[] referencedColumns;
	final int joinType;

	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType)
	{
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseColumns = baseColumns;
		this.referencedColumns = referencedColumns;
		this.joinType = joinType;
	}

	String toSql()
	{
		StringBuilder sb = new StringBuilder(joinType == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ").append(referencedTable).append(" ON ");
		for(int i = 0; i < baseColumns.length; i++)
		{
			sb.append(i > 0 ? " AND " : "").append(baseTable).append('.').append(baseColumns[i]).append(" = ").append(referencedTable).append('.').append(referencedColumns[i]);
		}
		return sb.toString();
	}
}
