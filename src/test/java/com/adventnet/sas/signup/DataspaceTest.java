/*
 * Tests dataspace provisioning on a freshly reset grid, so every count is absolute.
 * SASUtil.checkAndAddSpace creates CustomerDatabase rows with DSSTATUS 1 directly.
 * AccountSizingUtil.addSchemas only queues dataspaces as offline, and AccountUtil.addAccounts
 * commits that queue. The AccountCreation-Status configuration value carries the outcome from one
 * call to the next.
 */
package com.adventnet.sas.signup;

import static com.adventnet.sas.GridTestSupport.count;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.sas.GridTestSupport;
import com.adventnet.sas.accounts.AccountSizingUtil;
import com.adventnet.sas.accounts.AccountUtil;
import com.adventnet.sas.provisioning.Configuration;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DataspaceTest
{
	@BeforeEach
	void setUp() throws Exception
	{
		GridTestSupport.resetGrid();
	}

	@Test
	void checkAndAddSpaceTopsUpFreeDataspacesOnce() throws Exception
	{
		SASUtil.checkAndAddSpace();
		// From a reset grid, one call must leave three DSSTATUS 1 rows, and each must have a sasdb
		// schema holding ISUQueryExecutionTracker.
		assertEquals(3, count("SELECT COUNT(*) FROM CustomerDatabase WHERE DSSTATUS = 1"));
		assertEquals(3, count("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_NAME = 'ISUQueryExecutionTracker' AND TABLE_SCHEMA LIKE 'sasdb%'"));
		assertEquals("Account Creation Completed", Configuration.get("AccountCreation-Status"));

		// With three DSSTATUS 1 rows already present, a repeat call must bring the table to
		// exactly four rows, not six.
		SASUtil.checkAndAddSpace();
		assertEquals(4, count("SELECT COUNT(*) FROM CustomerDatabase"));
	}

	@Test
	void offlineDataspacesAreCountedThenCommitted() throws Exception
	{
		// The count is passed as a string; it is stored in dataspace-creation-count and stays
		// offline until addAccounts commits it.
		assertEquals("Success", AccountSizingUtil.addSchemas("Default", "2"));
		assertEquals(2, AccountSizingUtil.getOfflineAccountCount());
		assertEquals("Account Creation", Configuration.get("AccountCreation-Status"));
		assertEquals("2", Configuration.get("dataspace-creation-count"));

		AccountUtil.addAccounts("Account Creation");
		assertEquals(0, AccountSizingUtil.getOfflineAccountCount());
		assertEquals(2, count("SELECT COUNT(*) FROM CustomerDatabase WHERE DSSTATUS = 1"));
		assertEquals("Account Creation Completed", Configuration.get("AccountCreation-Status"));

		// With nothing queued, a commit reports "Zero Accounts Created" through the status rather
		// than throwing.
		Configuration.set("AccountCreation-Status", "Account Creation");
		AccountUtil.addAccounts("Account Creation");
		assertEquals("Zero Accounts Created", Configuration.get("AccountCreation-Status"));
	}

	@Test
	void creationOnAnUnknownClusterTypeFails() throws Exception
	{
		// An unknown cluster type returns "Error", sets an error status and queues nothing.
		assertEquals("Error", AccountSizingUtil.addSchemas("NoSuchType", "1"));
		assertEquals("Account Creation Error", Configuration.get("AccountCreation-Status"));
		assertEquals(0, AccountSizingUtil.getOfflineAccountCount());
	}
}
