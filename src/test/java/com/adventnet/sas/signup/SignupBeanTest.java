/*
 * Tests the overloads of SignupBean.addAccount against a grid topped up to three DSSTATUS 1
 * dataspaces. A signup moves one of them to DSSTATUS 2 for the new customer and creates two
 * enabled AppJob rows. The overloads add an optional DataObject (given as JSON through
 * Server.call) or a DB master id to the login name and cluster type. Duplicate names are refused
 * regardless of case, and a failed signup must leave no row behind.
 */
package com.adventnet.sas.signup;

import static com.adventnet.sas.GridTestSupport.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.Server;
import com.adventnet.persistence.DataObject;
import com.adventnet.sas.GridTestSupport;
import com.adventnet.sas.accounts.AccountSizingUtil;
import com.adventnet.sas.accounts.AccountUtil;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.util.DBUtil;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SignupBeanTest
{
	/**
	 * JUnit creates a new test instance for each test method, so each test gets its own bean.
	 */
	private final SignupLocal signup = new SignupBean();

	@BeforeEach
	void setUp() throws Exception
	{
		GridTestSupport.resetGrid();
		SASUtil.checkAndAddSpace();
	}

	/**
	 * Only the DSSTATUS 2 row is matched, so this finds the dataspace that the login's customer
	 * now holds.
	 */
	private static String schemaOf(String loginName) throws Exception
	{
		return DBUtil.getResult("SELECT CD.SCHEMANAME FROM jbossdb.SASAccounts SA INNER JOIN jbossdb.UserDomains UD ON UD.ID = SA.ID "
				+ "INNER JOIN jbossdb.CustomerDatabase CD ON CD.CUSTOMERID = UD.CUSTOMERID WHERE SA.LOGINNAME = ? AND CD.DSSTATUS = 2", 1, loginName);
	}

	@Test
	void addAccountReservesADataspaceWithItsJobsAndEntersIt() throws Exception
	{
		Server.call(SignupBean.class.getName(), "addAccount", new String[]{"alice", "Default"});
		String schema = schemaOf("alice");
		assertTrue(schema.startsWith("sasdb"));
		assertEquals(2, count("SELECT COUNT(*) FROM jbossdb.AppJob WHERE CUSTOMERID = ? AND ENABLED", SASThreadLocal.getCustomerId()));
		// After signup, the current database reported through DBUtil must be the new schema.
		assertEquals(schema, DBUtil.getResult("SELECT DATABASE()", 1));
		// One of the three DSSTATUS 1 dataspaces has been taken.
		assertEquals(2, count("SELECT COUNT(*) FROM jbossdb.CustomerDatabase WHERE DSSTATUS = 1"));
	}

	@Test
	void dataObjectFormKeepsTheCallersRowAndRefusesAnExistingName() throws Exception
	{
		// Through Server.call the DataObject is passed as JSON keyed by table and then column; the
		// EMILID it carries must be stored as given.
		Server.call(SignupBean.class.getName(), "addAccount", new String[]{"carol", "{\"SASAccounts\":{\"EMAILID\":\"carol@mail.example\"}}", "Default"});
		assertEquals("carol@mail.example", DBUtil.getResult("SELECT EMAILID FROM jbossdb.SASAccounts WHERE LOGINNAME = 'carol'", 1));

		Exception e = assertThrows(Exception.class, () -> signup.addAccount("carol", (DataObject) null, "Default"));
		assertEquals("Login name already exists =carol", e.getCause().getMessage());
		// "Carol" differs from "carol" only in case and is still refused. In both cases the
		// message is on the cause of the thrown exception, and only one account row exists
		// afterwards.
		e = assertThrows(Exception.class, () -> signup.addAccount("Carol", 1L, "Default"));
		assertEquals("Login name already exists =Carol", e.getCause().getMessage());
		assertEquals(1, count("SELECT COUNT(*) FROM jbossdb.SASAccounts"));
	}

	@Test
	void dbMasterAndClusterTypeAreHonoured() throws Exception
	{
		// Adds cluster 2 of type Premium and commits one Premium dataspace. DB master id 1 then
		// finds none, while id 2 gets it and is left in SASThreadLocal.
		DBUtil.executeUpdate("INSERT INTO jbossdb.DBCluster VALUES (2, 1, 'Premium')");
		DBUtil.executeUpdate("INSERT INTO jbossdb.LatestVersion VALUES (2, 1, 1)");
		AccountSizingUtil.addSchemas("Premium", "1");
		AccountUtil.addAccounts("Account Creation");

		Exception e = assertThrows(Exception.class, () -> signup.addAccount("dave", 1L, "Premium"));
		assertTrue(e.getCause().getMessage().startsWith("No free dataspace available to add account =dave."));
		signup.addAccount("bob", 2L, "Premium");
		assertEquals(2L, SASThreadLocal.getDBMasterId());
		// Once bob holds the only Premium dataspace, a signup without a DB master id also fails.
		e = assertThrows(Exception.class, () -> signup.addAccount("erin", "Premium"));
		assertTrue(e.getCause().getMessage().startsWith("No free dataspace available"));
		assertEquals(1, count("SELECT COUNT(*) FROM jbossdb.SASAccounts"));
	}

	@Test
	void failedSignupLeavesNoHalfMadeAccount() throws Exception
	{
		// A column unknown to SASAccounts makes the signup throw. Afterwards there is no account
		// row, no user row, and all three dataspaces are still at DSSTATUS 1.
		assertThrows(Exception.class, () -> Server.call(SignupBean.class.getName(), "addAccount", new String[]{"frank", "{\"SASAccounts\":{\"NOSUCHCOLUMN\":1}}", "Default"}));
		assertEquals(0, count("SELECT COUNT(*) FROM jbossdb.SASAccounts"));
		assertEquals(0, count("SELECT COUNT(*) FROM jbossdb.UserDomains"));
		assertEquals(3, count("SELECT COUNT(*) FROM jbossdb.CustomerDatabase WHERE DSSTATUS = 1"));
	}
}
