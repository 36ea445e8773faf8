/*
 * Hands out the audit monitor task, the grid service and the provisioning bean. Every call
 * constructs a new instance, so callers never share one returned by this class.
 */
package com.adventnet.sas.util;

import com.adventnet.sas.audit.AuditMonitorTask;
import com.adventnet.sas.provisioning.ProvisioningBean;
import com.adventnet.sas.server.GridService;

/**
 * The grid's services as this server reaches them.
 */
public class APIFactory
{
	public static AuditMonitorTask getAuditLocal()
	{
		return new AuditMonitorTask();
	}

	public static GridService getGridRemote()
	{
		return new GridService();
	}

	public static ProvisioningBean getProvisioningRemote()
	{
		return new ProvisioningBean();
	}
}
