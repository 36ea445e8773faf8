package com.adventnet.sas.signup;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sas.accounts.AccountSizingUtil;
import com.adventnet.sas.accounts.AccountUtil;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;

import java.util.List;
import java.util.logging.Logger;

/**
 * Dataspaces: keeps enough free ones, and reserves one for a new account.
 */
public class SASUtil
{
	private static final Logger LOGGER = Logger.getLogger(SASUtil.class.getName());

	/**
	 * Creates and commits dataspaces until every cluster type has min-free-accounts free ones.
	 */
	public static void checkAndAddSpace() throws Exception
	{
		String minFreeAcc = Configuration.get("min-free-accounts");
		long minFreeAccounts = minFreeAcc == null || minFreeAcc.isEmpty() ? 500 : Long.parseLong(minFreeAcc);
		for(String clusterType : DBUtil.getResults(QueryProvider.get("com.adventnet.sas.accounts.CorporateAccountMonitoring.GetType"), 1))
		{
			long free = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.signup.CorporateAccountMonitoring.GetFreeDataspaceCountByType", clusterType));
			if(free < minFreeAccounts)
			{
				LOGGER.info("Adding " + (minFreeAccounts - free) + " dataspaces of cluster type " + clusterType);
				if("Error".equals(AccountSizingUtil.addSchemas(clusterType, String.valueOf(minFreeAccounts - free))))
				{
					throw new Exception("Dataspace creation failed for cluster type " + clusterType);
				}
				AccountUtil.addAccounts("Account Creation");
			}
		}
	}

	/**
	 * Reserves a free dataspace of the cluster type (on the DB master when one is given) for a new
	 * account: its SASAccounts row (the one in dao, when given) and UserDomains row, at the cluster's
	 * latest data version, in one transaction. Returns the account id, or -1 when no dataspace is free.
	 */
	public static long reserveDataSpace(String name, DataObject dao, String type, Long dbMasterId, String... params) throws Exception
	{
		Object previous = SASThreadLocal.setToMainDatabase();
		SASPersistenceUtil.beginTransaction();
		try
		{
			List<List<String>> free = DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.signup.SASUtil.GetFreeDataspace"), 2, type, dbMasterId, dbMasterId);
			if(free.isEmpty())
			{
				SASPersistenceUtil.rollback();
				return -1L;
			}
			Long customerId = Long.valueOf(free.get(0).get(0));
			DataObject dobj = dao != null ? dao : DataAccess.constructDataObject();
			Row account = dobj.getFirstRow("SASAccounts");
			if(account == null)
			{
				account = new Row("SASAccounts");
				dobj.addRow(account);
			}
			account.set("LOGINNAME", name);
			account.set("CREATEDTIME", System.currentTimeMillis());
			Row userDomain = new Row("UserDomains");
			userDomain.set("ID", account.get("ID"));
			userDomain.set("CUSTOMERID", customerId);
			userDomain.set("ACCOUNTSTATUS", 1);
			userDomain.set("VERSION", Long.valueOf(free.get(0).get(1)));
			dobj.addRow(userDomain);
			SASPersistenceUtil.getPersistence().add(dobj);

			DataObject space = SASPersistenceUtil.getDataObject("CustomerDatabase", "CUSTOMERID", customerId);
			Row cd = space.getFirstRow("CustomerDatabase");
			cd.set("DSSTATUS", AccountUtil.DATASPACE_RESERVED);
			space.updateRow(cd);
			SASPersistenceUtil.getPersistence().update(space);
			SASPersistenceUtil.commitTransaction();
			LOGGER.info("Reserved dataspace " + cd.get("SCHEMANAME") + " for account " + name);
			return (Long) account.get("ID");
		}
		catch(Exception e)
		{
			SASPersistenceUtil.rollback();
			throw e;
		}
		finally
		{
			SASThreadLocal.setThreadLocal(previous);
		}
	}
}
