/*
 * Declares three overloads for adding an account from a name and a type: on its own, with a
 * dbMasterId, or with a DataObject plus further string parameters.
 */
package com.adventnet.sas.signup;

import com.adventnet.persistence.DataObject;

import java.rmi.RemoteException;

/**
 * The sign-up bean as this server calls it.
 */
public interface SignupLocal
{
	void addAccount(String name, String type) throws RemoteException, Exception;

	void addAccount(String name, Long dbMasterId, String type) throws RemoteException, Exception;

	void addAccount(String name, DataObject dao, String type, String... params) throws RemoteException, Exception;
}
