package com.adventnet.sas.provisioning;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.util.DBUtil;
import com.zoho.sas.ssh.SASSshUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The grid's machines: the free redis nodes, and whether a machine answers.
 */
public class NodeStore
{
	private static final Logger LOGGER = Logger.getLogger(NodeStore.class.getName());

	/** A free redis node for the cluster at the public address, or null when there is none. */
	public static String getRedisFreeNode(String publicIP) throws Exception
	{
		return DBUtil.getResult(QueryProvider.get("com.adventnet.sas.provisioning.NodeStore.GetRedisFreeNode"), 1, publicIP);
	}

	/** Whether the machine answers over SSH. */
	public static boolean isAlive(String ip)
	{
		try
		{
			return SASSshUtil.execute(ip, "echo alive").trim().equals("alive");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.INFO, ip + " does not answer: " + e.getMessage());
			return false;
		}
	}
}
