package com.adventnet.sas.ds;

import com.adventnet.sas.util.DBUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The context of the thread: the customer, user, schema and DB master its database work reaches. With
 * none set, the thread works on the main database. Each setter returns the context it replaced, which
 * setThreadLocal(Object) puts back.
 */
public class SASThreadLocal
{
	private static final ThreadLocal<Context> CONTEXT = new ThreadLocal<>();
	private static final ThreadLocal<Boolean> ISU = new ThreadLocal<>();
	private static final ThreadLocal<Boolean> SCOPING_DISABLED = new ThreadLocal<>();

	private static final String MAIN = DSParams.SCHEMA_NAME + ".";

	/** The contexts looked up, by customer and by user id. */
	private static final Map<Long, Context> CUSTOMERS = new ConcurrentHashMap<>();
	private static final Map<Long, Context> USERS = new ConcurrentHashMap<>();

	private static final class Context
	{
		final Long customerId;
		final Long userId;
		final Long dbMasterId;
		final String schemaName;

		Context(Long customerId, Long userId, Long dbMasterId, String schemaName)
		{
			this.customerId = customerId;
			this.userId = userId;
			this.dbMasterId = dbMasterId;
			this.schemaName = schemaName;
		}
	}

	private static Object set(Context context)
	{
		Context previous = CONTEXT.get();
		CONTEXT.set(context);
		return previous;
	}

	public static Object setToMainDatabase()
	{
		return set(new Context(null, null, DSParams.DBMASTERID, DSParams.SCHEMA_NAME));
	}

	public static Object setThreadLocal(Long dbMasterId, String schemaName)
	{
		return set(new Context(null, null, dbMasterId, schemaName));
	}

	public static Object setThreadLocal(Long customerId) throws Exception
	{
		Context context = CUSTOMERS.get(customerId);
		if(context != null)
		{
			return set(context);
		}
		List<String> cd = lookup("SELECT SCHEMANAME, DBMASTERID FROM " + MAIN + "CustomerDatabase WHERE CUSTOMERID = ?", 2, customerId, "customer");
		context = new Context(customerId, null, Long.valueOf(cd.get(1)), cd.get(0));
		CUSTOMERS.put(customerId, context);
		return set(context);
	}

	public static Object setThreadLocalForSQId(long userId) throws Exception
	{
		Context context = USERS.get(userId);
		if(context != null)
		{
			return set(context);
		}
		List<String> ud = lookup("SELECT UD.CUSTOMERID, CD.SCHEMANAME, CD.DBMASTERID FROM " + MAIN + "UserDomains UD INNER JOIN " + MAIN
				+ "CustomerDatabase CD ON CD.CUSTOMERID = UD.CUSTOMERID WHERE UD.ID = ?", 3, userId, "user");
		context = new Context(Long.valueOf(ud.get(0)), userId, Long.valueOf(ud.get(2)), ud.get(1));
		USERS.put(userId, context);
		return set(context);
	}

	public static Object setThreadLocalForDomain(String loginName) throws Exception
	{
		return setThreadLocalForSQId(Long.parseLong(lookup("SELECT ID FROM " + MAIN + "SASAccounts WHERE LOGINNAME = ?", 1, loginName, "account").get(0)));
	}

	/** Drops what is cached of the customer, so that its next use reads it anew. */
	public static void refreshCustomer(Long customerId)
	{
		CUSTOMERS.remove(customerId);
	}

	/** Drops what is cached of the user, so that its next use reads it anew. */
	public static void refreshUser(Long userId)
	{
		USERS.remove(userId);
	}

	public static void setThreadLocal(Object previous)
	{
		CONTEXT.set((Context) previous);
	}

	private static List<String> lookup(String sql, int columns, Object key, String what) throws Exception
	{
		List<List<String>> rows = DBUtil.getResultAsList(sql, columns, key);
		if(rows.isEmpty())
		{
			throw new Exception("No " + what + " " + key);
		}
		return rows.get(0);
	}

	public static Long getCustomerId()
	{
		Context c = CONTEXT.get();
		return c == null ? null : c.customerId;
	}

	public static Long getUserId()
	{
		Context c = CONTEXT.get();
		return c == null ? null : c.userId;
	}

	public static Long getDBMasterId()
	{
		Context c = CONTEXT.get();
		return c == null ? DSParams.DBMASTERID : c.dbMasterId;
	}

	public static String getSchemaName()
	{
		Context c = CONTEXT.get();
		return c == null ? DSParams.SCHEMA_NAME : c.schemaName;
	}

	/** Set while the service upgrade works on this thread. */
	public static void setThreadLocalForISU(boolean isISU)
	{
		ISU.set(isISU);
	}

	public static void disableScoping()
	{
		SCOPING_DISABLED.set(true);
	}

	public static void enableScoping()
	{
		SCOPING_DISABLED.set(false);
	}
}
