/*
 * Stand-in for the persistence framework's select query (com.adventnet.ds.query.SelectQuery).
 */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery
{
	void addJoin(Join join);

	void addSelectColumn(Column column);

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	/** The statement, with one ? for each of the criteria's values. */
	String toSql();

	List<String> getTableNames();
}
