package com.adventnet.sas.upgrade.isu;

import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.util.DBUtil;

/**
 * An upgrade handler for the tests and the README: the schema gets a table UpgradeNote, each account
 * a row of it with the version it was upgraded from; a revert undoes them. The schema that the system
 * property upgrade.fail.schema names fails.
 */
public class NoteUpgradeHandler implements UpgradeHandler
{
	public void handleTableUpdates(Long version, boolean toBeReverted) throws Exception
	{
		if(SASThreadLocal.getSchemaName().equals(System.getProperty("upgrade.fail.schema")))
		{
			throw new Exception("Cannot upgrade " + SASThreadLocal.getSchemaName());
		}
		DBUtil.executeUpdate(toBeReverted ? "DROP TABLE IF EXISTS UpgradeNote" : "CREATE TABLE IF NOT EXISTS UpgradeNote (VERSION BIGINT PRIMARY KEY)");
	}

	public void handleCustomerDataUpdates(Long version, boolean toBeReverted) throws Exception
	{
		DBUtil.executeUpdate("CREATE TABLE IF NOT EXISTS UpgradeNote (VERSION BIGINT PRIMARY KEY)");
		DBUtil.executeUpdate(toBeReverted ? "DELETE FROM UpgradeNote" : "INSERT INTO UpgradeNote VALUES (?)", toBeReverted ? new Object[0] : new Object[]{version});
	}
}
