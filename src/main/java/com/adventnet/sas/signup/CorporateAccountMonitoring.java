/*
 * Keeps a pool of free dataspaces stocked for each cluster type, sends mail when a type runs low,
 * and refreshes disk statistics from the master servers; this runs in production on a grid that is
 * not a slave. Outside production the job hands off to SASUtil.checkAndAddSpace instead. Each
 * type's free count is measured against a threshold. For the "Default" type this is a configured
 * minimum, 500 if unset; for other types it is half of the type's growth rate. Static fields carry
 * state between runs in the same JVM: counters that limit mail to the 1st, 11th, 21st… consecutive
 * occurrence, and a timestamp that limits the disk refresh to once every 30 minutes.
 * checkAccountCreation reads a configuration status that tracks a creation run and blocks new
 * requests while that run is pending.
 */
package com.adventnet.sas.signup;

import com.adventnet.sas.accounts.AccountSizingUtil;
import com.adventnet.sas.accounts.AccountUtil;
import com.adventnet.sas.audit.AuditMonitorTask;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.conf.Configuration;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.scheduler.RunnableJob;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CorporateAccountMonitoring implements RunnableJob
{
	private static final Logger LOGGER = Logger.getLogger(CorporateAccountMonitoring.class.getName());

	/**
	 * Read lazily from the "service_name" setting the first time a mail is built, then reused for
	 * the life of the JVM.
	 */
	private static String sName = null;
	/**
	 * ID of the JVM's default time zone, shown in mails as the "Location".
	 */
	public static String timezone = TimeZone.getDefault().getID();
	/**
	 * Counts checkAndAddAccounts runs that ended in an exception; nothing in this class resets it,
	 * so mail goes out when the count is 0, 10, 20 and so on.
	 */
	public static int failureCount = 0;
	/**
	 * Consecutive low-stock runs per cluster type; it drops back to 0 once the type is above
	 * threshold or a creation is running.
	 */
	private static Map<String, Integer> clusterTypeVsWarningCount = new ConcurrentHashMap<>();

	/**
	 * Epoch seconds of the last refreshClusterStats pass in which every server succeeded; 0 means
	 * no such pass yet.
	 */
	private static long lastUpdatedTime = 0L;
	
	@Override
	public void run(long jobID) throws Exception
	{
		boolean production = Configuration.getBoolean("production");
		if(production)
		{
			// A slave grid does nothing, so creation, mail and stats refresh happen only on the
			// main grid.
			if(SiteReplicationUtil.isSlaveGrid())
			{
				return;
			}
			// Only creation depends on this flag (compared case-insensitively); the warning mail
			// and the stats refresh run either way.
			if(com.adventnet.sas.provisioning.Configuration.get("auto_dataspace_creation").equalsIgnoreCase("true"))
			{
				checkAndAddAccounts();
			}
			
			sendWarningMail();
			LOGGER.log(Level.WARNING,"Production - True, Hence skipping the development mode account creation schedule");
			
			refreshClusterStats();
		}
		else
		{
			SASUtil.checkAndAddSpace();
		}
	}
	/**
	 * Mails the service name and time zone to the addresses from two configuration keys plus a
	 * fixed alert list. Any exception is logged and swallowed, so the caller carries on.
	 */
	public static void sendFailureMail()
	{
		try
		{
			if(sName == null)
			{
				sName = com.adventnet.sas.provisioning.Configuration.get("service_name");
			}
			LOGGER.log(Level.SEVERE,"Auto dataspace creation failed. Trigger manual dataspace creation.");
			String html = "Dear Team,<BR><BR>Auto dataspace creation failed for "+sName+". Trigger manual dataspace creation and then check the failure in auto dataspace creation. <BR>Location : "+timezone+"<BR><BR>Regards<BR>SAS-Team<BR><BR>";
			String subject = "Severe - Auto dataspace creation failed for "+sName+" in "+timezone+". Trigger manual dataspace creation.";
			String from =com.adventnet.sas.provisioning.Configuration.get("zoho-from-mail-id");
			String to = com.adventnet.sas.provisioning.Configuration.get("zoho-mail-id");
			to=to.concat(",");
			to=to.concat(com.adventnet.sas.provisioning.Configuration.get("zorro-mail-id"));
			to=to.concat(",").concat("dataspace-alerts@mail.example");
			AuditMonitorTask.sendMail(html, subject, to,from);
			LOGGER.info("Auto dataspace creation failure mail sent successfully");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while sending auto dataspace creation failure mail !!!!!" + e.getMessage());
		}
	}

	/**
	 * Checks each type from GetType against its threshold, but sends nothing while
	 * AccountCreation-Status is "Account Creation". If a type stays low for 12 runs in a row, mail
	 * goes out on run 1 (count 0) and run 11 (count 10).
	 */
	private static void sendWarningMail()
	{
		try
		{
			List<String>type = DBUtil.getResults(QueryProvider.get("com.adventnet.sas.accounts.CorporateAccountMonitoring.GetType"),1);
			String query;

			Long minFreeAccounts = 500L;
			// A missing or empty setting keeps 500. A non-numeric value throws, which skips every
			// type for this run.
			String minFreeAcc = com.adventnet.sas.provisioning.Configuration.get("min-free-accounts")==null ? "" : com.adventnet.sas.provisioning.Configuration.get("min-free-accounts");
			if(minFreeAcc.length()>0)
			{
				minFreeAccounts = Long.parseLong(minFreeAcc);
			}
			boolean isDefault;

			for(int i=0;i<type.size();i++)
			{
				String clusterType = type.get(i);
				query = QueryProvider.get("com.adventnet.sas.signup.CorporateAccountMonitoring.GetFreeDataspaceCountByType", clusterType);
				Long no = DBUtil.getResultSetAsLong(query);

				Long rateOfGrowth = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.CorporateAccountMonitoring.RateOfGrowth", clusterType));
				// Integer division: a growth of 7 gives 3, and a growth of 1 gives 0, so no
				// non-negative free count can fall below it.
				Long minRateOfGrowth = (50 * rateOfGrowth) / 100;

				isDefault = clusterType.equalsIgnoreCase("Default");
				int warningCount = clusterTypeVsWarningCount.get(clusterType)==null ? 0:clusterTypeVsWarningCount.get(clusterType);

				if(!com.adventnet.sas.provisioning.Configuration.get("AccountCreation-Status").equals("Account Creation")
						&& (isDefault? no<minFreeAccounts : no<minRateOfGrowth))
				{

					if(warningCount == 0 ||warningCount%10 ==0)
					{
						if(sName==null)
						{
							sName = com.adventnet.sas.provisioning.Configuration.get("service_name");
						}
						String cont = "Total number of free dataspaces available for cluster type '"+clusterType+"' in "+sName+" is "+no+". It is below the "+(isDefault? "critical threshold" : "weekly signup rate")+". Kindly \"Add Dataspace\"s immediately.";
						LOGGER.log(Level.WARNING,cont);

						String html = "Dear Team,<BR><BR>"+cont+"<BR>Location : "+timezone+" <BR><BR>Regards<BR>SAS-Team<BR><BR>"
								+ "Min no. of free dataspaces required is " +(isDefault? minFreeAccounts : minRateOfGrowth);

						String subject = "Warning - "+sName+" in "+timezone+" - Free dataspaces count critically low for cluster type "+clusterType+".";
						String from =com.adventnet.sas.provisioning.Configuration.get("zoho-from-mail-id");
						String to = com.adventnet.sas.provisioning.Configuration.get("zoho-mail-id");
						to=to.concat(",");
						to=to.concat(com.adventnet.sas.provisioning.Configuration.get("zorro-mail-id"));
						to=to.concat(",").concat("sd-alerts@mail.example");
						to=to.concat(",").concat("dataspace-alerts@mail.example");
						AuditMonitorTask.sendMail(html, subject, to,from);
						LOGGER.info("Warning mail sent successfully");
					}
					warningCount++;
					clusterTypeVsWarningCount.put(clusterType, warningCount);
				}
				else
				{
					// Writes to the map only when the counter is not already zero.
					if(warningCount != 0)
					{
						clusterTypeVsWarningCount.put(clusterType, 0);
					}
				}

			}

		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Exception while sending User accounts low mail !!!!!" + e.getMessage());
		}
	}

	/**
	 * Proceeds only when checkAccountCreation allows it. It then walks the cluster types and
	 * returns after the first addSchemas call whose result is not "Error", so one run starts at
	 * most one successful creation. An exception is logged, and mail goes out when failureCount is
	 * 0, 10, 20 and so on.
	 */
	public static void checkAndAddAccounts() throws Exception
	{
		try
		{
			if(checkAccountCreation())
			{
				String query;
				Long minFreeAccounts = 500L;
				String minFreeAcc = com.adventnet.sas.provisioning.Configuration.get("min-free-accounts")==null ? "" : com.adventnet.sas.provisioning.Configuration.get("min-free-accounts");
				if(minFreeAcc.length()>0)
				{
					minFreeAccounts = Long.parseLong(minFreeAcc);
				}

				List<String>type = DBUtil.getResults(QueryProvider.get("com.adventnet.sas.accounts.CorporateAccountMonitoring.GetType"),1);

				for(int i=0;i<type.size();i++)
				{
					
					String clusterType = type.get(i);

					query = QueryProvider.get("com.adventnet.sas.signup.CorporateAccountMonitoring.GetFreeDataspaceCountByType", clusterType);
					Long no = DBUtil.getResultSetAsLong(query);

					Long rateOfGrowth = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.CorporateAccountMonitoring.RateOfGrowth", clusterType));
					Long minRateOfGrowth = (50 * rateOfGrowth) / 100;
					// Both values use the JVM's default time zone.
					int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
					int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

					boolean isDefaultType = clusterType.equalsIgnoreCase("Default");
					// Creation starts in three cases: the Default type is below the minimum, any
					// type is below half its growth rate, or the type is below its full growth
					// rate during off-peak time (Saturday, Sunday, or hours 22 through 3).
					// Example: growth 40 and free 30 on a Tuesday at 14:00 gives no creation; the
					// same numbers at 23:00 start one.
					if( (isDefaultType && 
							no < minFreeAccounts) ||
							no < minRateOfGrowth ||
							(no < rateOfGrowth &&
							(dayOfWeek == Calendar.SATURDAY ||
							dayOfWeek == Calendar.SUNDAY ||
							hourOfDay == 22 || hourOfDay == 23 || (hourOfDay >= 0 && hourOfDay <= 3))))
					 {
						String noOfDataspaces;
						// The Default type always asks for the minimum. Other types ask for the
						// minimum when half their growth exceeds it, otherwise for half the
						// growth, but a growth of 1 asks for "1" because half would be 0. With a
						// minimum of 500, growth 1200 asks for "500" and growth 300 asks for
						// "150".
						if(isDefaultType || minRateOfGrowth>minFreeAccounts)
						{
							noOfDataspaces = minFreeAccounts.toString();
						}
						else
						{
							noOfDataspaces = (rateOfGrowth == 1) ? "1" : minRateOfGrowth.toString();
						}
						String result = AccountSizingUtil.addSchemas(clusterType, noOfDataspaces);
						// Only a failed addition moves on to the next cluster type
						if(result == null || !result.equals("Error"))
						{
							return;
						}
					}
					else
					{
						LOGGER.log(Level.FINE, "We have Enough Accounts...");
					}
				}

			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Exception while creating accounts through corporate account monitoring schedule."+e);
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			if(failureCount == 0 || failureCount%10 ==0)
			{
				sendFailureMail();
			}
			failureCount++;
		}
	}

	/**
	 * Returns true when the status is empty, finished, or any value not checked here. For "Account
	 * Creation" or "Account Creation Error" it tries to commit the pending accounts and returns
	 * false.
	 */
	private static boolean checkAccountCreation() throws Exception
	{
		boolean createAccount = true;
		int dataspaceCreationCount;

		String accCreationStatus =com.adventnet.sas.provisioning.Configuration.get("AccountCreation-Status");
		if(accCreationStatus.equals(""))
		{
			createAccount=true;
		}
		else if(accCreationStatus.equals("Account Creation Completed") || accCreationStatus.equals("Zero Accounts Created"))
		{
			// Clears the finished status and the recorded count before a new creation is allowed.
			com.adventnet.sas.provisioning.Configuration.set("AccountCreation-Status","",accCreationStatus);
			com.adventnet.sas.provisioning.Configuration.set("dataspace-creation-count","");
			createAccount = true;
		}
		else if(accCreationStatus.equals("Account Creation Error") || accCreationStatus.equals("Account Creation"))
		{
			int noOfDataspace = AccountSizingUtil.getOfflineAccountCount();
			// A blank count becomes 0. Because noOfDataspace must also be non-zero, a blank count
			// never matches.
			dataspaceCreationCount = com.adventnet.sas.provisioning.Configuration.get("dataspace-creation-count").trim().equals("") ? 0 : Integer.parseInt(com.adventnet.sas.provisioning.Configuration.get("dataspace-creation-count"));
				if(noOfDataspace !=0 && noOfDataspace == dataspaceCreationCount)
				{
					AccountUtil.addAccounts(accCreationStatus);
				}
				else
				{
					// The trailing "echo $?" prints the exit code of the last grep. That code is 1
					// when egrep matched no createAccount process, so output "1" means nothing is
					// running on the main cluster.
					String cmd ="ps auxwwww | egrep -w 'createAccount|createAccountNG' | grep -v grep; echo $?";
					String ip = DBUtil.getResult(QueryProvider.get("com.zoho.sas.servlet.SiteReplicationServlet.GetMainClusterIP"), 1);
					String output = SASSshUtil.execute(ip, cmd);
					if(output.trim().equals("1"))
					{
						AccountUtil.addAccounts(accCreationStatus);
						//Auditing commit dataspace only if there is no dataspace creation tasks running
						APIFactory.getAuditLocal().audit("Dataspace Creation committed. (Total Dataspace committed : "+noOfDataspace+")");
					}
					else
					{
						LOGGER.log(Level.INFO, "Account creation is in progress.");
					}
				}
			// Returns false for both statuses, whether or not the accounts were committed.
			createAccount = false;
		}
		return createAccount;
	}
	
	
	/**
	 * Each row holds the server IP, stored disk size, account ID, node ID and stored free disk, at
	 * indexes 0 to 4. Current values come from AccountSizingUtil.getDiskSizeAndPipModifiedTime. A
	 * failure on one server is logged and audited, and it stops lastUpdatedTime from advancing, so
	 * the next run rechecks every server.
	 */
	private static void refreshClusterStats()
	{
		try {
			long currentTimeInSecs = System.currentTimeMillis() / 1000L;
			// Example: a successful pass at t and a call at t+1200 s returns here; a call at
			// t+1800 s proceeds.
			if(lastUpdatedTime != 0L && (currentTimeInSecs - lastUpdatedTime) < TimeUnit.MINUTES.toSeconds(30)) {
				return;
			}
			
			List dataList = DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.accounts.CorporateAccountMonitoring.GetAllMasterIpsDiskDetails"), 5);
			String passwd = com.adventnet.sas.provisioning.Configuration.decryptAndGet("server-password");
			boolean isSuccess = true;
			for(Object obj : dataList) {
				List<String> list = (List)obj;
				String clusterIp = list.get(0);
				try {
					int oldDiskSize = Integer.parseInt(list.get(1));
					int oldFreeDisk = Integer.parseInt(list.get(4));
					long nodeId = Long.parseLong(list.get(3));
					String accId = list.get(2);
					Number[] resultArr = AccountSizingUtil.getDiskSizeAndPipModifiedTime(clusterIp, "sas", passwd, true);
					int diskSize = (Integer)resultArr[0];
					int freeDisk = (Integer)resultArr[1];
					long pipModifiedTime = (Long)resultArr[2];
					boolean refreshStats = false;
					// Only a rise in free disk counts here. An old free value of 50000 and a new
					// one of 61000 differ by 11000, which exceeds 10240 and triggers an update; a
					// drop in free disk triggers nothing unless the total size changed.
					if(diskSize != oldDiskSize || (freeDisk - oldFreeDisk) > (10 * 1024)) {
						AccountSizingUtil.updateDiskSize(nodeId, new int[]{diskSize, freeDisk});
						refreshStats = true;
					}
					// With no earlier pass, a pip modified within the last 45 minutes triggers the
					// tasks; after a pass, any change since that pass triggers them.
					refreshStats |= lastUpdatedTime == 0L ? pipModifiedTime > currentTimeInSecs - TimeUnit.MINUTES.toSeconds(45) : pipModifiedTime > lastUpdatedTime;
					if(refreshStats ) {
						AccountSizingUtil.executeSarAndDSMTasks(accId);
					}
				}
				catch(Exception e) {
					isSuccess = false;
					String msg = "Failed to execute SAR and DSM tasks (cluster Ip:"+clusterIp +") Error:" +e.getMessage();
					LOGGER.log(Level.SEVERE, msg,e);
					try {
						APIFactory.getAuditLocal().audit(msg, clusterIp, "SAR and DSM Task Execution Failue");
					}
					catch(Exception ex){
						LOGGER.log(Level.SEVERE, "Exception occurred while auditing failure on executing SAR and DSM tasks  "+e.getMessage(), e);
					}
				}
			}
			if(isSuccess) {
				lastUpdatedTime = currentTimeInSecs;
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while fetching disk details from all master servers. "+e.getMessage(),e);
		}
	}
}
