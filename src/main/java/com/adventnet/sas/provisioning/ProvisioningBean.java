package com.adventnet.sas.provisioning;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.util.DBUtil;

/**
 * Provisioning of the grid's clusters.
 */
public class ProvisioningBean
{
	/** The address of a DB cluster. */
	public String getServiceIP(Long dbMasterId) throws Exception
	{
		return DBUtil.getResult(QueryProvider.get("com.adventnet.sas.provisioning.ProvisioningBean.GetServiceIP"), 1, dbMasterId);
	}
}
