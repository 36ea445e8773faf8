package com.adventnet.sas.signup;

import static com.adventnet.sas.GridTestSupport.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.Server;
import com.adventnet.sas.GridTestSupport;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;

import java.util.concurrent.Callable;

import javax.transaction.Status;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class ImportExportUtilTest
{
	/**
	 * Customer and user ids of alice, copied from SASThreadLocal right after signup and before the
	 * thread local is cleared.
	 */
	private long customerId;
	private long userId;

	@BeforeEach
	void setUp() throws Exception
	{
		GridTestSupport.resetGrid();
		SASUtil.checkAndAddSpace();
		new SignupBean().addAccount("alice", "Default");
		customerId = SASThreadLocal.getCustomerId();
		userId = SASThreadLocal.getUserId();
		SASThreadLocal.setThreadLocal((Object) null);
		try(Jedis jedis = new Jedis("127.0.0.1", 6379))
		{
			jedis.del("schemadetail:" + customerId, "spacedetail:" + userId);
		}
	}

	/**
	 * Opens a connection for each read; Jedis hget returns null when the key or the field is
	 * absent.
	 */
	private static String redis(String key, String field)
	{
		try(Jedis jedis = new Jedis("127.0.0.1", 6379))
		{
			return jedis.hget(key, field);
		}
	}

	private long enabledJobs() throws Exception
	{
		return count("SELECT COUNT(*) FROM jbossdb.AppJob WHERE CUSTOMERID = ? AND ENABLED", customerId);
	}

	/** Runs a locking call, which waits two minutes after its work, apart; returns when done is true. */
	private static void lockAndAwait(String method, long id, Callable<Boolean> done) throws Exception
	{
		// The call runs on a daemon thread so that its wait after the work neither blocks the test
		// nor keeps the JVM alive. An exception is rethrown only on that thread, so success is
		// judged by done alone.
		Thread t = new Thread(() -> {
			try
			{
				Server.call(ImportExportUtil.class.getName(), method, new String[]{String.valueOf(id)});
			}
			catch(Exception e)
			{
				throw new IllegalStateException(e);
			}
		});
		t.setDaemon(true);
		t.start();
		// Polls up to 200 times at 100 ms, about 20 seconds, and stops as soon as done is true.
		// The assertion calls done once more, so a result reached during the last sleep still
		// counts.
		for(int i = 0; i < 200 && !done.call(); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(done.call(), method + " did not finish its work");
	}

	@Test
	void customerIsLockedThenUnlocked() throws Exception
	{
		lockAndAwait("logOffUserAndlockAccounts", customerId, () -> enabledJobs() == 0);
		// count is used here to read the STATUS value itself, 0 while locked.
		assertEquals(0, count("SELECT STATUS FROM jbossdb.CustomerDatabase WHERE CUSTOMERID = ?", customerId));
		assertEquals("0", redis("schemadetail:" + customerId, "STATUS"));

		// The assertions that follow expect the unlock's changes to be visible as soon as the call
		// returns, with no polling.
		Server.call(ImportExportUtil.class.getName(), "unlockAccounts", new String[]{String.valueOf(customerId)});
		assertEquals(1, count("SELECT STATUS FROM jbossdb.CustomerDatabase WHERE CUSTOMERID = ?", customerId));
		assertEquals("1", redis("schemadetail:" + customerId, "STATUS"));
		assertEquals(2, enabledJobs());
	}

	@Test
	void userIsLockedThenUnlocked() throws Exception
	{
		lockAndAwait("logOffUserAndlockAccount", userId, () -> enabledJobs() == 0);
		// Locking a single user sets ACCOUNTSTATUS 3 and still disables all of the customer's
		// jobs, as the wait condition shows.
		assertEquals(3, count("SELECT ACCOUNTSTATUS FROM jbossdb.UserDomains WHERE ID = ?", userId));
		assertEquals("3", redis("spacedetail:" + userId, "ACCOUNTSTATUS"));

		ImportExportUtil.unLockAccount(userId, null);
		assertEquals(1, count("SELECT ACCOUNTSTATUS FROM jbossdb.UserDomains WHERE ID = ?", userId));
		assertEquals("1", redis("spacedetail:" + userId, "ACCOUNTSTATUS"));
		assertEquals(2, enabledJobs());
	}

	@Test
	void ownTransactionsOutliveTheCallersRollback() throws Exception
	{
		// Sets STATUS to 0 outside any transaction, so unlockAccounts below has a change to make.
		DBUtil.executeUpdate("UPDATE jbossdb.CustomerDatabase SET STATUS = 0 WHERE CUSTOMERID = ?", customerId);
		SASPersistenceUtil.beginTransaction();
		// With false, updateDB joins the caller's transaction, so the rollback discards this
		// change and service_name stays "SAS Grid". With true, and inside unlockAccounts, the
		// change commits on its own and survives the rollback.
		ImportExportUtil.updateDB("UPDATE jbossdb.GridConfiguration SET PROPVAL = 'own' WHERE PROPNAME = 'service_name'", false);
		ImportExportUtil.unlockAccounts(customerId);
		assertEquals(1, ImportExportUtil.updateDB("UPDATE jbossdb.GridConfiguration SET PROPVAL = '9' WHERE PROPNAME = 'min-free-accounts'", true));
		// The separate commits must leave the caller's transaction active, so that the rollback
		// still applies to it.
		assertEquals(Status.STATUS_ACTIVE, SASPersistenceUtil.getTransactionManager().getStatus());
		SASPersistenceUtil.rollback();

		assertEquals(1, count("SELECT STATUS FROM jbossdb.CustomerDatabase WHERE CUSTOMERID = ?", customerId));
		assertEquals("9", DBUtil.getResult("SELECT PROPVAL FROM jbossdb.GridConfiguration WHERE PROPNAME = 'min-free-accounts'", 1));
		assertEquals("SAS Grid", DBUtil.getResult("SELECT PROPVAL FROM jbossdb.GridConfiguration WHERE PROPNAME = 'service_name'", 1));
	}

	@Test
	void unknownIdsFailAndChangeNothing() throws Exception
	{
		// An unknown user id throws NullPointerException and an unknown customer id throws.
		// Neither may leave a transaction open, disable a job or change any STATUS.
		assertThrows(NullPointerException.class, () -> ImportExportUtil.unLockAccount(999L, null));
		assertThrows(Exception.class, () -> ImportExportUtil.logOffUserAndlockAccounts(999L));
		assertEquals(Status.STATUS_NO_TRANSACTION, SASPersistenceUtil.getTransactionManager().getStatus());
		assertEquals(2, enabledJobs());
		assertEquals(0, count("SELECT COUNT(*) FROM jbossdb.CustomerDatabase WHERE STATUS <> 1"));
	}
}
