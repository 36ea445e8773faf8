package com.adventnet.sas.upgrade.isu;

/**
 * What a service upgrade does to each schema and each account: the class named in the upgrade's
 * UPGRADECLASS, created with its no-argument constructor. Each call runs with the thread's context on
 * that schema or account, and gets the version it is at; with toBeReverted it undoes the upgrade.
 */
public interface UpgradeHandler
{
	void handleTableUpdates(Long version, boolean toBeReverted) throws Exception;

	void handleCustomerDataUpdates(Long version, boolean toBeReverted) throws Exception;
}
