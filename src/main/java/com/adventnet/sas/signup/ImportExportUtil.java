/*
 * Switches a whole customer database, or one UserDomains row, between a locked and an unlocked
 * state, and runs SQL optionally in its own transaction. The four lock and unlock methods each
 * suspend the caller's active transaction, commit their own database change in a new one, then
 * refresh the Redis entry, propagate the cache change and update the app jobs with LOCK (0) or
 * UNLOCK (1). The suspended transaction is resumed in finally. Both lock methods then block the
 * calling thread for two minutes before returning; the unlock methods also refresh
 * SpaceDetailCache and do not pause.
 */
package com.adventnet.sas.signup;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.RedisSpaceDetail;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.ds.SpaceDetailCache;
import com.adventnet.sas.server.Propagator;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.zoho.scheduler.SGSchedulePopulator;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class ImportExportUtil
{
	private static final Logger LOGGER = Logger.getLogger(ImportExportUtil.class.getName());
	
	/**
	 * 2 × 60 × 1000 = 120000 ms.
	 */
	private static final long SLEEPINTERVAL = 2 * 60 * 1000L;
	
	/**
	 * The same value goes into the CustomerDatabase query and into
	 * SGSchedulePopulator.updateAppJobs.
	 */
	private static final Integer LOCK = 0;
	private static final Integer UNLOCK = 1;

	/**
	 * Works at customer level. It runs the CustomerDatabase update with LOCK, then publishes the
	 * change and waits SLEEPINTERVAL.
	 */
	public static void logOffUserAndlockAccounts(Long customerID) throws Exception
	{
		TransactionManager tm = null;
		Transaction t = null;
		try
		{
			tm = SASPersistenceUtil.getTransactionManager();
			int status = tm.getStatus();
			if(status == javax.transaction.Status.STATUS_ACTIVE)
			{
				// Suspending lets the lock commit on its own, whatever happens later to the
				// caller's transaction.
				t = tm.suspend();
			}

			tm.begin();
			
			
			String update1Sql = QueryProvider.get("com.adventnet.sas.signup.ImportExportUtil.CustomerDatabase",LOCK, customerID);
			LOGGER.info("logOffUserAndlockAccounts sql1 "+ update1Sql);
			DBUtil.executeUpdate(update1Sql);		
			
			tm.commit();
			
			
			// The cache and job updates run after the commit, so they publish state that is
			// already stored.
			RedisSpaceDetail.putSchemaDetail(customerID);
			Propagator.propagate(customerID,	Propagator.PropagationType.SCHEMA_THREADLOCAL_CACHE_PROPAGATION);
			SGSchedulePopulator.checkAndParseDefaultAppXMLForAccCreation();
			SGSchedulePopulator.updateAppJobs(customerID.longValue(), LOCK);
			Thread.sleep(SLEEPINTERVAL);
		}
		catch (Exception e)
        {
			// Once the commit is done the status is no longer active. A failure in the later cache
			// or job steps therefore leaves the database change in place and only rethrows.
			if(tm.getStatus() == javax.transaction.Status.STATUS_ACTIVE)
            {
               	tm.rollback();
            }
            throw e;
        }
        finally
        {
            // Resumes the caller's transaction whether the method succeeded or failed. A failed
            // resume is logged and not thrown.
            if(t != null)
            {
                try
                {
                    tm.resume(t);
                }
                catch(Exception ex)
                {
                    LOGGER.log(Level.SEVERE, "Exception occured while resuming the transaction", ex);
                }
            }
        }
	}
	
	/**
	 * Mirrors logOffUserAndlockAccounts with UNLOCK, also updates SpaceDetailCache, and returns
	 * without sleeping.
	 */
	public static void unlockAccounts(Long customerID) throws Exception
	{
		TransactionManager tm = null;
		Transaction t = null;
		try
		{
			tm = SASPersistenceUtil.getTransactionManager();
			int status = tm.getStatus();
			if(status == javax.transaction.Status.STATUS_ACTIVE)
			{
				t = tm.suspend();
			}

			tm.begin();
			String update1Sql = QueryProvider.get("com.adventnet.sas.signup.ImportExportUtil.CustomerDatabase",UNLOCK, customerID);
			LOGGER.info("unlockAccounts sql1 " + update1Sql);
			DBUtil.executeUpdate(update1Sql);
			
			tm.commit();
			
			RedisSpaceDetail.putSchemaDetail(customerID);
			Propagator.propagate(customerID,	Propagator.PropagationType.SCHEMA_THREADLOCAL_CACHE_PROPAGATION);
			SpaceDetailCache.updateSchemaDetail(customerID);
			SGSchedulePopulator.checkAndParseDefaultAppXMLForAccCreation();
			SGSchedulePopulator.updateAppJobs(customerID.longValue(), UNLOCK);
		}
		catch (Exception e)
        {
			if(tm.getStatus() == javax.transaction.Status.STATUS_ACTIVE)
            {
                tm.rollback();
            }
            throw e;
        }
        finally
        {
            if(t != null)
            {
                try
                {
                    tm.resume(t);
                }
                catch(Exception ex)
                {
                    LOGGER.log(Level.SEVERE, "Exception occured while resuming the transaction", ex);
                }
            }
        }
	}


	/**
	 * Works at single-account level. It looks up the UserDomains row by ID, sets ACCOUNTSTATUS to
	 * 3 and persists it. The row's CUSTOMERID is then used for the job update.
	 */
	public static void logOffUserAndlockAccount(Long id) throws Exception
	{
		TransactionManager tm = null;
		Transaction t = null;
		
		try
		{
			tm = SASPersistenceUtil.getTransactionManager();
			int status = tm.getStatus();
			if(status == javax.transaction.Status.STATUS_ACTIVE)
			{
				t = tm.suspend();
			}
			
			tm.begin();
			
			Row r = new Row("UserDomains");
			r.set("ID", id+"");
			DataObject userDomains = DataAccess.get("UserDomains",r);
			Row userDomainsRow = userDomains.getFirstRow("UserDomains");
			Long customerId = (Long) userDomainsRow.get("CUSTOMERID");
			userDomainsRow.set("ACCOUNTSTATUS", 3);
			userDomains.updateRow(userDomainsRow);
			userDomains = SASPersistenceUtil.getPersistence().update(userDomains);
			LOGGER.info("logOffUserAndlockAccount ---> "+userDomains);
			
			tm.commit();
			
			RedisSpaceDetail.putSpaceDetail(id);
			Propagator.propagate(id,	Propagator.PropagationType.USER_THREADLOCAL_CACHE_PROPAGATION);
			SGSchedulePopulator.updateAppJobs(id.longValue(), customerId.longValue(), LOCK);
			Thread.sleep(SLEEPINTERVAL);
			
		}
		catch (Exception e)
        {
            if(tm.getStatus() == javax.transaction.Status.STATUS_ACTIVE)
            {
                tm.rollback();
            }
            throw e;
        }
        finally
        {
            if(t != null)
            {
                try
                {
                    tm.resume(t);
                }
                catch(Exception ex)
                {
                    LOGGER.log(Level.SEVERE, "Exception occured while resuming the transaction", ex);
                }
            }
        }
	}

	/**
	 * Sets the row's ACCOUNTSTATUS back to 1 and refreshes Redis, the propagated cache and
	 * SpaceDetailCache before updating the jobs with UNLOCK.
	 */
	public static void unLockAccount(Long id, Long fromCustomerId) throws Exception
    {
        TransactionManager tm = null;
        Transaction t = null;

        try
        {
            tm = SASPersistenceUtil.getTransactionManager();
            int status = tm.getStatus();
            if(status == javax.transaction.Status.STATUS_ACTIVE)
            {
                t = tm.suspend();
            }

            tm.begin();
            
            Row r = new Row("UserDomains");
            r.set("ID", id + "");
            DataObject userDomains = DataAccess.get("UserDomains", r);
            Row userDomainsRow = userDomains.getFirstRow("UserDomains");
            // The customer ID passed to updateAppJobs is read from the row.
            Long customerID = (Long) userDomainsRow.get("CUSTOMERID");
                        
            userDomainsRow.set("ACCOUNTSTATUS", 1);
            userDomains.updateRow(userDomainsRow);

            SASPersistenceUtil.getPersistence().update(userDomains);

            tm.commit();
            
            RedisSpaceDetail.putSpaceDetail(id);
            Propagator.propagate(id,	Propagator.PropagationType.USER_THREADLOCAL_CACHE_PROPAGATION);
            SpaceDetailCache.updateSpaceDetail(id);
            SGSchedulePopulator.updateAppJobs(id.longValue(), customerID.longValue(), UNLOCK);
        }
		catch (Exception e)
        {
			if(tm.getStatus() == javax.transaction.Status.STATUS_ACTIVE)
            {
                tm.rollback();
            }
            throw e;
        }
        finally
        {
            if(t != null)
            {
                try
                {
                    tm.resume(t);
                }
                catch(Exception ex)
                {
                    LOGGER.log(Level.SEVERE, "Exception occured while resuming the transaction", ex);
                }
            }
        }
    }

	/**
	 * Returns the number of rows updated. When newTransaction is true the SQL commits in a
	 * separate transaction; otherwise it runs in whatever transaction context the caller already
	 * has.
	 */
	public static int updateDB(String sql, boolean newTransaction) throws Exception
    {
        int rowsUpdated;
        if(newTransaction)
        {
            TransactionManager tm = DataAccess.getTransactionManager();
            Transaction t = null;
            try
            {
                // Suspends without checking the status; t is null when no transaction was
                // associated, and then nothing is resumed.
                t = tm.suspend();
                tm.begin();
                rowsUpdated = DBUtil.executeUpdate(sql);
                tm.commit();
            }
            catch(Exception ex)
            {
                if(tm.getStatus() == javax.transaction.Status.STATUS_ACTIVE)
                {
                    tm.rollback();
                }
                // Wraps the failure, so callers find the original exception as the cause.
                throw new Exception(ex);
            }
            finally
            {
                if(t != null)
                {
                    // Unlike the lock methods, an exception from resume here propagates to the
                    // caller.
                    tm.resume(t);
                }
            }
        }
        else
        {
            rowsUpdated = DBUtil.executeUpdate(sql);
        }
        return rowsUpdated;
    }
	
	/**
	 * Takes the user and customer IDs from SASThreadLocal, so it must run on a thread where both
	 * have been set. It passes isCommissioned straight to updateAppJobs.
	 */
	static void updateTaskInput(Integer isCommissioned) throws Exception
	{
		long sqid = SASThreadLocal.getUserId();
		long customerId = SASThreadLocal.getCustomerId();
		SGSchedulePopulator.updateAppJobs(sqid, customerId, isCommissioned);
	}
	
}
