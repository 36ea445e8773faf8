package com.adventnet.sas.accounts;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.util.DBUtil;

import java.util.logging.Logger;

/**
 * Dataspaces, by CustomerDatabase.DSSTATUS: offline while created and not committed, free once
 * committed, reserved once an account has it.
 */
public class AccountUtil
{
	private static final Logger LOGGER = Logger.getLogger(AccountUtil.class.getName());

	public static final int DATASPACE_OFFLINE = 0;
	public static final int DATASPACE_FREE = 1;
	public static final int DATASPACE_RESERVED = 2;

	/**
	 * Commits the offline dataspaces, then moves AccountCreation-Status from the given status to
	 * "Account Creation Completed", or "Zero Accounts Created" when there were none.
	 */
	public static int addAccounts(String status) throws Exception
	{
		int committed = DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.accounts.AccountUtil.CommitOfflineDataspaces"), DATASPACE_FREE, DATASPACE_OFFLINE);
		Configuration.set("AccountCreation-Status", committed > 0 ? "Account Creation Completed" : "Zero Accounts Created", status);
		LOGGER.info(committed + " dataspaces committed");
		return committed;
	}
}
