package com.adventnet.sas.accounts;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.zoho.sas.ssh.SASSshUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates dataspaces on the DB clusters.
 */
public class AccountSizingUtil
{
	private static final Logger LOGGER = Logger.getLogger(AccountSizingUtil.class.getName());

	/** On a DB machine, relative to the home of its user. */
	private static final String DATA_FOLDER = "data";
	private static final String PIP_FILE = "data/pip";
	private static final String SAR_TASK = "/home/sas/backup/provisioning/sar.sh";
	private static final String DSM_TASK = "/home/sas/backup/provisioning/dsm.sh";

	/**
	 * Creates count offline dataspaces on a DB cluster of the type: a database each, with the
	 * dataspace schema, and its CustomerDatabase row. Returns "Error" when the creation fails.
	 */
	public static String addSchemas(String clusterType, String count)
	{
		try
		{
			List<List<String>> cluster = DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetDBClusterOfType"), 2, clusterType);
			if(cluster.isEmpty())
			{
				throw new Exception("No DB cluster of type " + clusterType);
			}
			int n = Integer.parseInt(count);
			Configuration.set("dataspace-creation-count", count);
			Configuration.set("AccountCreation-Status", "Account Creation");
			String ddl;
			try(InputStream in = AccountSizingUtil.class.getResourceAsStream("/sql/dataspace.sql"))
			{
				ddl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			for(int i = 0; i < n; i++)
			{
				addSchema(Long.valueOf(cluster.get(0).get(0)), Long.valueOf(cluster.get(0).get(1)), ddl);
			}
			return "Success";
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Dataspace creation failed for cluster type " + clusterType, e);
			try
			{
				Configuration.set("AccountCreation-Status", "Account Creation Error");
			}
			catch(Exception ex)
			{
				LOGGER.log(Level.SEVERE, "Cannot record the dataspace creation error", ex);
			}
			return "Error";
		}
	}

	/** A dataspace at the cluster's latest metadata version. */
	private static void addSchema(Long dbMasterId, Long version, String ddl) throws Exception
	{
		Row cd = new Row("CustomerDatabase");
		String schemaName = "sasdb" + cd.get("CUSTOMERID");
		DBUtil.executeUpdate("CREATE DATABASE " + schemaName);
		Object previous = SASThreadLocal.setThreadLocal(dbMasterId, schemaName);
		try
		{
			for(String statement : ddl.split(";"))
			{
				if(!statement.isBlank())
				{
					DBUtil.executeUpdate(statement);
				}
			}
		}
		finally
		{
			SASThreadLocal.setThreadLocal(previous);
		}
		cd.set("SCHEMANAME", schemaName);
		cd.set("DBMASTERID", dbMasterId);
		cd.set("DSSTATUS", AccountUtil.DATASPACE_OFFLINE);
		cd.set("VERSION", version);
		DataObject dobj = DataAccess.constructDataObject();
		dobj.addRow(cd);
		SASPersistenceUtil.getPersistence().add(dobj);
		LOGGER.info("Dataspace " + schemaName + " created");
	}

	/**
	 * Over SSH: the size and free space (MB) of the data folder of the machine, and, when asked, the
	 * modified time (epoch seconds) of its pip file, as Integer, Integer, Long.
	 */
	public static Number[] getDiskSizeAndPipModifiedTime(String ip, String user, String password, boolean readPipTime) throws Exception
	{
		String output = SASSshUtil.execute(ip, user, password, "df -Pm " + DATA_FOLDER + " | tail -1 | awk '{print $2, $4}'" + (readPipTime ? "; stat -c %Y " + PIP_FILE : ""));
		String[] values = output.trim().split("\\s+");
		return new Number[]{Integer.valueOf(values[0]), Integer.valueOf(values[1]), readPipTime ? Long.valueOf(values[2]) : 0L};
	}

	/** Stores a node's disk size and free disk (MB). */
	public static void updateDiskSize(long nodeId, int[] diskSizeAndFreeDisk) throws Exception
	{
		DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateDiskSize"), diskSizeAndFreeDisk[0], diskSizeAndFreeDisk[1], nodeId);
	}

	/** Runs the SAR and DSM tasks on the machine of the grid account. */
	public static void executeSarAndDSMTasks(String accountId) throws Exception
	{
		String ip = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetAccountIP"), 1, Long.valueOf(accountId));
		String runcmd = "runcmd " + Configuration.decryptAndGet("server-username") + " " + Configuration.decryptAndGet("server-password") + " " + Configuration.getDownloadServerIP() + " ";
		String output = SASSshUtil.execute(ip, runcmd + SAR_TASK + " && " + runcmd + DSM_TASK + "; echo $?");
		String[] lines = output.trim().split("\\R");
		if(!lines[lines.length - 1].equals("0"))
		{
			throw new Exception("SAR and DSM tasks failed on " + ip + ": " + output);
		}
	}

	public static int getOfflineAccountCount() throws Exception
	{
		return DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetOfflineAccountCount"), AccountUtil.DATASPACE_OFFLINE).intValue();
	}
}
