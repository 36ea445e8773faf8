/*
 * Picks the deployer for a cluster type: only REDIS, matched case-sensitively, yields a new
 * RedisDeployer, and any other type or null throws.
 */
package com.adventnet.sas.provisioning.cluster;

import com.adventnet.sas.provisioning.Type;
import com.adventnet.sas.provisioning.db.RedisDeployer;

public class Deployer
{
	/** The deployer of the cluster type. */
	public static DeployerInterface getProxy(String type)
	{
		if(Type.REDIS.equals(type))
		{
			return new RedisDeployer();
		}
		throw new IllegalArgumentException("No deployer for cluster type " + type);
	}
}
