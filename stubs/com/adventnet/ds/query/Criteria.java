/*
 * Stand-in for the persistence framework's criteria (com.adventnet.ds.query.Criteria): one column
 * compared with a value, comparator 0 for equal and 8 for in (an array of values), case-sensitive
 * unless told otherwise.
 */
package com.adventnet.ds.query;

import java.util.Arrays;
import java.util.List;

public class Criteria
{
	public static final int EQUAL = 0;
	public static final int IN = 8;

	private final Column column;
	private final Object value;
	private final int comparator;
	private final boolean caseSensitive;

	public Criteria(Column column, Object value, int comparator)
	{
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive)
	{
		if(comparator != EQUAL && comparator != IN)
		{
			throw new IllegalArgumentException("Unsupported comparator " + comparator);
		}
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
	}

	public String getColumnName()
	{
		return column.columnName;
	}

	/** The values that stand for the ?s of toSql, in order. */
	public List<Object> getValues()
	{
		return comparator == IN ? Arrays.asList((Object[]) value) : Arrays.asList(value);
	}

	public String toSql()
	{
		String col = caseSensitive && getValues().stream().anyMatch(v -> v instanceof String) ? "BINARY " + column.toSql() : column.toSql();
		if(comparator == IN)
		{
			int n = ((Object[]) value).length;
			return n == 0 ? "1 = 0" : col + " IN (" + String.join(", ", java.util.Collections.nCopies(n, "?")) + ")";
		}
		return col + " = ?";
	}

	/** Whether a column value matches, as the database would compare it. */
	public boolean matches(Object columnValue)
	{
		for(Object v : getValues())
		{
			if(columnValue == null || v == null)
			{
				continue;
			}
			if(columnValue instanceof Number && v instanceof Number ? ((Number) columnValue).longValue() == ((Number) v).longValue()
					: caseSensitive ? columnValue.toString().equals(v.toString()) : columnValue.toString().equalsIgnoreCase(v.toString()))
			{
				return true;
			}
		}
		return false;
	}
}
