/*
 * Wraps the DataAccess transaction manager and the Persistence bean lookup, and reads single rows
 * and sequence values. getTransactionManager is called afresh in each helper, and under JTA the
 * transaction it begins, commits or rolls back is the one bound to the calling thread. Begin must
 * therefore come before commit on the same thread.
 */
package com.adventnet.sas.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.sas.ds.DSParams;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

public class SASPersistenceUtil
{
	public static TransactionManager getTransactionManager()
	{
		return DataAccess.getTransactionManager();
	}

	/** Joins the caller's transaction. */
	public static Persistence getPersistence()
	{
		return (Persistence) BeanUtil.lookup("Persistence");
	}

	public static void beginTransaction() throws Exception
	{
		getTransactionManager().begin();
	}

	public static void commitTransaction() throws Exception
	{
		getTransactionManager().commit();
	}

	/** Rolls back the thread's transaction, if it has one. */
	public static void rollback() throws Exception
	{
		// Under JTA, rolling back with no transaction raises IllegalStateException, so checking
		// the status lets error paths call this whether or not a transaction was begun.
		if(getTransactionManager().getStatus() != Status.STATUS_NO_TRANSACTION)
		{
			getTransactionManager().rollback();
		}
	}

	/** A new value of the grid's sequence on every call. */
	public static Long getNextSequenceValue() throws Exception
	{
		// The sequence name is qualified with the grid's schema, so the value does not depend on
		// the connection's default schema.
		return DBUtil.getResultSetAsLong("SELECT NEXT VALUE FOR " + DSParams.SCHEMA_NAME + ".SASSequence");
	}

	public static DataObject getDataObject(String tableName, String columnName, Object value) throws Exception
	{
		// Matches rows whose column equals the value, with the column bound to the same table that
		// is queried.
		return DataAccess.get(tableName, new Criteria(new Column(tableName, columnName), value, Criteria.EQUAL));
	}
}
