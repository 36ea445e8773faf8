package com.adventnet.sas.provisioning.cluster;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watches the redis clusters: whether the failure of each cluster is being handled.
 */
public class RedisClusterMonitor
{
	public static final Map<Long, Boolean> handlingFailure = new ConcurrentHashMap<>();
}
