package com.adventnet.sas.server;

import com.adventnet.sas.ds.SASThreadLocal;

/**
 * Tells the grid's application servers that a customer or user changed. The grid here has one
 * application server, this one.
 */
public class Propagator
{
	public enum PropagationType
	{
		SCHEMA_THREADLOCAL_CACHE_PROPAGATION, USER_THREADLOCAL_CACHE_PROPAGATION
	}

	public static void propagate(Long id, PropagationType type)
	{
		if(type == PropagationType.SCHEMA_THREADLOCAL_CACHE_PROPAGATION)
		{
			SASThreadLocal.refreshCustomer(id);
		}
		else
		{
			SASThreadLocal.refreshUser(id);
		}
	}
}
