/*
 * Drives ServiceUpgrade end to end with NoteUpgradeHandler, which creates, fills or drops an
 * UpgradeNote table per schema. The handler fails on whichever schema the upgrade.fail.schema
 * property names. Each test registers an upgrade with addServiceUpgrade and starts it through
 * Server.call. It then polls isUpgradeRunning until the background run ends and reads the status
 * text. Versions are read back from CustomerDatabase for schemas, UserDomains for accounts and
 * LatestVersion for clusters. The app.home and upgrade.fail.schema properties are shared with the
 * code under test and are cleared after each test.
 */
package com.adventnet.sas.upgrade.isu;

import static com.adventnet.sas.GridTestSupport.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.Server;
import com.adventnet.sas.GridTestSupport;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.signup.SASUtil;
import com.adventnet.sas.signup.SignupBean;
import com.adventnet.sas.util.DBUtil;

import gridhost.GridMachines;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Two DB clusters, Default (1) with alice and bob, Premium (2) with carol; versions start at 1. */
class ServiceUpgradeTest
{
	private static final String HANDLER = NoteUpgradeHandler.class.getName();
	/**
	 * A new temporary directory per test, published as app.home; tests that need a migration file
	 * put isu/dd-changes.sql under it.
	 */
	private Path appHome;
	/**
	 * Set only by the test that starts SSH servers; tearDown stops them when it is non-null.
	 */
	private List<SshServer> machines;

	@BeforeEach
	void setUp() throws Exception
	{
		GridTestSupport.resetGrid();
		appHome = Files.createTempDirectory("apphome");
		System.setProperty("app.home", appHome.toString());
		// Cluster 2 is inserted before checkAndAddSpace; carol's Premium signup below then
		// succeeds without a separate addSchemas call.
		DBUtil.executeUpdate("INSERT INTO jbossdb.DBCluster VALUES (2, 1, 'Premium')");
		DBUtil.executeUpdate("INSERT INTO jbossdb.LatestVersion VALUES (2, 1, 1)");
		SASUtil.checkAndAddSpace();
		for(String[] account : new String[][]{{"alice", "Default"}, {"bob", "Default"}, {"carol", "Premium"}})
		{
			new SignupBean().addAccount(account[0], account[1]);
		}
		// Clears the context left by the last signup, so upgrade calls start with no account in
		// the thread local.
		SASThreadLocal.setThreadLocal((Object) null);
	}

	@AfterEach
	void tearDown() throws Exception
	{
		System.clearProperty("app.home");
		System.clearProperty("upgrade.fail.schema");
		if(machines != null)
		{
			for(SshServer s : machines)
			{
				s.stop();
			}
		}
	}

	private static void add(int type, String clusterIds) throws Exception
	{
		// The 2 in this call is the thread count, as the one-thread call in the revert test shows.
		// A null clusterIds covers every cluster.
		ServiceUpgrade.addServiceUpgrade(HANDLER, "notes", type, null, null, false, null, false, null, 2, clusterIds);
	}

	/** Starts the background run, as the start does, and waits for its end. */
	private static String run(String method) throws Exception
	{
		// upgradeService returns while the work continues in the background. The loop polls every
		// 100 ms for up to 600 rounds, about a minute, and then reads the status of the highest
		// SUPGID, the upgrade just added.
		Server.call(ServiceUpgrade.class.getName(), method, new String[0]);
		for(int i = 0; i < 600 && ServiceUpgrade.isUpgradeRunning(); i++)
		{
			Thread.sleep(100);
		}
		assertFalse(ServiceUpgrade.isUpgradeRunning());
		return ServiceUpgrade.getRunningStatus(DBUtil.getResultSetAsLong("SELECT MAX(SUPGID) FROM jbossdb.ServiceUpgrade"));
	}

	private static String schemaOf(String loginName) throws Exception
	{
		// Unlike the signup tests, this does not filter on DSSTATUS, so it finds the login's
		// schema whatever its state.
		return DBUtil.getResult("SELECT CD.SCHEMANAME FROM jbossdb.CustomerDatabase CD INNER JOIN jbossdb.UserDomains UD ON UD.CUSTOMERID = CD.CUSTOMERID "
				+ "INNER JOIN jbossdb.SASAccounts SA ON SA.ID = UD.ID WHERE SA.LOGINNAME = ?", 1, loginName);
	}

	/** The upgrades, oldest first. */
	private static List<Long> upgrades() throws Exception
	{
		return DBUtil.getResultsAsLong("SELECT SUPGID FROM jbossdb.ServiceUpgrade ORDER BY SUPGID", 1);
	}

	private static List<String> versions(String sql) throws Exception
	{
		return DBUtil.getResults(sql, 1);
	}

	private static List<String> schemaVersions() throws Exception
	{
		return versions("SELECT DISTINCT VERSION FROM jbossdb.CustomerDatabase ORDER BY 1");
	}

	private static List<String> accountVersions() throws Exception
	{
		return versions("SELECT DISTINCT VERSION FROM jbossdb.UserDomains ORDER BY 1");
	}

	@Test
	void upgradeRunsOverEverySchemaAndAccountThenRenamesIsu() throws Exception
	{
		machines = GridMachines.start(Files.createTempDirectory("grid"), 2222, "sas-secret", "127.0.0.1");
		Files.createDirectories(appHome.resolve("isu"));
		Files.writeString(appHome.resolve("isu/dd-changes.sql"), "ALTER TABLE X ADD COLUMN Y INT;");
		add(ServiceUpgrade.TABLE_DATA, null);
		assertEquals("Upgrade Completed.", run("upgradeService"));

		// A table-and-data upgrade leaves every schema at 2, every account at 3 and the clusters'
		// metadata version at 2.
		assertEquals(List.of("2"), schemaVersions());
		assertEquals(List.of("3"), accountVersions());
		assertEquals(List.of("2"), versions("SELECT DISTINCT METADATAVERSION FROM jbossdb.LatestVersion"));
		assertEquals(7, count("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_NAME = 'UpgradeNote'"));
		// carol's UpgradeNote holds 1, the version she was upgraded from, written by the data
		// handler.
		assertEquals(List.of("1"), versions("SELECT VERSION FROM " + schemaOf("carol") + ".UpgradeNote"));
		assertEquals(0, count("SELECT QUERYNO FROM " + schemaOf("carol") + ".ISUQueryExecutionTracker"));
		// After completion the isu directory is renamed to isu_<SUPGID>, with dd-changes.sql kept
		// inside it.
		assertTrue(Files.exists(appHome.resolve("isu_" + upgrades().get(0) + "/dd-changes.sql")));
		assertFalse(Files.exists(appHome.resolve("isu")));
		// No DBUpgradeStatus row keeps a metadata or data flag set after the run.
		assertEquals(0, count("SELECT COUNT(*) FROM jbossdb.DBUpgradeStatus WHERE METADATAUPGRADED + DATAUPGRADED > 0"));
	}

	@Test
	void failureStopsTheRunInItsPhaseAndARerunResumes() throws Exception
	{
		System.setProperty("upgrade.fail.schema", schemaOf("bob"));
		add(ServiceUpgrade.TABLE_DATA, null);
		String status = run("upgradeService");
		// bob's schema fails in the metadata phase and is marked -1. The data phase never starts,
		// so every account stays at 1. The jbossdb row stays at 1 and the upgrade row stays
		// METADATA_STARTED.
		assertTrue(status.startsWith("Upgrade Failed. Check the logs and handle failed Metadata Upgrade(s)"), status);
		assertEquals("-1", DBUtil.getResult("SELECT VERSION FROM jbossdb.CustomerDatabase WHERE SCHEMANAME = ?", 1, schemaOf("bob")));
		assertEquals(List.of("1"), accountVersions());
		assertEquals(List.of("1"), versions("SELECT VERSION FROM jbossdb.CustomerDatabase WHERE SCHEMANAME = 'jbossdb'"));
		assertEquals(ServiceUpgrade.METADATA_STARTED, count("SELECT STATUS FROM jbossdb.ServiceUpgrade"));

		System.clearProperty("upgrade.fail.schema");
		// Before the rerun, bob's schema is set back from -1 to 1; the rerun then completes every
		// schema and account.
		DBUtil.executeUpdate("UPDATE jbossdb.CustomerDatabase SET VERSION = 1 WHERE SCHEMANAME = ?", schemaOf("bob"));
		assertEquals("Upgrade Completed.", run("upgradeService"));
		assertEquals(List.of("2"), schemaVersions());
		assertEquals(List.of("3"), accountVersions());
	}

	@Test
	void ignoredSchemaStopsTheRunAfterTheMetadata() throws Exception
	{
		// A schema at version 0 is skipped and reported by getIgnoredSchemaDetails with version 1.
		// The other schemas reach 2, but the run fails before the data phase, so accounts stay at
		// 1.
		DBUtil.executeUpdate("UPDATE jbossdb.CustomerDatabase SET VERSION = 0 WHERE SCHEMANAME = ?", schemaOf("alice"));
		add(ServiceUpgrade.TABLE_DATA, null);
		assertTrue(run("upgradeService").startsWith("Upgrade Failed."));
		assertEquals(List.of(List.of(schemaOf("alice"), "1")), ServiceUpgrade.getIgnoredSchemaDetails());
		assertEquals(List.of("0", "2"), schemaVersions());
		assertEquals(List.of("1"), accountVersions());
	}

	@Test
	void theMigrationFileIsCheckedAndOneUpgradeIsOpenAtATime() throws Exception
	{
		Files.createDirectories(appHome.resolve("isu"));
		Files.writeString(appHome.resolve("isu/dd-changes.sql"), "ALTER TABLE X ADD COLUMN Y INT;");
		add(ServiceUpgrade.ONLY_TABLE, null);
		// While the first upgrade is open, a second add is refused with a message naming the open
		// SUPGID.
		Exception e = assertThrows(Exception.class, () -> add(ServiceUpgrade.ONLY_TABLE, null));
		assertTrue(e.getMessage().contains("Already an upgrade with SUPGID = " + upgrades().get(0) + " is in progress"));

		// After suspension the add proceeds further but is refused with the migration message. The
		// "DB Upgrade" status is reset to empty, and no second upgrade row is written.
		ServiceUpgrade.suspendRunningUpgrade();
		DBUtil.executeUpdate("UPDATE jbossdb.GridConfiguration SET PROPVAL = 'DB Upgrade' WHERE PROPNAME = 'AccountCreation-Status'");
		e = assertThrows(Exception.class, () -> add(ServiceUpgrade.TABLE_DATA, null));
		assertTrue(e.getMessage().contains("Migration already ran for this upgrade!"));
		assertEquals("", DBUtil.getResult("SELECT PROPVAL FROM jbossdb.GridConfiguration WHERE PROPNAME = 'AccountCreation-Status'", 1));
		assertEquals(1, count("SELECT COUNT(*) FROM jbossdb.ServiceUpgrade"));
	}

	@Test
	void aClusterTaskWhoseBatchCannotBeFetchedStopsUnfinished() throws Exception
	{
		// With CustomerDatabase renamed away, no batch can be read. Each cluster task must still
		// return within 30 seconds, and each must record exactly one entry, true, in the tracker.
		DBUtil.executeUpdate("RENAME TABLE jbossdb.CustomerDatabase TO jbossdb.CustomerDatabaseMoved");
		UpgradeStatusTracker tracker = new UpgradeStatusTracker();
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
			new ServiceUpgrade.ClusterMetaDataUpgrade(1L, null, 2L, false, tracker, false).run();
			new ServiceUpgrade.ClusterDataUpgrade(1L, null, 3L, false, tracker).run();
		});
		assertEquals(List.of(true), List.copyOf(tracker.metadataUpgrades));
		assertEquals(List.of(true), List.copyOf(tracker.dataUpgrades));
	}

	@Test
	void dataOnlyUpgradeKeepsToItsClusters() throws Exception
	{
		// " 2, " still selects only cluster 2, despite the spaces and trailing comma. Only carol's
		// account and cluster 2's DATAVERSION reach 2, and a data-only upgrade leaves the schemas
		// at 1.
		add(ServiceUpgrade.ONLY_DATA, " 2, ");
		assertEquals("Upgrade Completed.", run("upgradeService"));
		assertEquals(List.of("1", "1", "2"), versions("SELECT VERSION FROM jbossdb.UserDomains ORDER BY ID"));
		assertEquals(List.of("1", "2"), versions("SELECT DATAVERSION FROM jbossdb.LatestVersion ORDER BY DBCLUSTERID"));
		assertEquals(List.of("1"), schemaVersions());
	}

	@Test
	void revertAllTakesAFailedUpgradeBackButNotARevert() throws Exception
	{
		add(ServiceUpgrade.TABLE_DATA, null);
		run("upgradeService");
		System.setProperty("upgrade.fail.schema", schemaOf("carol"));
		// One thread, so that cluster 1 is done before carol's schema on cluster 2 fails.
		ServiceUpgrade.addServiceUpgrade(HANDLER, "notes", ServiceUpgrade.TABLE_DATA, null, null, false, null, false, null, 1, null);
		run("upgradeService");
		// With one thread, cluster 1's schemas reach 4 before carol's schema fails and is marked
		// -1.
		assertEquals(List.of("-1", "2", "4"), schemaVersions());

		System.clearProperty("upgrade.fail.schema");
		// The revert adds a third upgrade whose REVERTTOSUPGID is the first upgrade. A revert of
		// that revert is refused. Running it brings schemas back to 2 and accounts to 3, and the
		// failed second upgrade ends STATUS_SUSPENDED.
		ServiceUpgrade.revert();
		Exception e = assertThrows(Exception.class, ServiceUpgrade::revert);
		assertEquals("Revert of revert is not supported", e.getMessage());
		assertEquals("Upgrade Completed.", run("upgradeService"));
		assertEquals(List.of("2"), schemaVersions());
		assertEquals(List.of("3"), accountVersions());
		List<Long> ids = upgrades();
		assertEquals(ServiceUpgrade.STATUS_SUSPENDED, count("SELECT STATUS FROM jbossdb.ServiceUpgrade WHERE SUPGID = ?", ids.get(1)));
		assertEquals(ids.get(0), count("SELECT REVERTTOSUPGID FROM jbossdb.ServiceUpgrade WHERE SUPGID = ?", ids.get(2)));
	}

	@Test
	void oneCustomerAndOneAccountAreUpgradedApart() throws Exception
	{
		add(ServiceUpgrade.TABLE_DATA, null);
		// count reads the CUSTOMERID value of the single row.
		Long alice = count("SELECT CUSTOMERID FROM jbossdb.UserDomains UD INNER JOIN jbossdb.SASAccounts SA ON SA.ID = UD.ID WHERE LOGINNAME = 'alice'");
		Long bob = count("SELECT CUSTOMERID FROM jbossdb.UserDomains UD INNER JOIN jbossdb.SASAccounts SA ON SA.ID = UD.ID WHERE LOGINNAME = 'bob'");
		// Upgrades only alice's customer: her schema goes to 2 and her account to 3.
		ServiceUpgrade.doUpgrade(alice, false, ServiceUpgrade.TABLE_DATA, false);
		assertEquals(List.of("2", "3"), versions("SELECT CD.VERSION FROM jbossdb.CustomerDatabase CD WHERE CUSTOMERID = " + alice
				+ " UNION ALL SELECT VERSION FROM jbossdb.UserDomains WHERE CUSTOMERID = " + alice));

		// Upgrading bob's account alone is refused until his customer has had the table part of
		// the upgrade. Afterwards bob is at 3, alice stays at 3 and carol at 1, and the status
		// text reports individual upgrades.
		Exception e = assertThrows(Exception.class, () -> ServiceUpgrade.doUpgradeForUser("bob"));
		assertTrue(e.getMessage().startsWith("It is a data and metadata upgrade."));
		ServiceUpgrade.doUpgrade(bob, false, ServiceUpgrade.ONLY_TABLE, false);
		ServiceUpgrade.doUpgradeForUser("bob");
		assertEquals(List.of("1", "3", "3"), versions("SELECT VERSION FROM jbossdb.UserDomains ORDER BY VERSION"));
		assertEquals("Upgrade added and code upgrade yet to start / Upgrade called for individual database or account.", ServiceUpgrade.getRunningStatus(upgrades().get(0)));
	}
}
