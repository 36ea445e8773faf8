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
		return DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.DBConnectionUtil.GetClusterIP", dbMasterId), 1);
	}

	/** The id of the category in this grid's gridconfigdb, which is added when new; its status becomes the given one. */
	public static Long addOrUpdateRedisClusterCategory(String category, int status) throws Exception
	{
		DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.provisioning.ProvisioningBean.AddOrUpdateRedisClusterCategory"), category, status);
		return DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.provisioning.ProvisioningBean.GetRedisClusterCategoryID"), category);
	}
}
