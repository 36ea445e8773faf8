package com.adventnet.sas.util;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.provisioning.Configuration;

/**
 * This grid's role among replicated sites, the grid setting site-role: "master" for the main grid,
 * "slave" for a replica; a grid with no role is neither. An address of one site is paired with the
 * other site's in SiteAddressMap.
 */
public class SiteReplicationUtil
{
	public static boolean isMasterGrid() throws Exception
	{
		return "master".equalsIgnoreCase(Configuration.get("site-role"));
	}

	public static boolean isSlaveGrid() throws Exception
	{
		return "slave".equalsIgnoreCase(Configuration.get("site-role"));
	}

	/** The paired address of the other site, or the address itself when it is not paired. */
	public static String transposeIP(String ip) throws Exception
	{
		String transposed = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.SiteReplicationUtil.TransposeIP"), 1, ip);
		return transposed == null ? ip : transposed;
	}

	/** The main grid's main cluster address, as reached from this grid. */
	public static String getTransposedMGMainCIP() throws Exception
	{
		return transposeIP(DBUtil.getResult(QueryProvider.get("com.zoho.sas.servlet.SiteReplicationServlet.GetMainClusterIP"), 1));
	}
}
