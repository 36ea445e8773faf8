package com.adventnet.sas.util;

import com.adventnet.sas.provisioning.Configuration;

/**
 * This grid's role among replicated sites, the grid setting site-role: "master" for the main grid,
 * "slave" for a replica; a grid with no role is neither.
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
}
