package com.adventnet.sas.audit;

import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.util.DBUtil;

/**
 * The grid's audit trail: a row of the main database's AuditLog a message.
 */
public class AuditMonitorTask
{
	public void audit(String message) throws Exception
	{
		audit(message, null, null);
	}

	public void audit(String message, String ip, String category) throws Exception
	{
		DBUtil.executeUpdate("INSERT INTO " + DSParams.SCHEMA_NAME + ".AuditLog (AUDITTIME, MESSAGE, IPADDRESS, CATEGORY) VALUES (?, ?, ?, ?)",
				System.currentTimeMillis(), message, ip, category);
	}
}
