package com.adventnet.sas.provisioning.cluster;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A redis cluster's nodes (RedisNode: the chain master, slave, secondary slaves by CHAINPOSITION) and
 * its failures (RedisFailure).
 */
public class Cluster
{
	private static final String INSTALL_FOS = "/home/sas/backup/provisioning/fos/installFOS.sh";

	public static String getInstallFOSCmd(String publicIP, String peerIP, String type) throws Exception
	{
		return "runcmd " + Configuration.decryptAndGet("server-username") + " " + Configuration.decryptAndGet("server-password") + " " + Configuration.getDownloadServerIP() + " " + INSTALL_FOS + " " + publicIP + " " + peerIP + " " + type;
	}

	private static List<String> chain(String masterIP, String slaveIP, List<String> secondarySlaves)
	{
		List<String> chain = new ArrayList<>(List.of(masterIP, slaveIP));
		chain.addAll(secondarySlaves);
		return chain;
	}

	/** The node after the failed one in the chain, or null after the last. */
	public static String getNearestSlaveIP(String failedIP, String masterIP, String slaveIP, List<String> secondarySlaves)
	{
		List<String> chain = chain(masterIP, slaveIP, secondarySlaves);
		int next = chain.indexOf(failedIP) + 1;
		return next > 0 && next < chain.size() ? chain.get(next) : null;
	}

	public static String getLastChainIP(List<String> secondarySlaves)
	{
		return secondarySlaves.get(secondarySlaves.size() - 1);
	}

	/** A failure in a chain: recorded, and the failed node moved to the end of the chain. */
	public static void updateRedisFailures(FailureDetail detail) throws Exception
	{
		List<String> chain = chain(detail.masterIP, detail.slaveIP, detail.secondarySlaves);
		chain.remove(detail.failedIP);
		chain.add(detail.failedIP);
		update(detail, chain, true);
	}

	/** Undoes updateRedisFailures: the chain as the failure found it, and the failure unrecorded. */
	public static void revertData(FailureDetail detail) throws Exception
	{
		update(detail, chain(detail.masterIP, detail.slaveIP, detail.secondarySlaves), false);
	}

	/** A failure of a master/slave pair: recorded, and the replacement node in the failed one's place. */
	public static void updateTablesAfterRedisFailure(FailureDetail detail) throws Exception
	{
		SASPersistenceUtil.beginTransaction();
		try
		{
			recordFailure(detail);
			if(detail.replacementIP != null && !detail.replacementIP.equals(detail.failedIP))
			{
				DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.provisioning.cluster.Cluster.ReplaceNode"), detail.replacementIP, detail.clusterID, detail.failedIP);
				DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.provisioning.cluster.Cluster.TakeFreeNode"), detail.replacementIP);
			}
			SASPersistenceUtil.commitTransaction();
		}
		catch(Exception e)
		{
			SASPersistenceUtil.rollback();
			throw e;
		}
	}

	private static void recordFailure(FailureDetail detail) throws Exception
	{
		DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.provisioning.cluster.Cluster.AddFailure"), detail.clusterID, detail.failedIP, detail.replacementIP, System.currentTimeMillis());
	}

	private static void update(FailureDetail detail, List<String> chain, boolean failed) throws Exception
	{
		SASPersistenceUtil.beginTransaction();
		try
		{
			for(int i = 0; i < chain.size(); i++)
			{
				DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.provisioning.cluster.Cluster.SetChainPosition"), i, detail.clusterID, chain.get(i));
			}
			if(failed)
			{
				recordFailure(detail);
			}
			else
			{
				DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.provisioning.cluster.Cluster.RemoveLastFailure"), detail.clusterID, detail.failedIP);
			}
			SASPersistenceUtil.commitTransaction();
		}
		catch(Exception e)
		{
			SASPersistenceUtil.rollback();
			throw e;
		}
	}
}
