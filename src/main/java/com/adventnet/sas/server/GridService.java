package com.adventnet.sas.server;

import com.zoho.conf.Configuration;

/**
 * This application server's place in the grid, from the server settings.
 */
public class GridService
{
	public static String localAddress = Configuration.getString("sas.server.address");

	public long getLocalServerID()
	{
		return Long.parseLong(Configuration.getString("sas.server.id"));
	}
}
