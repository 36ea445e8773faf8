package com.adventnet.sas.upgrade.isu;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The progress of one run of a service upgrade: schemas and accounts done and failed, the failures
 * (HTML key, HTML trace) and, per cluster task that stopped, whether work was left.
 */
public class UpgradeStatusTracker
{
	public final AtomicLong metadataUpgradeCompletedCount = new AtomicLong();
	public final AtomicLong metadataUpgradeFailureCount = new AtomicLong();
	public final AtomicLong dataUpgradeCompletedCount = new AtomicLong();
	public final AtomicLong dataUpgradeFailureCount = new AtomicLong();
	public final ConcurrentLinkedQueue<Boolean> metadataUpgrades = new ConcurrentLinkedQueue<>();
	public final ConcurrentLinkedQueue<Boolean> dataUpgrades = new ConcurrentLinkedQueue<>();
	public final Map<String, String> metadataFailures = new ConcurrentHashMap<>();
	public final Map<String, String> dataFailures = new ConcurrentHashMap<>();

	/** Starts a run's counts fresh. */
	public void fillValues()
	{
		metadataUpgradeCompletedCount.set(0);
		metadataUpgradeFailureCount.set(0);
		dataUpgradeCompletedCount.set(0);
		dataUpgradeFailureCount.set(0);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("<b>Metadata upgrades completed : </b>").append(metadataUpgradeCompletedCount)
				.append("<BR><b>Metadata upgrades failed : </b>").append(metadataUpgradeFailureCount)
				.append("<BR><b>Data upgrades completed : </b>").append(dataUpgradeCompletedCount)
				.append("<BR><b>Data upgrades failed : </b>").append(dataUpgradeFailureCount);
		metadataFailures.forEach((where, trace) -> sb.append(where).append(trace));
		dataFailures.forEach((where, trace) -> sb.append(where).append(trace));
		return sb.toString();
	}
}
