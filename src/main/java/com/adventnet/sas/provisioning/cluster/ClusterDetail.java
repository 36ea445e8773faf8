package com.adventnet.sas.provisioning.cluster;

import java.util.Properties;

/**
 * A cluster to install: its master, slave and public (virtual) address, and the rest of its
 * settings (cluster_level_config, RedisMaxMemory, redisVersion, redisReplication,
 * main_grid_redis_slave_ip).
 */
public class ClusterDetail
{
	public String masterIP;
	public String slaveIP;
	public String publicIP;
	public Properties miscDetails = new Properties();

	public Properties getMiscDetails()
	{
		return miscDetails;
	}

	@Override
	public String toString()
	{
		return "ClusterDetail[master " + masterIP + ", slave " + slaveIP + ", public " + publicIP + "]";
	}
}
