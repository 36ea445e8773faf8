package com.adventnet.sas.provisioning.cluster;

/**
 * The base of the deployers of each cluster type.
 */
public abstract class AbstractClusterDeployer implements DeployerInterface
{
}
