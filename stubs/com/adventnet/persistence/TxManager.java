/*
 * Stand-in for the application server's transaction manager: one transaction per thread, holding one
 * database connection from the first time it is asked for until the commit or rollback.
 */
package com.adventnet.persistence;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

public class TxManager implements TransactionManager
{
	static final TxManager INSTANCE = new TxManager();

	private final ThreadLocal<Tx> current = new ThreadLocal<>();

	/** The connection of this thread's transaction, which close() leaves open; null outside one. */
	public Connection getTransactionConnection(DataSource dataSource) throws SQLException
	{
		Tx tx = current.get();
		if(tx == null)
		{
			return null;
		}
		if(tx.connection == null)
		{
			tx.connection = dataSource.getConnection();
			tx.connection.setAutoCommit(false);
		}
		Connection con = tx.connection;
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class},
				(proxy, method, args) -> method.getName().equals("close") ? null : invoke(method, con, args));
	}

	private static Object invoke(java.lang.reflect.Method method, Object target, Object[] args) throws Throwable
	{
		try
		{
			return method.invoke(target, args);
		}
		catch(java.lang.reflect.InvocationTargetException e)
		{
			throw e.getCause();
		}
	}

	public void begin() throws NotSupportedException
	{
		if(current.get() != null)
		{
			throw new NotSupportedException("A transaction is already active on this thread");
		}
		current.set(new Tx());
	}

	public void commit() throws RollbackException, SystemException
	{
		end().commit();
	}

	public void rollback() throws SystemException
	{
		end().rollback();
	}

	private Tx end()
	{
		Tx tx = current.get();
		if(tx == null)
		{
			throw new IllegalStateException("No transaction is active on this thread");
		}
		current.remove();
		return tx;
	}

	public int getStatus()
	{
		Tx tx = current.get();
		return tx == null ? Status.STATUS_NO_TRANSACTION : tx.status;
	}

	public Transaction getTransaction()
	{
		return current.get();
	}

	public Transaction suspend()
	{
		Tx tx = current.get();
		current.remove();
		return tx;
	}

	public void resume(Transaction transaction)
	{
		if(current.get() != null)
		{
			throw new IllegalStateException("A transaction is already active on this thread");
		}
		current.set((Tx) transaction);
	}

	public void setRollbackOnly()
	{
		Tx tx = current.get();
		if(tx == null)
		{
			throw new IllegalStateException("No transaction is active on this thread");
		}
		tx.setRollbackOnly();
	}

	/**
	 * A JTA transaction manager applies this timeout to the transactions begun later on the
	 * thread; this stub throws UnsupportedOperationException for any value, so no transaction here
	 * ever times out.
	 */
	public void setTransactionTimeout(int seconds)
	{
		throw new UnsupportedOperationException();
	}

	static class Tx implements Transaction
	{
		private Connection connection;
		private int status = Status.STATUS_ACTIVE;

		public void commit() throws RollbackException, SystemException
		{
			if(status == Status.STATUS_MARKED_ROLLBACK)
			{
				rollback();
				throw new RollbackException("The transaction was marked for rollback");
			}
			finish(true);
		}

		public void rollback() throws SystemException
		{
			finish(false);
		}

		private void finish(boolean commit) throws SystemException
		{
			try(Connection con = connection)
			{
				status = commit ? Status.STATUS_COMMITTED : Status.STATUS_ROLLEDBACK;
				if(con != null)
				{
					if(commit)
					{
						con.commit();
					}
					else
					{
						con.rollback();
					}
				}
			}
			catch(SQLException e)
			{
				status = Status.STATUS_UNKNOWN;
				SystemException se = new SystemException(e.getMessage());
				se.initCause(e);
				throw se;
			}
		}

		public int getStatus()
		{
			return status;
		}

		public void setRollbackOnly()
		{
			status = Status.STATUS_MARKED_ROLLBACK;
		}

		/**
		 * Enlisting an XA resource, which JTA supports, always throws in this stub; the only
		 * resource a transaction holds is the one connection from getTransactionConnection.
		 */
		public boolean enlistResource(XAResource resource)
		{
			throw new UnsupportedOperationException();
		}

		/**
		 * Always throws here, unlike JTA, where it ends a resource's work in the transaction.
		 */
		public boolean delistResource(XAResource resource, int flag)
		{
			throw new UnsupportedOperationException();
		}

		/**
		 * JTA calls a registered Synchronization before and after completion; this stub throws
		 * instead, so no callback can be registered.
		 */
		public void registerSynchronization(Synchronization sync)
		{
			throw new UnsupportedOperationException();
		}
	}
}
