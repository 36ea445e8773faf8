package com.adventnet.sas.provisioning.cluster;

import java.util.ArrayList;
import java.util.List;

/**
 * A failed node of a cluster: the cluster (its id, type, nodes and public address), the failed node
 * (its address, node type, peer) and what the handling finds out (replacement, nearest and last slave).
 */
public class FailureDetail
{
	public Long clusterID;
	public String type;
	public String publicIP;
	public String masterIP;
	public String slaveIP;
	public List<String> secondarySlaves = new ArrayList<>();
	public long redisMaxMemory;

	public String failedIP;
	public Integer nodeType;
	public String peerIP;

	public boolean isFailedNodeAlive;
	public boolean isResurectable;
	public boolean isSlave;
	public String replacementIP;
	public String nearestSlaveIP;
	public String lastSlaveIP;

	@Override
	public String toString()
	{
		return "FailureDetail[cluster " + clusterID + ", failed " + failedIP + " (node type " + nodeType + "), replacement " + replacementIP + "]";
	}
}
