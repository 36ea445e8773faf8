/*
 * Reads a customer's schema detail or a user's space detail from the main database as a map from
 * column name to value, and keeps the latest read per id in memory. The read methods are
 * package-visible, so RedisSpaceDetail publishes these same maps to Redis, while
 * updateSchemaDetail and updateSpaceDetail replace the cached entry with a fresh read.
 */
package com.adventnet.sas.ds;

import com.adventnet.sas.util.DBUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This server's cache of the space details: a customer's schema detail and a user's space detail,
 * as the main database holds them.
 */
public class SpaceDetailCache
{
	private static final Map<Long, Map<String, String>> SCHEMA_DETAILS = new ConcurrentHashMap<>();
	private static final Map<Long, Map<String, String>> SPACE_DETAILS = new ConcurrentHashMap<>();

	static Map<String, String> readSchemaDetail(Long customerId) throws Exception
	{
		return read("SELECT SCHEMANAME, DBMASTERID, STATUS FROM " + DSParams.SCHEMA_NAME + ".CustomerDatabase WHERE CUSTOMERID = ?", customerId, "customer",
				"SCHEMANAME", "DBMASTERID", "STATUS");
	}

	static Map<String, String> readSpaceDetail(Long userId) throws Exception
	{
		return read("SELECT UD.CUSTOMERID, CD.SCHEMANAME, UD.ACCOUNTSTATUS FROM " + DSParams.SCHEMA_NAME + ".UserDomains UD INNER JOIN "
				+ DSParams.SCHEMA_NAME + ".CustomerDatabase CD ON CD.CUSTOMERID = UD.CUSTOMERID WHERE UD.ID = ?", userId, "user",
				"CUSTOMERID", "SCHEMANAME", "ACCOUNTSTATUS");
	}

	/** The selected columns of the one row, by the given names. */
	private static Map<String, String> read(String sql, Long id, String what, String... columns) throws Exception
	{
		// columns.length sets how many columns are taken from each row, so the names passed must
		// match the SELECT list in count and order.
		List<List<String>> rows = DBUtil.getResultAsList(sql, columns.length, id);
		// An unknown id throws instead of caching an empty map.
		if(rows.isEmpty())
		{
			throw new Exception("No " + what + " " + id);
		}
		// A LinkedHashMap keeps the select order, for example CUSTOMERID, SCHEMANAME,
		// ACCOUNTSTATUS for a user.
		Map<String, String> detail = new LinkedHashMap<>();
		for(int i = 0; i < columns.length; i++)
		{
			detail.put(columns[i], rows.get(0).get(i));
		}
		return detail;
	}

	public static void updateSchemaDetail(Long customerId) throws Exception
	{
		SCHEMA_DETAILS.put(customerId, readSchemaDetail(customerId));
	}

	public static void updateSpaceDetail(Long userId) throws Exception
	{
		SPACE_DETAILS.put(userId, readSpaceDetail(userId));
	}
}
