package com.adventnet.sas.util;

import com.adventnet.sas.ds.QueryProvider;

/**
 * Changes of this grid's gridconfigdb made by the jobs that need them.
 */
public class MigrationUtil
{
	/** One redis cluster a category and shard: the unique constraint, added once. */
	public static void addUniqueConstraintOnRedisCluster() throws Exception
	{
		if(DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.CountRedisClusterConstraint")) == 0)
		{
			DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.AddRedisClusterConstraint"));
		}
	}
}
