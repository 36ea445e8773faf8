package com.adventnet.sas.provisioning;

/**
 * The cluster types and the node types of a cluster.
 */
public class Type
{
	public static final String REDIS = "REDIS";

	public static final Integer MASTER = 1;
	public static final Integer SLAVE = 2;
	public static final Integer SECONDARY_SLAVE = 3;

	/** The name the fail-over service knows a cluster type by. */
	public static String getTypeForFOS(String type)
	{
		return type.toLowerCase();
	}
}
