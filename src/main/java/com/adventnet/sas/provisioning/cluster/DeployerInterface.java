package com.adventnet.sas.provisioning.cluster;

/**
 * Installs the nodes of a cluster of one type and handles their failures.
 */
public interface DeployerInterface
{
	void installMaster(ClusterDetail detail) throws Exception;

	void installSlave(ClusterDetail detail) throws Exception;

	void installSecondarySlave(FailureDetail detail) throws Exception;

	void handlePreFailure(FailureDetail detail) throws Exception;

	void handleFailure(FailureDetail detail) throws Exception;

	/** Throws when the failed node cannot be brought back. */
	void isResurectable(FailureDetail detail) throws Exception;
}
