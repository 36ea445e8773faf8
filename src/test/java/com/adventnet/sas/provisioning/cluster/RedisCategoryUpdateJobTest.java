/*
 * Checks the job that gives this replica's gridconfigdb redis clusters the main grid's categories
 * and shards, pairing each replica cluster with a main-grid cluster through SiteAddressMap. Each
 * test resets the grid and seeds three paired clusters. It then runs the job through Server.call
 * and reads gridconfigdb back.
 */
package com.adventnet.sas.provisioning.cluster;

import static com.adventnet.sas.GridTestSupport.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.mfw.Server;
import com.adventnet.sas.GridTestSupport;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.util.DBUtil;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RedisCategoryUpdateJobTest
{
	/** The main grid's three redis clusters at 127.0.1.x, this replica's at the paired 127.0.2.x. */
	@BeforeEach
	void setUp() throws Exception
	{
		GridTestSupport.resetGrid();
		for(int i = 1; i <= 3; i++)
		{
			DBUtil.executeUpdate("INSERT INTO jbossdb.GridAddress VALUES (?, ?)", 10 + i, "127.0.1." + i);
			DBUtil.executeUpdate("INSERT INTO jbossdb.GridAccount VALUES (?, ?, 'REDIS')", 10 + i, 10 + i);
			DBUtil.executeUpdate("INSERT INTO jbossdb.SiteAddressMap VALUES (?, ?)", "127.0.1." + i, "127.0.2." + i);
			// Replica rows carry only an id and an address, so the job has to find category and
			// shard through the address pairing seeded above.
			DBUtil.executeUpdate("INSERT INTO gridconfigdb.RedisCluster (REDISCLUSTERID, ADDRESS) VALUES (?, ?)", 100 + i, "127.0.2." + i);
		}
		DBUtil.executeUpdate("INSERT INTO jbossdb.RedisClusterCategory VALUES (1, 'cache-v2', 1), (2, 'session-v2', 1)");
		// These rows are expected to surface on the replica as 101 cache shard 1, 102 cache shard
		// 2 and 103 session shard 1.
		DBUtil.executeUpdate("INSERT INTO jbossdb.RedisCluster VALUES (1, 11, 'cache', 1, 1), (2, 12, 'cache', 1, 2), (3, 13, 'session', 2, 1)");
		// Only a slave grid is expected to act; mainGridChangesNothing switches the role to master
		// to show the opposite.
		Configuration.set("site-role", "slave");
	}

	private static void run() throws Exception
	{
		Server.call(RedisCategoryUpdateJob.class.getName(), "run", new String[]{"1"});
	}

	private static List<List<String>> clusters() throws Exception
	{
		// The LEFT JOIN keeps clusters that have no category, showing a null name. Ordering by id
		// makes the list comparable with List.of.
		return DBUtil.getResultAsList("SELECT RC.REDISCLUSTERID, RCC.CATEGORYNAME, RC.SHARD FROM gridconfigdb.RedisCluster RC "
				+ "LEFT JOIN gridconfigdb.RedisClusterCategory RCC ON RCC.CATEGORYID = RC.CATEGORYID ORDER BY 1", 3);
	}

	private static long constraints() throws Exception
	{
		// Counts UNIQUE constraints on the replica's RedisCluster table, which the job is expected
		// to add at most once.
		return count("SELECT COUNT(*) FROM information_schema.TABLE_CONSTRAINTS WHERE TABLE_SCHEMA = 'gridconfigdb' AND CONSTRAINT_TYPE = 'UNIQUE' AND TABLE_NAME = 'RedisCluster'");
	}

	@Test
	void replicaTakesTheMainGridsCategoriesAndShards() throws Exception
	{
		run();
		// The second run checks repeatability: categories must stay at 2 and constraints at 1, not
		// double.
		run();
		assertEquals(List.of(List.of("101", "cache", "1"), List.of("102", "cache", "2"), List.of("103", "session", "1")), clusters());
		assertEquals(2, count("SELECT COUNT(*) FROM gridconfigdb.RedisClusterCategory"));
		assertEquals(1, constraints());

		// With this grid setting, the expected category name changes from the bare name to the
		// RedisClusterCategory name, for example cache-v2.
		DBUtil.executeUpdate("INSERT INTO jbossdb.GridConfiguration VALUES ('redis_category_feature_enabled', 'v2')");
		run();
		assertEquals(List.of("101", "cache-v2", "1"), clusters().get(0));
	}

	@Test
	void mainGridChangesNothing() throws Exception
	{
		Configuration.set("site-role", "master");
		run();
		// A master run leaves every replica cluster without a category and adds no constraint.
		assertEquals(0, count("SELECT COUNT(*) FROM gridconfigdb.RedisCluster WHERE CATEGORYID IS NOT NULL"));
		assertEquals(0, constraints());
	}

	@Test
	void unmatchedAddressRollsTheBatchBack() throws Exception
	{
		// This replica address pairs with no main-grid address, so the run is expected to throw.
		DBUtil.executeUpdate("INSERT INTO gridconfigdb.RedisCluster (REDISCLUSTERID, ADDRESS) VALUES (104, '127.0.2.9')");
		assertThrows(Exception.class, RedisCategoryUpdateJobTest::run);
		// None of the batch keeps a category and no constraint is added, so the whole run is
		// undone, not just the unmatched row.
		assertEquals(0, count("SELECT COUNT(*) FROM gridconfigdb.RedisCluster WHERE CATEGORYID IS NOT NULL"));
		assertEquals(0, constraints());
	}
}
