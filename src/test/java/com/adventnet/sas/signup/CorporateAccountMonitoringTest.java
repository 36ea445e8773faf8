/*
 * Tests the corporate account monitor, which keeps a stock of free dataspaces and mails warnings
 * or failures. The monitor runs through Server.call against one SSH machine, while a GreenMail
 * SMTP server on port 2525 collects the mails. The monitor holds static counters, so setUp resets
 * them by field and reflection after each grid reset. It also sets production, which most tests
 * need.
 */
package com.adventnet.sas.signup;

import static com.adventnet.sas.GridTestSupport.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.Server;
import com.adventnet.sas.GridTestSupport;
import com.adventnet.sas.accounts.AccountSizingUtil;
import com.adventnet.sas.accounts.AccountUtil;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.util.DBUtil;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import gridhost.GridMachines;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class CorporateAccountMonitoringTest
{
	@RegisterExtension
	static GreenMailExtension mail = new GreenMailExtension(new ServerSetup(2525, "127.0.0.1", "smtp"));

	static Path machines;
	static List<SshServer> servers;

	@BeforeAll
	static void startMachines() throws Exception
	{
		machines = Files.createTempDirectory("grid");
		servers = GridMachines.start(machines, 2222, "sas-secret", "127.0.0.1");
	}

	@AfterAll
	static void stopMachines() throws Exception
	{
		for(SshServer s : servers)
		{
			s.stop();
		}
	}

	@BeforeEach
	void setUp() throws Exception
	{
		GridTestSupport.resetGrid();
		// production=true selects the create, commit and warn path; tearDown clears it so that
		// later tests see no value.
		System.setProperty("production", "true");
		CorporateAccountMonitoring.failureCount = 0;
		// These fields are reached by reflection. Setting lastUpdatedTime to 0 makes the next run
		// refresh the disk statistics.
		Field warnings = CorporateAccountMonitoring.class.getDeclaredField("clusterTypeVsWarningCount");
		warnings.setAccessible(true);
		((Map<?, ?>) warnings.get(null)).clear();
		Field refreshed = CorporateAccountMonitoring.class.getDeclaredField("lastUpdatedTime");
		refreshed.setAccessible(true);
		refreshed.setLong(null, 0L);
		Path data = Files.createDirectories(GridMachines.home(machines, "127.0.0.1", "sas").resolve("data"));
		Files.writeString(data.resolve("pip"), "");
	}

	@AfterEach
	void tearDown()
	{
		System.clearProperty("production");
	}

	private static void run() throws Exception
	{
		Server.call(CorporateAccountMonitoring.class.getName(), "run", new String[]{"1"});
	}

	/** The subjects of the mails received, each mail once however many its recipients. */
	private static List<String> mails() throws Exception
	{
		// Keyed by Message-ID, so the copies GreenMail holds per recipient collapse into one,
		// while LinkedHashMap keeps arrival order.
		Map<String, String> subjects = new LinkedHashMap<>();
		for(MimeMessage m : mail.getReceivedMessages())
		{
			subjects.put(m.getMessageID(), m.getSubject());
		}
		return new ArrayList<>(subjects.values());
	}

	private static long free() throws Exception
	{
		// Rows with DSSTATUS 1 count as free dataspaces and rows with 0 as offline ones, as the
		// assertions below use them.
		return count("SELECT COUNT(*) FROM jbossdb.CustomerDatabase WHERE DSSTATUS = 1");
	}

	@Test
	void productionRunsCreateThenCommitThenWarn() throws Exception
	{
		// The first run creates three offline accounts. The second commits them as free and marks
		// the creation complete, sending no mail.
		run();
		assertEquals(3, AccountSizingUtil.getOfflineAccountCount());
		assertEquals("Account Creation", Configuration.get("AccountCreation-Status"));
		run();
		assertEquals(3, free());
		assertEquals("Account Creation Completed", Configuration.get("AccountCreation-Status"));
		assertTrue(mails().isEmpty());

		Configuration.set("auto_dataspace_creation", "false");
		Configuration.set("min-free-accounts", "5");
		// With auto creation off and a minimum of 5, three free dataspaces is critically low: one
		// warning goes out to four recipients and quotes the count 3.
		run();
		assertEquals(List.of("Warning - SAS Grid in " + CorporateAccountMonitoring.timezone + " - Free dataspaces count critically low for cluster type Default."), mails());
		MimeMessage m = mail.getReceivedMessages()[0];
		assertEquals(4, m.getAllRecipients().length);
		assertTrue(((String) m.getContent()).contains("is 3. It is below the critical threshold"));
	}

	@Test
	void warningsAreThrottledAndResetOnRecovery() throws Exception
	{
		Configuration.set("auto_dataspace_creation", "false");
		for(int i = 0; i < 11; i++)
		{
			// Eleven runs below the minimum are expected to give only two mails, so warnings are
			// throttled.
			run();
		}
		assertEquals(2, mails().size());
		Configuration.set("min-free-accounts", "0");
		// A run at a minimum of 0 counts as recovery and resets the throttle, so falling back
		// below 3 mails again at once: 2 plus 1 makes 3.
		run();
		Configuration.set("min-free-accounts", "3");
		run();
		assertEquals(3, mails().size());
	}

	@Test
	void failureMailsAreThrottled() throws Exception
	{
		// An unparsable minimum makes every run fail, so failureCount reaches 11 while only two
		// Severe mails are sent.
		Configuration.set("min-free-accounts", "three");
		for(int i = 0; i < 11; i++)
		{
			run();
		}
		assertEquals(2, mails().size());
		assertTrue(mails().get(0).startsWith("Severe - Auto dataspace creation failed for SAS Grid"));
		assertEquals(11, CorporateAccountMonitoring.failureCount);
	}

	@Test
	void creationIsGatedByTheStatus() throws Exception
	{
		Configuration.set("AccountCreation-Status", "Zero Accounts Created");
		// Status Zero Accounts Created starts creation, and three offline accounts appear.
		CorporateAccountMonitoring.checkAndAddAccounts();
		assertEquals(3, AccountSizingUtil.getOfflineAccountCount());

		Configuration.set("dataspace-creation-count", "4");
		// exec -a names the sleeping process createAccount. While it runs, creation is expected to
		// wait, so the count stays 3 even though four are asked for.
		Process createAccount = new ProcessBuilder("bash", "-c", "exec -a createAccount sleep 30").start();
		try
		{
			CorporateAccountMonitoring.checkAndAddAccounts();
			assertEquals(3, AccountSizingUtil.getOfflineAccountCount());
		}
		finally
		{
			createAccount.destroy();
			createAccount.waitFor();
		}
		Configuration.set("AccountCreation-Status", "Account Creation Error");
		// Account Creation Error leads to committing the three offline accounts, one AuditLog
		// commit message and a completed status.
		CorporateAccountMonitoring.checkAndAddAccounts();
		assertEquals(3, free());
		assertEquals("Account Creation Completed", Configuration.get("AccountCreation-Status"));
		assertEquals(1, count("SELECT COUNT(*) FROM jbossdb.AuditLog WHERE MESSAGE = 'Dataspace Creation committed. (Total Dataspace committed : 3)'"));

		AccountSizingUtil.addSchemas("Default", "1");
		CorporateAccountMonitoring.checkAndAddAccounts();
		assertEquals(4, free());
		// With nothing left to commit, this call clears the status to the empty string and leaves
		// no offline accounts.
		CorporateAccountMonitoring.checkAndAddAccounts();
		assertEquals("", Configuration.get("AccountCreation-Status"));
		assertEquals(0, AccountSizingUtil.getOfflineAccountCount());
	}

	@Test
	void otherClusterTypeGetsHalfItsWeeklySignupsWhenBelowThat() throws Exception
	{
		SASUtil.checkAndAddSpace();
		DBUtil.executeUpdate("INSERT INTO jbossdb.DBCluster VALUES (2, 1, 'Premium')");
		DBUtil.executeUpdate("INSERT INTO jbossdb.LatestVersion VALUES (2, 1, 1)");
		AccountSizingUtil.addSchemas("Premium", "5");
		AccountUtil.addAccounts("Account Creation");
		for(int i = 0; i < 5; i++)
		{
			new SignupBean().addAccount("p" + i, "Premium");
		}
		// Clears the thread context the signups may have set, as resetGrid does after boot.
		SASThreadLocal.setThreadLocal((Object) null);
		// Premium had five signups. Half of 5, rounded down to 2, is expected as new offline
		// Premium dataspaces.
		CorporateAccountMonitoring.checkAndAddAccounts();
		assertEquals(2, count("SELECT COUNT(*) FROM jbossdb.CustomerDatabase WHERE DSSTATUS = 0 AND DBMASTERID = 2"));
	}

	@Test
	void slaveGridDoesNothingAndDevelopmentTopsUp() throws Exception
	{
		Configuration.set("site-role", "slave");
		run();
		assertEquals(1, count("SELECT COUNT(*) FROM jbossdb.CustomerDatabase"));
		// count returns the first column of the first row, so this reads a DISKSIZE, not a row
		// count: a slave grid refreshes no disk statistics.
		assertEquals(0, count("SELECT DISKSIZE FROM jbossdb.GridNode"));

		System.setProperty("production", "false");
		// Outside production the monitor tops up to three free dataspaces without sending any
		// mail.
		run();
		assertEquals(3, free());
		assertTrue(mails().isEmpty());
	}

	@Test
	void diskStatsAreRefreshedAtMostEveryHalfHour() throws Exception
	{
		Configuration.set("auto_dataspace_creation", "false");
		Configuration.set("min-free-accounts", "0");
		run();
		Number[] disk = AccountSizingUtil.getDiskSizeAndPipModifiedTime("127.0.0.1", "sas", "sas-secret", true);
		// The first run stores the disk size the helper reports, after running sar.sh and then
		// dsm.sh over SSH.
		assertEquals(disk[0].longValue(), count("SELECT DISKSIZE FROM jbossdb.GridNode WHERE NODEID = 1"));
		Path home = GridMachines.home(machines, "127.0.0.1", "sas");
		assertEquals(List.of("sas sas-secret 127.0.0.1 /home/sas/backup/provisioning/sar.sh", "sas sas-secret 127.0.0.1 /home/sas/backup/provisioning/dsm.sh"), Files.readAllLines(home.resolve("runcmd.log")));

		DBUtil.executeUpdate("UPDATE jbossdb.GridNode SET DISKSIZE = 1");
		// This second run falls inside the half hour, so the planted DISKSIZE 1 stays, showing
		// that no refresh happened.
		run();
		assertEquals(1, count("SELECT DISKSIZE FROM jbossdb.GridNode WHERE NODEID = 1"));
	}
}
