/*
 * Creates a new account under a login name. Each full addAccount overload switches the thread to
 * the main database, rejects a name already present in SASAccounts and reserves a data space. It
 * then points the thread-local context at the new domain and repopulates app schedules and jobs.
 * Any failure clears the signup-thread flag, is logged and is rethrown wrapped in a new Exception.
 */
package com.adventnet.sas.signup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.ds.SignupThreadLocal;
import com.adventnet.sas.util.APIFactory;
import com.zoho.scheduler.SGSchedulePopulator;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SignupBean implements SignupLocal {

    private static final Logger LOGGER = Logger.getLogger(SignupBean.class.getName());

    @Override
    public void addAccount(final String name, final String type) throws RemoteException, Exception {
        // Delegates to the three-argument form with a null dbMasterId.
        addAccount(name, null, type);
    }

    @Override
    public void addAccount(final String name, final Long dbMasterId, final String type) throws RemoteException, Exception {
        SASThreadLocal.setToMainDatabase();
        try {
            final Criteria loginCriteria = new Criteria(new Column("SASAccounts", "LOGINNAME"), name, Criteria.EQUAL, false);
            if (!DataAccess.get("SASAccounts", loginCriteria).isEmpty()) {
                throw new Exception("Login name already exists =" + name);
            }
            final long id = SASUtil.reserveDataSpace(name, null, type, dbMasterId);
            // A return of -1 means no data space was reserved; the name check runs first, so a
            // duplicate fails before any reservation is tried.
            if (id == -1L) {
                throw new Exception("No free dataspace available to add account =" + name + ". Kindly create free dataspace(s) and retry. Contact sd team for any clarification(s).");
            }
            // Must come before updateTask, whose customer-id lookup reads the thread-local context
            // switched here to the new domain.
            SASThreadLocal.setThreadLocalForDomain(name);
            APIFactory.getGridRemote().getLocalServerID();
            updateTask();
        }
        catch (final Exception ex) {
            // Every failure lands here, including the duplicate-name and no-space exceptions
            // thrown above, so callers always get a wrapper whose cause is the original.
            SignupThreadLocal.setSignupThread(false);
            LOGGER.log(Level.SEVERE, "Exception", ex);
            throw new Exception(ex);
        }
    }

    @Override
    public void addAccount(final String name, final DataObject dao, final String type, final String... params) throws RemoteException, Exception {
        SASThreadLocal.setToMainDatabase();
        try {
            final Criteria loginCriteria = new Criteria(new Column("SASAccounts", "LOGINNAME"), name, Criteria.EQUAL);
            final DataObject accounts = DataAccess.get("SASAccounts", loginCriteria);
            if (!accounts.isEmpty()) {
                throw new Exception("Login name already exists =" + name);
            }
            // Unlike the other overload, this passes the caller's DataObject and extra params, and
            // a null database master id.
            final long id = SASUtil.reserveDataSpace(name, dao, type, null, params);
            if (id == -1L) {
                throw new Exception("No free dataspace available to add account =" + name + ". Kindly create free dataspace(s) and retry. Contact sd team for any clarification(s).");
            }
            SASThreadLocal.setThreadLocalForDomain(name);
            APIFactory.getGridRemote().getLocalServerID();
            updateTask();
        }
        catch (final Exception ex) {
            SignupThreadLocal.setSignupThread(false);
            LOGGER.log(Level.SEVERE, "Exception", ex);
            throw new Exception(ex);
        }
    }

    private void updateTask() throws Exception {
        // The id comes from the domain context set by addAccount, so this depends on that call
        // order.
        final Long schemaID = SASThreadLocal.getCustomerId();
        SGSchedulePopulator.populateAppSchedules(false);
        SGSchedulePopulator.populateAppJobs(schemaID);
    }
}
