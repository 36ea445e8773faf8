/*
 * Exercises the redis deployer through Server.call against SSH machines served by GridMachines
 * from a temporary folder, with real Redis on the first two addresses. Tests compare each machine
 * user's files (dynamic_redis.conf, runcmd.log, redis/peerip.txt) and the RedisNode chain rows
 * with what installs and failure handling should leave. tearDown detaches both real Redis servers
 * from any master, so replication set by one failover test does not carry into the next.
 */
package com.adventnet.sas.provisioning.db;

import static com.adventnet.sas.GridTestSupport.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.Server;
import com.adventnet.sas.GridTestSupport;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.provisioning.cluster.RedisClusterMonitor;
import com.adventnet.sas.util.DBUtil;

import gridhost.GridMachines;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/** Grid machines on 127.0.0.1-3 (real Redis on .1 and .2); 127.0.0.4 is a dead machine. */
class RedisDeployerTest
{
	Path machines;
	List<SshServer> servers;

	/** Fresh machines, whose users have the folders that an installed redis node has. */
	@BeforeEach
	void setUp() throws Exception
	{
		machines = Files.createTempDirectory("grid");
		// SSH runs only for the three live addresses; the dead machine of the class comment gets
		// no server, so any connection to it fails.
		servers = GridMachines.start(machines, 2222, "sas-secret", "127.0.0.1", "127.0.0.2", "127.0.0.3");
		for(String ip : new String[]{"127.0.0.1", "127.0.0.2", "127.0.0.3"})
		{
			for(String user : new String[]{"sas", "redis"})
			{
				Files.createDirectories(GridMachines.home(machines, ip, user).resolve("redis"));
				Files.createDirectories(GridMachines.home(machines, ip, user).resolve("fos"));
			}
		}
		GridTestSupport.resetGrid();
		// Stored cluster config for the public address every request uses. Installs without their
		// own cluster config are expected to write its timeout 60 into dynamic_redis.conf.
		DBUtil.executeUpdate("INSERT INTO jbossdb.ClusterComponentConfig VALUES ('127.0.0.9', '{\"timeout\": 60}')");
	}

	@AfterEach
	void tearDown() throws Exception
	{
		for(SshServer s : servers)
		{
			s.stop();
		}
		for(String ip : new String[]{"127.0.0.1", "127.0.0.2"})
		{
			try(Jedis jedis = new Jedis(ip, 6379))
			{
				// slaveofNoOne undoes any replicaof set during the test, and configRewrite saves
				// that to the server's config file so it also holds after a restart.
				jedis.slaveofNoOne();
				jedis.configRewrite();
			}
		}
	}

	private static Object call(String method, String json) throws Exception
	{
		return Server.call(RedisDeployer.class.getName(), method, new String[]{json});
	}

	private List<String> read(String ip, String user, String file) throws Exception
	{
		Path path = GridMachines.home(machines, ip, user).resolve(file);
		// A missing file reads as empty, so a test can assert that nothing was written.
		return Files.exists(path) ? Files.readAllLines(path) : List.of();
	}

	/**
	 * Shared start of each expected runcmd.log line for a redis start; each test checks the
	 * arguments that follow it.
	 */
	private static final String START = "sas sas-secret 127.0.0.1 /home/sas/backup/provisioning/redis/startRedis.sh ";

	/**
	 * Builds a failure request for cluster 7. The tests pass nodeType 1 when the failed node is
	 * the master and 2 otherwise; secondaries must already be JSON array text.
	 */
	private static String failure(String failed, int nodeType, String peer, String master, String slave, String secondaries)
	{
		return "{\"clusterID\": 7, \"type\": \"REDIS\", \"publicIP\": \"127.0.0.9\", \"masterIP\": \"" + master + "\", \"slaveIP\": \"" + slave
				+ "\", \"secondarySlaves\": " + secondaries + ", \"redisMaxMemory\": 1024, \"failedIP\": \"" + failed + "\", \"nodeType\": " + nodeType
				+ ", \"peerIP\": \"" + peer + "\"}";
	}

	private static void chain(String... ips) throws Exception
	{
		for(int i = 0; i < ips.length; i++)
		{
			// CHAINPOSITION is the array index, so position 0 holds the master that the requests
			// name and each later node sits below the one before it.
			DBUtil.executeUpdate("INSERT INTO jbossdb.RedisNode VALUES (7, ?, ?)", ips[i], i);
		}
	}

	private static List<String> chainNow() throws Exception
	{
		return DBUtil.getResults("SELECT ADDRESS FROM jbossdb.RedisNode WHERE REDISCLUSTERID = 7 ORDER BY CHAINPOSITION", 1);
	}

	@Test
	void installsWriteTheMergedConfigThenStartRedis() throws Exception
	{
		// cluster_level_config is JSON text nested inside JSON. Its keys are expected to override
		// the stored config, giving timeout 0 and adding appendonly.
		String misc = "\"miscDetails\": {\"cluster_level_config\": \"{\\\"timeout\\\": 0, \\\"appendonly\\\": \\\"yes\\\"}\", \"RedisMaxMemory\": \"2gb\", \"redisVersion\": \"7.0\"}";
		call("installMaster", "{\"masterIP\": \"127.0.0.1\", \"slaveIP\": \"127.0.0.2\", \"publicIP\": \"127.0.0.9\", " + misc + "}");
		call("installSlave", "{\"masterIP\": \"127.0.0.1\", \"slaveIP\": \"127.0.0.2\", \"publicIP\": \"127.0.0.9\", " + misc + "}");
		call("installSecondarySlave", failure("127.0.0.1", 1, "127.0.0.2", "127.0.0.1", "127.0.0.2", "[\"127.0.0.3\"]"));

		// Compared as a set, so line order is free; the empty string stands for a blank line in
		// the file.
		assertEquals(Set.of("maxmemory-policy allkeys-lru", "timeout 0", "appendonly yes", ""), Set.copyOf(read("127.0.0.1", "sas", "dynamic_redis.conf")));
		assertEquals(List.of(START + "127.0.0.1 2gb 7.0"), read("127.0.0.1", "redis", "runcmd.log"));
		// Master and slave both start with the master address, the misc memory and the version.
		assertEquals(List.of(START + "127.0.0.1 2gb 7.0"), read("127.0.0.2", "redis", "runcmd.log"));
		assertEquals(Set.of("maxmemory-policy allkeys-lru", "timeout 60", ""), Set.copyOf(read("127.0.0.3", "sas", "dynamic_redis.conf")));
		// Without miscDetails, the secondary slave starts from the request's slaveIP with
		// redisMaxMemory 1024 and no version.
		assertEquals(List.of(START + "127.0.0.2 1024"), read("127.0.0.3", "redis", "runcmd.log"));

		Configuration.set("site-role", "slave");
		call("installMaster", "{\"masterIP\": \"127.0.0.3\", \"publicIP\": \"127.0.0.9\", \"miscDetails\": {\"redisReplication\": 1, "
				+ "\"main_grid_redis_slave_ip\": \"127.0.0.8\", \"RedisMaxMemory\": \"2gb\"}}");
		// get(1) is the second start logged on that machine, after the secondary-slave start
		// above. With the space appended, the check means the line must end right after 2gb, with
		// main_grid_redis_slave_ip as the master address.
		assertEquals(START + "127.0.0.8 2gb ", read("127.0.0.3", "redis", "runcmd.log").get(1) + " ");
	}

	@Test
	void patchMergesNullOrNullTextAndAuditsAFailure() throws Exception
	{
		// The text "null" counts as no config, so only the stored cluster settings are written.
		new RedisDeployer().patchDynamicConf("127.0.0.2", "null", "127.0.0.9");
		assertEquals(Set.of("maxmemory-policy allkeys-lru", "timeout 60", ""), Set.copyOf(read("127.0.0.2", "sas", "dynamic_redis.conf")));

		assertThrows(Exception.class, () -> new RedisDeployer().patchDynamicConf("127.0.0.2", "{it's broken", "127.0.0.9"));
		// The malformed JSON must leave exactly one AuditLog row of this category for the machine
		// whose patch failed.
		assertEquals(1, count("SELECT COUNT(*) FROM jbossdb.AuditLog WHERE IPADDRESS = '127.0.0.2' AND CATEGORY = 'Redis Dynamic Conf Patch Failure'"));
	}

	@Test
	void failedMasterOfAPairIsReplacedByAFreeNode() throws Exception
	{
		chain("127.0.0.4", "127.0.0.2");
		DBUtil.executeUpdate("INSERT INTO jbossdb.RedisFreeNode VALUES ('127.0.0.3', '127.0.0.9')");
		// The dead master cannot be reached, so a free node has to take its place.
		call("handlePreFailure", failure("127.0.0.4", 1, "127.0.0.2", "127.0.0.4", "127.0.0.2", "[]"));

		// The free node takes the dead master's chain position and leaves RedisFreeNode. The pair
		// is recorded in RedisFailure, and handlingFailure for cluster 7 is expected true.
		assertEquals(List.of("127.0.0.3", "127.0.0.2"), chainNow());
		assertEquals(0, count("SELECT COUNT(*) FROM jbossdb.RedisFreeNode"));
		assertEquals(1, count("SELECT COUNT(*) FROM jbossdb.RedisFailure WHERE FAILEDADDRESS = '127.0.0.4' AND REPLACEMENTADDRESS = '127.0.0.3'"));
		assertTrue(RedisClusterMonitor.handlingFailure.get(7L));
		// The replacement starts redis with the surviving node as its master, then runs
		// installFOS.sh with the public address, the surviving node and redis.
		assertEquals(List.of(START + "127.0.0.2 1024", "sas sas-secret 127.0.0.1 /home/sas/backup/provisioning/fos/installFOS.sh 127.0.0.9 127.0.0.2 redis"), read("127.0.0.3", "redis", "runcmd.log"));
		assertTrue(read("127.0.0.3", "sas", "dynamic_redis.conf").contains("timeout 60"));
	}

	@Test
	void noReplacementNodeMarksTheFailureNotHandled() throws Exception
	{
		chain("127.0.0.1", "127.0.0.4");
		// With no RedisFreeNode row there is no replacement: the chain stays as it was,
		// handlingFailure is false and the failure is recorded with a null replacement.
		call("handlePreFailure", failure("127.0.0.4", 2, "127.0.0.1", "127.0.0.1", "127.0.0.4", "[]"));
		assertFalse(RedisClusterMonitor.handlingFailure.get(7L));
		assertEquals(List.of("127.0.0.1", "127.0.0.4"), chainNow());
		assertEquals(1, count("SELECT COUNT(*) FROM jbossdb.RedisFailure WHERE REPLACEMENTADDRESS IS NULL"));
	}

	@Test
	void failedMiddleOfAChainRejoinsAtItsEnd() throws Exception
	{
		chain("127.0.0.3", "127.0.0.2", "127.0.0.1", "127.0.0.5");
		call("handlePreFailure", failure("127.0.0.2", 2, "127.0.0.3", "127.0.0.3", "127.0.0.2", "[\"127.0.0.1\", \"127.0.0.5\"]"));

		// The failed second node moves to the tail, and every other node keeps its order.
		assertEquals(List.of("127.0.0.3", "127.0.0.1", "127.0.0.5", "127.0.0.2"), chainNow());
		try(Jedis nearest = new Jedis("127.0.0.1", 6379); Jedis failed = new Jedis("127.0.0.2", 6379))
		{
			// The node that followed the failed one now replicates from the head, and the failed
			// node replicates from the old tail.
			assertTrue(nearest.info("replication").contains("master_host:127.0.0.3"));
			assertTrue(failed.info("replication").contains("master_host:127.0.0.5"));
		}
		// The failed node's config file is expected to carry the replicaof line for its new
		// master, so the change also holds after a restart.
		assertTrue(Files.readString(Path.of("/tmp/sas-redis-127.0.0.2.conf")).contains("replicaof 127.0.0.5 6379"));
		assertEquals(List.of("127.0.0.3"), read("127.0.0.1", "sas", "redis/peerip.txt"));
		assertEquals(List.of("127.0.0.5"), read("127.0.0.2", "redis", "redis/peerip.txt"));
		// The moved node reinstalls FOS against the head, which is its nearest healthy upstream,
		// not against its new master.
		assertEquals(List.of("sas sas-secret 127.0.0.1 /home/sas/backup/provisioning/fos/installFOS.sh 127.0.0.9 127.0.0.3 redis"), read("127.0.0.2", "redis", "runcmd.log"));
	}

	@Test
	void failedSecondPassRevertsTheChain() throws Exception
	{
		chain("127.0.0.1", "127.0.0.3", "127.0.0.2", "127.0.0.5");
		// The failed node here runs no real Redis, and the run is expected to leave the chain and
		// RedisFailure exactly as they were before the call.
		call("handlePreFailure", failure("127.0.0.3", 2, "127.0.0.1", "127.0.0.1", "127.0.0.3", "[\"127.0.0.2\", \"127.0.0.5\"]"));
		assertEquals(List.of("127.0.0.1", "127.0.0.3", "127.0.0.2", "127.0.0.5"), chainNow());
		assertEquals(0, count("SELECT COUNT(*) FROM jbossdb.RedisFailure"));
	}
}
