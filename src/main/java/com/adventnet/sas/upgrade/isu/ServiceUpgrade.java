/*
 * Drives a staged database upgrade or revert across a grid of database clusters. The
 * ServiceUpgrade row's STATUS is the checkpoint that lets an interrupted run resume.
 * upgradeService starts Upgrade on its own thread, which runs metadata then data going forward,
 * and data then metadata on revert. Each phase starts one ClusterMetaDataUpgrade or
 * ClusterDataUpgrade task per cluster on a bounded pool; each task pulls batches, calls a loaded
 * UpgradeHandler through doMetaDataUpgrade or doDataUpgrade, and reports into a shared
 * UpgradeStatusTracker. Per-schema and per-account versions commit in their own transactions, and
 * the volatile isUpgradeRunning flag allows one run per server at a time.
 */
package com.adventnet.sas.upgrade.isu;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.Server;
import com.adventnet.mfw.ServerInterface;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sas.audit.AuditMonitorTask;
import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.server.GridService;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.zoho.conf.Configuration;
import com.zoho.framework.utils.FileUtils;
import com.zoho.sas.ssh.SASSshUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Every member is static, so all callers in the server share the one upgrade state: the
 * isUpgradeRunning flag, the cached query-number check and the SQL buffers it clears on
 * SASMigrationSqlExecutor.
 */
public class ServiceUpgrade {

    private static final Logger LOGGER = Logger.getLogger(ServiceUpgrade.class.getName());

    /**
     * Used by getTrace to break stack traces into lines inside the HTML failure mail.
     */
    public static final String NEWLINE = System.getProperty("line.separator");
    /**
     * Upgrade types passed to addServiceUpgrade, doUpgrade and checkSqlFileIntegrity: TABLE_DATA
     * asks for both a metadata and a data version, ONLY_TABLE for metadata only, and ONLY_DATA for
     * data only.
     */
    public static final int TABLE_DATA = 0;
    public static final int ONLY_TABLE = 1;
    public static final int ONLY_DATA = 2;
    
    //STATUS
    public static final int UPGRADE_FINISHED = 0;
    /**
     * Values for the RUNNINGSTATUS column. getRunningStatus combines them with the in-memory
     * isUpgradeRunning flag to build its message.
     */
    public static final int UPGRADE_RUNNING = 1; 
    public static final int UPGRADE_WAITINGTOSTART = 2;
    public static final int UPGRADE_ERROR = 3;
    
    //SUPG STATUS
    public static final int STATUS_ADDED = 0;
    /**
     * Values for the STATUS column, in the order the forward run steps through them. Upgrade.run
     * compares and advances them one at a time, so a stored value tells a resumed run which phase
     * to continue. STATUS_SUSPENDED is set by revert and is never copied into OLDSTATUS.
     */
    public static final int STATUS_STARTED = 1;
    public static final int METADATA_STARTED = 2;
    public static final int METADATA_FINISHED = 3;
    public static final int DATA_STARTED = 4;
    public static final int DATA_FINISHED = 5;
    public static final int STATUS_FINISHED = 6;
    public static final int STATUS_SUSPENDED = 7;
    
    /**
     * Sentinel values stored in per-schema and per-account version columns: VERSION_FAILURE marks
     * a failed run and VERSION_IGNORE a skipped one. doMetaDataUpgrade and doDataUpgrade leave
     * rows with VERSION_IGNORE untouched. Rows with VERSION_FAILURE are left untouched going
     * forward but are retried on revert.
     */
    public static final long VERSION_FAILURE = -1;
    public static final long VERSION_IGNORE = 0;
    /**
     * With a limit of 0, the cluster tasks stop taking new batches as soon as any cluster records
     * one failure, because they keep going only while the shared failure count is at most this
     * value.
     */
    public static final long MAX_METADATAUPGRADE_FAILURE_COUNT = 0;
    public static final long MAX_DATAUPGRADE_FAILURE_COUNT = 0;
    
    /**
     * Caches the result of getCompatibleQueryno, so the server version probe runs at most once per
     * JVM.
     */
    private static boolean isCompatibilityChecked = false;
    private static long compatibleQueryNo = 0;

    /**
     * Queues a revert of the last finished upgrade and then starts the background run. The new
     * revert row is the only uncompleted one, so Upgrade.run picks it up through
     * getUnCompletedUpgrade.
     */
    public static void revertAll() throws Exception {
        //suspend current and initiate revert
        revert();
        //start upgrade
        ServiceUpgrade.upgradeService();
    }

    /**
     * Builds the revert row for the most recent finished upgrade. A revert of a row that is itself
     * a revert is refused. Any in-progress upgrade is suspended first, because
     * addServiceUpgradeData refuses to add while getUnCompletedUpgrade still finds a row.
     */
    public static void revert() throws Exception {
        //Check if the upgrade/revert is running
        Long supgID = ServiceUpgrade.getUnCompletedUpgrade();
        /**
         * Check whether the current running supgID is a revert or upgrade.
         * Revert of a revert is not allowed.
         */
        String revertStatusSql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.CheckRevertStatus", supgID);
        // The CheckRevertStatus query returns VERSION_IGNORE (0) when the in-progress row has no
        // revert target. Any other value means that row is already a revert.
        Long revertStatusSupgId = DBUtil.getResultSetAsLong(revertStatusSql);
        if(revertStatusSupgId.longValue() != VERSION_IGNORE){
            throw new Exception("Revert of revert is not supported");
        }
        //pause current upgrade and start revert
        if(supgID != null){
            // updateStatus with its default new transaction commits the suspension at once,
            // independent of the transaction opened below.
            ServiceUpgrade.updateStatus(supgID, STATUS_SUSPENDED);
        }
        //Check now only for succesfully completed upgrades
        String sql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.RevertToSupgID", STATUS_FINISHED);
        // The query is given STATUS_FINISHED, so the revert targets an upgrade that completed. The
        // resulting SUPGID becomes REVERTTOSUPGID on the new row.
        Long revertToSupgID = DBUtil.getResultSetAsLong(sql);
        LOGGER.log(Level.INFO,"==== sql to find revertToSupgID ===="+sql);
        LOGGER.log(Level.INFO,"==== revertToSupgID  ===="+revertToSupgID);
        // Suspension and insertion share one transaction, so a failure while adding the revert row
        // rolls back the insert. The suspension itself was already committed by updateStatus's own
        // transaction.
        try{
            DataAccess.getTransactionManager().begin();
            // By this point the earlier updateStatus call has already suspended any running row,
            // so this call normally finds nothing to change.
            suspendRunningUpgrade();
            ServiceUpgrade.addServiceUpgradeForRevert(revertToSupgID);
            DataAccess.getTransactionManager().commit();
        }catch(Exception ex){
            // Only the outer transaction is undone. The suspension committed above stays in place,
            // so after a failure no upgrade is left running.
            DataAccess.getTransactionManager().rollback();
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw new Exception("Exception while adding / preparing revert", ex);
        }
    }
    
    /**
     * Marks the current uncompleted upgrade as STATUS_SUSPENDED in its own transaction. If
     * getUnCompletedUpgrade returns null, nothing changes.
     */
    public static void suspendRunningUpgrade() throws Exception{
        //suspend current upgrade and start revert
        Long supgID = ServiceUpgrade.getUnCompletedUpgrade();
        if(supgID != null){
            ServiceUpgrade.updateStatus(supgID, STATUS_SUSPENDED);
        }
    }

    /**
     * Derives a revert row from the finished upgrade revertToSupgID. It copies the description,
     * class, order, cross-reference data and thread count. Each phase's target version is the
     * value currently in LatestVersion, which is what the run should go back to. A phase is
     * dropped (its version set to null) when the original never reached it, so no child row is
     * created for it.
     */
    public static void addServiceUpgradeForRevert(Long revertToSupgID) throws Exception {
        boolean lockBeforeUpgrade = false;
        DataObject serviceUpgrade = ServiceUpgrade.getUpgradeStatus(revertToSupgID);
        // OLDSTATUS is read rather than STATUS because updateStatus keeps OLDSTATUS at the last
        // non-suspended value. For example, if a row went DATA_STARTED then SUSPENDED, STATUS is 7
        // while OLDSTATUS stays 4, which shows the data phase had begun.
        int status = (Integer) serviceUpgrade.getFirstValue("ServiceUpgrade", "OLDSTATUS");
        int threads = (Integer) serviceUpgrade.getFirstValue("ServiceUpgrade", "THREADS");
        // A null criteria reads the whole table. Only its first row supplies the versions, so the
        // revert target is taken from whichever LatestVersion row comes first.
        DataObject latestVersions = DataAccess.get("LatestVersion", (Criteria) null);
        Long metadataVersion = (Long) latestVersions.getFirstValue("LatestVersion", "METADATAVERSION");
        Long dataVersion = (Long) latestVersions.getFirstValue("LatestVersion", "DATAVERSION");
        Long appServerVersion = null;
        Boolean isCrossReferencingAllowed = true;
        //Taking fresh versions of metadata , data and status to set the revert order
        if(!serviceUpgrade.containsTable("MetaDataUpgrade")){
            // With no MetaDataUpgrade row the original never touched metadata, so there is nothing
            // to revert.
            metadataVersion = null;
        }else if(status < ServiceUpgrade.METADATA_STARTED && !isIndividualMDUStarted(revertToSupgID)){
            // For example, an OLDSTATUS of STATUS_STARTED (1) is below METADATA_STARTED (2). The
            // metadata phase is still reverted if isIndividualMDUStarted finds that some schema
            // was upgraded on its own through doUpgrade.
            metadataVersion = null;
        }
        if(!serviceUpgrade.containsTable("DataUpgrade")){
            dataVersion = null;
        }else if(status < ServiceUpgrade.DATA_STARTED && !isIndividualDUStarted(revertToSupgID)){
            dataVersion = null;
        }
        // ADDRESS and ACCOUNTNAME are read back in the roles addServiceUpgradeData stores them:
        // ADDRESS holds the upgrade order and ACCOUNTNAME holds the cross-reference details.
        String desc = "Revert from " + serviceUpgrade.getFirstValue("ServiceUpgrade", "DESCRIPTION");
        String upgradeClassName = (String) serviceUpgrade.getFirstValue("ServiceUpgrade", "UPGRADECLASS");
        String orderOfUpgrade = (String)serviceUpgrade.getFirstValue("ServiceUpgrade", "ADDRESS");
        String crossRefDetails = (String)serviceUpgrade.getFirstValue("ServiceUpgrade", "ACCOUNTNAME");
        String clusterIds = null;
        // The original's cluster restriction is carried over. addServiceUpgradeData only stores it
        // when the revert has no metadata phase.
        if(serviceUpgrade.containsTable("DataUpgrade")){
            clusterIds = (String)serviceUpgrade.getFirstValue("DataUpgrade", "DBCLUSTERIDS");
        }
        addServiceUpgradeData(revertToSupgID, 
				upgradeClassName, desc, appServerVersion, 
				lockBeforeUpgrade,orderOfUpgrade, metadataVersion,
				dataVersion, isCrossReferencingAllowed, crossRefDetails, 
                                threads, clusterIds);
    }

    /**
     * Reports whether any customer schema already moved to the original upgrade's metadata
     * version. It reads that version for revertToSupgID, then lists schemas at it while excluding
     * the VERSION_FAILURE and VERSION_IGNORE sentinels. Any single row makes the result true.
     */
    public static boolean isIndividualMDUStarted(Long revertToSupgID) throws Exception {
        try {
            String MDVersionSql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.MDVersion", revertToSupgID);
            Long MDVersion = DBUtil.getResultSetAsLong(MDVersionSql);
            String versionSql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.CustomerDatabaseVersion", MDVersion, VERSION_FAILURE, VERSION_IGNORE);
            List ls = DBUtil.getResultAsList(versionSql, 1);
            // Only the presence of a row matters; its content is ignored.
            if (ls.size() != 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }
    }

    /**
     * This is the data counterpart of isIndividualMDUStarted. It reads the original's data version
     * and reports true if any account's domain row is already at it, not counting the failure and
     * ignore sentinels.
     */
    public static boolean isIndividualDUStarted(Long revertToSupgID) throws Exception {
        try {
            String DVersionSql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.DataVersion", revertToSupgID);
            Long DVersion = DBUtil.getResultSetAsLong(DVersionSql);
            String versionSql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.UserDomainsVersion", DVersion, VERSION_FAILURE, VERSION_IGNORE);
            List ls = DBUtil.getResultAsList(versionSql, 1);
            if (ls.size() != 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Inserts the ServiceUpgrade row plus a MetaDataUpgrade row when metadataVersion is set and a
     * DataUpgrade row when dataVersion is set. revertToSupgID is null for a forward upgrade. The
     * method does not begin or commit a transaction of its own, so callers wrap it. When the
     * migration SQL file exists and a metadata phase is requested, its digest is stored in
     * CROSSREFDETAIL, which checkSqlFileIntegrity later compares.
     */
    private static void addServiceUpgradeData(Long revertToSupgID, String upgradeClassName, String desc,
            Long appServerVersion, boolean lockBeforeUpgrade,
            String orderOfUpgrade, Long metadataVersion, Long dataVersion, 
            boolean isCrossReferencingAllowed, String crossRefDetails, int threads, String clusterIds) throws Exception {
        // Allows one uncompleted upgrade at a time. A row that is finished or suspended no longer
        // blocks a new one.
        Long supgID = getUnCompletedUpgrade();
        if (supgID != null) {
            throw new Exception("Already an upgrade with SUPGID = " + supgID + " is in progress. Cannot add a new one ");
        }
        // Both parsed migration buffers are cleared so that the next run reparses the current SQL
        // file instead of reusing text parsed for an earlier upgrade.
        SASMigrationSqlExecutor.parsedSqlFileBuffer = null;
        SASMigrationSqlExecutor.parsedPostgresFileBuffer = null;
        DataObject dObj = DataAccess.constructDataObject();
        
                // The checksum stays empty when there is no metadata phase or no SQL file, and
                // that empty string is what gets stored in CROSSREFDETAIL.
                String fileChecksum = "";
                String sqlFile = getSqlFilePath();
                if(metadataVersion != null && (new File(sqlFile)).exists()){
                    try{
                        fileChecksum = FileUtils.getDigest(sqlFile);
                        //Check the uniqueness of the file used for mg. Upgrade service fail if the file is same for current upgrade
                        String sql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.getCountOfddChangesSQL", fileChecksum);
                        // Counts existing ServiceUpgrade rows that already carry this file digest.
                        Long duplicateFileCount = DBUtil.getResultSetAsLong(sql);
                        //A revert file can be equal to the upgrade file, so a revert is refused only if 2 files already have the same checksum.
                        if(revertToSupgID == null){
                            // A forward upgrade needs a count of 0. A revert tolerates 1, the
                            // original upgrade it undoes, and fails at 2 or more. For example, a
                            // second revert using the same file would find the upgrade row and the
                            // first revert's row.
                            if(duplicateFileCount > 0){
                                LOGGER.log(Level.SEVERE, "Migration already ran for this upgrade!");
                                throw new Exception("Migration already ran for this upgrade!");
                            }
                        }else{
                            if(duplicateFileCount > 1){
                                throw new Exception("Migration already ran for this upgrade/revert!");
                            }
                        }
                    }catch(Exception exp){
                        //Reset the DB Upgrade account creation status before rethrowing
                        String updateGridConfigTableQuery = QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.UpdateJbossDBsGridConfigurationTable", "", "AccountCreation-Status")+" and PROPVAL = '"+"DB Upgrade"+"'";
                        // Before the exception propagates, the grid configuration property
                        // AccountCreation-Status is set to an empty value, but only where it
                        // currently reads 'DB Upgrade'. This runs in its own transaction, so the
                        // reset stays even if the caller rolls back.
                        updateDB(updateGridConfigTableQuery,true);
                        throw exp;
                    }
                }

        // Every new row starts at STATUS_STARTED and UPGRADE_WAITINGTOSTART. Upgrade.run uses
        // STATUS_STARTED to tell a fresh run from a resumed one.
        Row r = new Row("ServiceUpgrade");
        r.set("DESCRIPTION", desc);
        r.set("STATUS", STATUS_STARTED);
        r.set("CREATETIME", System.currentTimeMillis());
        r.set("UPGRADECLASS", upgradeClassName);
        r.set("REVERTTOSUPGID", revertToSupgID);
        r.set("APPSERVERVERSION", appServerVersion);
        r.set("LOCKBEFOREUPGRADE", lockBeforeUpgrade);
        r.set("UPGRADEORDER", null);
        r.set("ACCOUNTNAME",  crossRefDetails);
        r.set("ADDRESS", orderOfUpgrade);
        r.set("RUNNINGSTATUS",UPGRADE_WAITINGTOSTART);
        r.set("ISCROSSREFALLOWED",isCrossReferencingAllowed);
        // CROSSREFDETAIL holds the file digest, not cross-reference details. checkSqlFileIntegrity
        // and the duplicate count above both read it.
        r.set("CROSSREFDETAIL",fileChecksum);
        r.set("THREADS", threads);
        
        // The key is read from the unsaved row and set on both child rows so that they reference
        // the same parent when the whole DataObject is added.
        Object newSupgID = r.get("SUPGID");
        LOGGER.info("Adding ServiceUpgrade row " + r);
        dObj.addRow(r);
        if(metadataVersion != null){
            Row td = new Row("MetaDataUpgrade");
            td.set("SUPGID", newSupgID);
            td.set("METADATAVERSION", metadataVersion);
            dObj.addRow(td);
            LOGGER.info("Adding MetaDataUpgrade row " + td);
        }
        if(dataVersion != null){
            Row td = new Row("DataUpgrade");
            td.set("SUPGID", newSupgID);
            td.set("DATAVERSION", dataVersion);
            // The cluster list is stored only for a data-only upgrade. When a metadata phase
            // exists, upgradeData and updateLatestVersions ignore DBCLUSTERIDS anyway.
            if(clusterIds!=null && !clusterIds.trim().isEmpty() && metadataVersion==null){
                td.set("DBCLUSTERIDS",clusterIds);
            }
            dObj.addRow(td);
            LOGGER.info("Adding DataUpgrade row " + td);
        }
        // All rows are written in one add call, inside whatever transaction the caller opened.
        DataObject dataObject = SASPersistenceUtil.getPersistence().add(dObj);
        LOGGER.info("DataObject added to the database " + dataObject);
    }

    /**
     * Entry point for queuing a forward upgrade. It draws a fresh sequence value for each
     * requested phase and inserts the rows in one transaction. For example, TABLE_DATA draws two
     * values, one for metadata and then one for data. ONLY_DATA draws one and leaves
     * metadataVersion null, so no MetaDataUpgrade row is created. An upgradeType outside the three
     * constants creates a ServiceUpgrade row with neither child.
     */
    public static void addServiceUpgrade(String upgradeClassName, String desc,
            int upgradeType, String appServerDownLoadFileName,
            String domainName, boolean lockBeforeUpgrade, String orderOfUpgrade,
            boolean isCrossReferencingAllowed, String crossRefDetails, int noOfThreads,String clusterIds) throws Exception {
        try {
            SASPersistenceUtil.beginTransaction();
            Long metadataVersion = null;
            Long dataVersion = null;
            Long appServerVersion = null;
            
            if (upgradeType == TABLE_DATA || upgradeType == ONLY_TABLE) {
                metadataVersion = SASPersistenceUtil.getNextSequenceValue();
            }
            if (upgradeType == TABLE_DATA || upgradeType == ONLY_DATA) {
                dataVersion = SASPersistenceUtil.getNextSequenceValue();
            }
            addServiceUpgradeData(null, upgradeClassName, desc, appServerVersion, 
                    lockBeforeUpgrade, orderOfUpgrade, metadataVersion, dataVersion,
                    isCrossReferencingAllowed, crossRefDetails, noOfThreads,clusterIds);
            SASPersistenceUtil.commitTransaction();
        } catch (Exception ex) {
            // Rolls back the sequence draws and any partly added rows together, then rethrows
            // wrapped.
            SASPersistenceUtil.rollback();
            throw new Exception(ex);
        }
    }

    /**
     * Returns the SUPGID of the one upgrade whose status is neither STATUS_FINISHED nor
     * STATUS_SUSPENDED, as far as those two values are passed to the query. Upgrade.run, doUpgrade
     * and doUpgradeForUser all act on this row.
     */
    public static Long getUnCompletedUpgrade() throws Exception {
        String sql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.UncompletedUpgrade", STATUS_FINISHED, STATUS_SUSPENDED);
        LOGGER.info("Sql for getting uncompleted upgrades " + sql);
        return DBUtil.getResultSetAsLong(sql);
    }

    /**
     * Loads the ServiceUpgrade row together with its optional child rows through left joins.
     * Callers use containsTable on the result to learn which phases the upgrade has, so a missing
     * child means that phase is skipped.
     */
    private static DataObject getUpgradeStatus(Long serviceUpgID)
            throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("ServiceUpgrade"));
        String supgID[] = { "SUPGID" };
        sq.addJoin(new Join("ServiceUpgrade", "MetaDataUpgrade", supgID, supgID, Join.LEFT_JOIN));
        sq.addJoin(new Join("ServiceUpgrade", "DataUpgrade", supgID, supgID, Join.LEFT_JOIN));
        sq.addSelectColumn(new Column(null, "*"));
        Criteria c = new Criteria(new Column("ServiceUpgrade", "SUPGID"), serviceUpgID, Criteria.EQUAL);
        sq.setCriteria(c);
        return DataAccess.get(sq);
    }

    /**
     * Reads the volatile flag shared by every upgrade path. It tells whether this server is
     * running the background thread or a single customer or account upgrade.
     */
    public static boolean isUpgradeRunning() {
        return isUpgradeRunning;
    }

    /**
     * Turns the stored RUNNINGSTATUS and this server's in-memory flag into a message for the
     * operator. The flag is local to this server, so for example UPGRADE_RUNNING with the flag
     * false means the row claims a run that this server is not doing.
     */
    public static String getRunningStatus(Long supgID) throws Exception {
        DataObject upgStatus = getUpgradeStatus(supgID);
        int runningStatus = (Integer) upgStatus.getFirstValue("ServiceUpgrade", "RUNNINGSTATUS");
        if (runningStatus == UPGRADE_FINISHED) {
            return "Upgrade Completed.";
        } else if ((runningStatus == UPGRADE_ERROR) && isUpgradeRunning()) {
            return "Upgrade called for individual database/account.";
        } else if ((runningStatus == UPGRADE_ERROR) && !isUpgradeRunning()) {
            // For a failure, the message adds a hint based on which phase STATUS shows was in
            // progress and on whether the row is a revert (REVERTTOSUPGID set).
            String message = "Upgrade Failed. Check the logs";
            int status = (Integer) upgStatus.getFirstValue("ServiceUpgrade", "STATUS");
            Long revertToSupgid = (Long) upgStatus.getFirstValue("ServiceUpgrade", "REVERTTOSUPGID");
            if (status == ServiceUpgrade.METADATA_STARTED) {
                if (revertToSupgid == null) {
                    message += " and handle failed Metadata Upgrade(s) if any, listed under 'MetaData Upgrade Failures' before proceeding with Upgrade All/Revert All.";
                } else {
                    message += " and handle failed Metadata Revert(s) if any, listed under 'MetaData Revert Failures' before proceeding with 'Proceed With Revert'.";
                }

            } else if (status == ServiceUpgrade.DATA_STARTED) {
                if (revertToSupgid == null) {
                    message += " and handle failed Data Upgrade(s) if any, listed under 'Data Upgrade Failures' before proceeding with Upgrade All/Revert All.";
                } else {
                    message += " and handle failed Data Revert(s) if any, listed under 'Data Revert Failures' before proceeding with 'Proceed With Revert'.";
                }
            }
            return message;
        } else if ((runningStatus == UPGRADE_RUNNING) && isUpgradeRunning()) {
            return "Upgrade is running.";
        } else if ((runningStatus == UPGRADE_RUNNING) && !isUpgradeRunning()) {
            return "Upgrade is not running. Either code upgrade is over (or) Problem has happened during upgrade (or) Trying to start upgrade from a different Application Server";
        } else if ((runningStatus == UPGRADE_WAITINGTOSTART) && isUpgradeRunning()) {
            return "Upgrade called for individual database/account.";
        } else if ((runningStatus == UPGRADE_WAITINGTOSTART) && !isUpgradeRunning()) {
            return "Upgrade added and code upgrade yet to start / Upgrade called for individual database or account.";
        } else {
            return "State not handled. runningStatus =" + runningStatus + " isUpgradeRunning = " + isUpgradeRunning();
        }
    }

    /**
     * synchronized keeps two callers from both seeing the flag false. The flag is set before the
     * thread starts and cleared in Upgrade.run's finally block, so a second call throws until that
     * run ends.
     */
    public static synchronized void upgradeService() throws Exception {
        if (!isUpgradeRunning()) {
            LOGGER.info("upgradeService called");
            isUpgradeRunning = true;
            Upgrade upg = new Upgrade();
            Thread th = new Thread(upg, "UpgradeService Thread");
            th.start();
        } else {
            throw new Exception("Already upgrade is running in the ApplicationServer");
        }
    }

    /**
     * After a finished run, renames the app's isu directory to isu_<supgid> so the next upgrade
     * starts without that directory. For example, SUPGID 42 gives isu_42. The shell command then
     * runs over SSH on this server's own address to delete the WEB-INF/isu entries from the
     * deployed war. It runs whenever the directory existed, even if the rename returned false.
     */
    public static void renameISUDir(Long supgid) throws Exception{
        String serverHome = Configuration.getString("app.home");
        File oldDirectory = new File(serverHome + File.separator + "isu");
        if(oldDirectory.exists()){
            File newDirectory = new File(serverHome + File.separator + "isu_"+supgid);
            if(oldDirectory.renameTo(newDirectory)){
                LOGGER.log(Level.INFO, "isu directory renamed to : "+newDirectory);
            }
            //Remove from War
            String cmd = "zip -dq ~/dad/AdventNet/Sas/tomcat/webapps/ROOT.war WEB-INF/isu/* > /dev/null; echo $?";
            // The command only echoes the zip exit status. The result is not checked here, so a
            // failed removal does not stop the completion step.
            SASSshUtil.execute(GridService.localAddress, cmd);
        }
    }

    /**
     * Lists schemas whose metadata version is VERSION_IGNORE, two columns per row.
     */
    public static List getIgnoredSchemaDetails() throws Exception{
        // Any returned row stops Upgrade.run after the metadata phase.
        String sql = QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.GetMetadataUpgradeDetails", VERSION_IGNORE);
        return DBUtil.getResultAsList(sql, 2);
    }
    
    /**
     * Lists accounts whose data version is VERSION_IGNORE, two columns per row.
     */
    public static List getIgnoredUserDetails() throws Exception{
        // Any returned row stops Upgrade.run after the data phase.
        String sql = QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.GetDataUpgradeDetails", VERSION_IGNORE);
        return DBUtil.getResultAsList(sql, 2);
    }

    /**
     * Sends an HTML status mail built from the deployment name, service name, upgrade id, class
     * and description, with the failure reason appended when reason is non-null. A failure to send
     * is only logged at INFO level, so mail trouble never stops an upgrade.
     */
    private static void sendMail(Long supgId, String className, String desc, String message, String reason){
		try{
                    String content = "<B>Database Upgrade Details :-</B><BR><BR><b> Deployment : </b>"+Configuration.getString("de.name","")+"<BR><b> Service name : </b>"+com.adventnet.sas.provisioning.Configuration.get("service_name")+"<BR><b> Upgrade Id : </b>"+supgId+"<BR><b> Class Name : </b>"+className+"<BR><b> Description : </b>"+desc+"<BR><b> Status : </b>"+message;
                    if(reason != null){
				content += "<BR><BR><b> Failure Reason : </b>"+reason;
			}
                    String subject = "Database Upgrade : " + message + " for "+supgId;
                    String mailIdFrom = com.adventnet.sas.provisioning.Configuration.get("zoho-from-mail-id");
                    String mailIdTo = com.adventnet.sas.provisioning.Configuration.get("upgrade-mail-id");
                    AuditMonitorTask.sendMail(content, subject, mailIdTo, mailIdFrom);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Failed to send mail for Error : Database Upgrade : " + message + " for " + supgId, e);
		}	
	}

    /**
     * Runs after a revert only, when the reverted row is data-only and restricted to clusters. It
     * issues the updateDataUpgradeRootSupgid update for revertToSupgID inside the caller's
     * completion transaction.
     */
    private static void removeRootSupgidForRevertAll(DataObject dObj, boolean toBeReverted, Long revertToSupgID) throws Exception{
       //On revert of a data upgrade restricted to some clusters, update the root supgid of the reverted data upgrade
       if(toBeReverted && dObj.containsTable("DataUpgrade") && !dObj.containsTable("MetaDataUpgrade")){
        String clusterIds = (String)dObj.getFirstValue("DataUpgrade", "DBCLUSTERIDS");
        if(clusterIds != null && !clusterIds.trim().isEmpty()){
          String updateSql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.updateDataUpgradeRootSupgid",revertToSupgID);
          DBUtil.executeUpdate(updateSql);
        }
      }
    }

    /**
     * After a revert that has a metadata phase and while the SQL file exists, clears
     * CROSSREFDETAIL (passed as an empty value) on both the revert row and the upgrade it undid.
     * The id list is built like "57,42" for SUPGID 57 reverting 42. With both checksums gone, the
     * duplicate-file count in addServiceUpgradeData no longer refuses that file.
     */
    private static void removeFileChecksumForRevertAll(DataObject upgStatus, Long supgID, Long revertToSupgID) throws Exception{
        // During revert all , Remove file checksum and other details entered in Upgrade/Revert of original upgrade id
        String sqlFile = getSqlFilePath();
        if(revertToSupgID!= null && upgStatus.containsTable("MetaDataUpgrade") && (new File(sqlFile)).exists()){
            String id = ""+supgID+","+revertToSupgID;
            String updateSql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.updateCrossRefDetail","",id);
            DBUtil.executeUpdate(updateSql);
        }
    }

    /**
     * Every caller resolves the migration file this way, under app.home, so the checksum check,
     * the duplicate check and the failure tagging all look at the same file.
     */
    private static String getSqlFilePath(){
        String appHome = Configuration.getString("app.home");
        return appHome + File.separator + "isu" + File.separator + "dd-changes.sql";
    }

    /**
     * Refuses to continue when the migration file differs from the one whose digest was stored
     * when the upgrade was added. The check is skipped for ONLY_DATA, for rows without a metadata
     * phase, and when the file is absent. Upgrade.run passes -1, which is never ONLY_DATA, so the
     * full run always checks.
     */
    private static void checkSqlFileIntegrity(DataObject serviceUpgrade, int type) throws Exception{
        String sqlFile = getSqlFilePath();
        if(type != ONLY_DATA && serviceUpgrade.containsTable("MetaDataUpgrade") && (new File(sqlFile)).exists()){
            String fileChecksum = (String)serviceUpgrade.getFirstValue("ServiceUpgrade", "CROSSREFDETAIL");
            // The stored value may be the empty string when no file existed at add time. In that
            // case a file added later fails this comparison.
            if(!FileUtils.getDigest(sqlFile).equals(fileChecksum)){
                throw new Exception("Seems sql file "+sqlFile+" has been modified, kindly continue the migration with the original file.");
            }
        }
    }

    /**
     * The body of the background thread that upgradeService starts. It drives one ServiceUpgrade
     * row from its stored STATUS to STATUS_FINISHED, persisting each phase change before doing the
     * work so that a crash resumes at the same phase.
     */
    static class Upgrade implements Runnable {

        public Upgrade() {
        }

        /**
         * Marks the row running, validates the SQL file and mails the start. It then runs the
         * phases in order for an upgrade or in reverse for a revert, and finally commits the
         * version and status changes in one transaction. Any exception sets RUNNINGSTATUS to
         * UPGRADE_ERROR and mails the reason. STATUS is left at the phase that failed, so the next
         * upgradeService call resumes there.
         */
        public void run() {
            Long supgID = null;
            String cName = null;
            String descrp = null;
            String upgOrRev = "Upgrade ";
            try {
                LOGGER.info("Upgrade triggered....");

                // The lock file is created in the working directory and deleted only after a
                // successful completion, so it stays on disk after a failed run.
                File cpuLockFile = new File("."+File.separator+"cpu.lock");
                cpuLockFile.createNewFile();

                // One tracker per run is shared by every cluster task of both phases. Its counts
                // and failure maps therefore add up across the metadata and data phases.
                UpgradeStatusTracker upgradeStatusTracker = new UpgradeStatusTracker();
                upgradeStatusTracker.fillValues();
                LOGGER.info("upgradeStatusTracker = " + upgradeStatusTracker);
                //Get supg ID for the running upgrade
                supgID = ServiceUpgrade.getUnCompletedUpgrade();
                LOGGER.info("UnCompleted Upgrade =  " + supgID);

                // This snapshot is read once and not refreshed, so its STATUS is the value at
                // start time and the local status variable tracks changes from then on.
                DataObject upgStatus = ServiceUpgrade.getUpgradeStatus(supgID);
                LOGGER.info("Upgrade status fetch  =  " + upgStatus);

                // This commits in its own transaction so the RUNNING mark is visible at once, even
                // while the long phases below are still running.
                ServiceUpgrade.updateRunningStatus(supgID, UPGRADE_RUNNING, true);
                LOGGER.info("Upgrade status after update =  " + upgStatus);
                // if a row is present, it implies that it is a revert
                Long revertToSupgID = (Long) upgStatus.getFirstValue("ServiceUpgrade", "REVERTTOSUPGID");
                LOGGER.info("revertToSupgID = " + revertToSupgID);
                // A non-null REVERTTOSUPGID marks the row as a revert. That switches the phase
                // order and the wording of mails and messages.
                boolean toBeReverted = false;
                if (revertToSupgID != null) {
                    toBeReverted = true;
                    upgOrRev = "Revert ";
                }
                //Get the status
                int status = (Integer) upgStatus.getFirstValue("ServiceUpgrade", "STATUS");
                LOGGER.info("status of upgrade " + status);
                
                //Print the details about upgrade being done in mail.
                cName = (String)upgStatus.getFirstValue("ServiceUpgrade", "UPGRADECLASS");
                descrp = (String)upgStatus.getFirstValue("ServiceUpgrade", "DESCRIPTION");
                String mess = upgOrRev+"Initiated";
                // STATUS_STARTED is the status every new row is added with; any other stored
                // status means a resumed run.
                if(status != STATUS_STARTED){
                    mess = upgOrRev+"Reinitiated";
                }
                // Checks the file before any phase runs, so a changed migration file stops the run
                // before anything is applied.
                checkSqlFileIntegrity(upgStatus, -1);
                sendMail(supgID, cName, descrp, mess, null);
               
                if (!toBeReverted) {
                    //Do the metadata update
                    if (status == ServiceUpgrade.STATUS_STARTED) {
                        // Each phase is entered only if its child row exists. The STARTED status
                        // is saved before the work, so a crash during upgradeMetaData resumes at
                        // METADATA_STARTED and reruns the work. Schemas already at the target
                        // version are skipped there.
                        if(upgStatus.containsTable("MetaDataUpgrade")){
                            ServiceUpgrade.updateStatus(supgID, ServiceUpgrade.METADATA_STARTED);
                            status = ServiceUpgrade.METADATA_STARTED;
                            ServiceUpgrade.upgradeMetaData(upgStatus, toBeReverted, upgradeStatusTracker, false);
                            // Schemas marked VERSION_IGNORE count as unfinished. The run stops
                            // before the data phase until an operator changes their status, with
                            // STATUS left at METADATA_STARTED.
                            if(ServiceUpgrade.getIgnoredSchemaDetails().size() > 0){
                                throw new Exception("To complete the Upgrade process or to proceed with Data Upgrade update the status of ignored Metadata Upgrades and proceed with Upgrade All/Revert All.");
                            }
                        }
                        // This is reached even without a MetaDataUpgrade row, so a data-only
                        // upgrade passes straight through to the data phase.
                        ServiceUpgrade.updateStatus(supgID, ServiceUpgrade.METADATA_FINISHED);
                        status = ServiceUpgrade.METADATA_FINISHED;
                    }
                    //Do the metadata update
                    if (status == ServiceUpgrade.METADATA_STARTED) {
                        // This is the resume path: a run that stopped during metadata reruns it
                        // here instead of going through the branch above.
                        ServiceUpgrade.upgradeMetaData(upgStatus, toBeReverted, upgradeStatusTracker, false);
                        if(ServiceUpgrade.getIgnoredSchemaDetails().size() > 0){
                            throw new Exception("To complete the Upgrade process or to proceed with Data Upgrade update the status of ignored Metadata Upgrades and proceed with Upgrade All/Revert All.");
                        }
                        ServiceUpgrade.updateStatus(supgID, ServiceUpgrade.METADATA_FINISHED);
                        status = ServiceUpgrade.METADATA_FINISHED;
                    }

                    //Do the data update
                    if (status == ServiceUpgrade.METADATA_FINISHED) {
                        // The data phase works the same way. It saves DATA_STARTED, runs every
                        // cluster, and stops if any account is left at VERSION_IGNORE.
                        if (upgStatus.containsTable("DataUpgrade")) {
                            ServiceUpgrade.updateStatus(supgID, ServiceUpgrade.DATA_STARTED);
                            status = ServiceUpgrade.DATA_STARTED;
                            ServiceUpgrade.upgradeData(upgStatus, toBeReverted, upgradeStatusTracker);
                            if(ServiceUpgrade.getIgnoredUserDetails().size() > 0){
                                throw new Exception("To complete the Upgrade process update the status of ignored Data Upgrades and proceed with Upgrade All/Revert All.");
                            }
                        }
                        ServiceUpgrade.updateStatus(supgID, ServiceUpgrade.DATA_FINISHED);
                        status = ServiceUpgrade.DATA_FINISHED;
                    }
                    // Resume path for a run that stopped during the data phase.
                    if (status == ServiceUpgrade.DATA_STARTED) {
                        ServiceUpgrade.upgradeData(upgStatus, toBeReverted, upgradeStatusTracker);
                        if(ServiceUpgrade.getIgnoredUserDetails().size() > 0){
                            throw new Exception("To complete the Upgrade process update the status of ignored Data Upgrades and proceed with Upgrade All/Revert All.");
                        }
                        ServiceUpgrade.updateStatus(supgID, ServiceUpgrade.DATA_FINISHED);
                        status = ServiceUpgrade.DATA_FINISHED;
                    }
                    // STATUS_FINISHED is only set locally here and is written later inside the
                    // completion transaction. A failure there leaves the stored status at
                    // DATA_FINISHED.
                    if (status == ServiceUpgrade.DATA_FINISHED) {
                        status = ServiceUpgrade.STATUS_FINISHED;
                    }
                } else {
                    //Do the data update
                    if (status == ServiceUpgrade.STATUS_STARTED) {
                        // A revert undoes data before metadata, the reverse of the forward order,
                        // so each account's data is reverted while its schema still has the
                        // upgraded layout.
                        if (upgStatus.containsTable("DataUpgrade")) {
                        ServiceUpgrade.updateStatus(supgID, ServiceUpgrade.DATA_STARTED);
                        status = ServiceUpgrade.DATA_STARTED;
                            ServiceUpgrade.upgradeData(upgStatus, toBeReverted, upgradeStatusTracker);
                            if(ServiceUpgrade.getIgnoredUserDetails().size() > 0){
                                throw new Exception("To complete the Revert process or to proceed with Metadata Revert, update the status of ignored Data Reverts and click 'Proceed With Revert'.");
                            }
                        }
                        ServiceUpgrade.updateStatus(supgID, ServiceUpgrade.DATA_FINISHED);
                        status = ServiceUpgrade.DATA_FINISHED;
                    }
                    if (status == ServiceUpgrade.DATA_STARTED) {
                        ServiceUpgrade.upgradeData(upgStatus, toBeReverted, upgradeStatusTracker);
                        if(ServiceUpgrade.getIgnoredUserDetails().size() > 0){
                            throw new Exception("To complete the Revert process or to proceed with Metadata Revert, update the status of ignored Data Reverts and click 'Proceed With Revert'.");
                        }
                        ServiceUpgrade.updateStatus(supgID, ServiceUpgrade.DATA_FINISHED);
                        status = ServiceUpgrade.DATA_FINISHED;
                    }
                    if (status == ServiceUpgrade.DATA_FINISHED) {
                        // After the data revert, the metadata revert runs in the same
                        // save-then-work pattern.
                        if(upgStatus.containsTable("MetaDataUpgrade")){
                            ServiceUpgrade.updateStatus(supgID, ServiceUpgrade.METADATA_STARTED);
                            status = ServiceUpgrade.METADATA_STARTED;
                            ServiceUpgrade.upgradeMetaData(upgStatus, toBeReverted, upgradeStatusTracker, false);
                            if(ServiceUpgrade.getIgnoredSchemaDetails().size() > 0){
                                throw new Exception("To complete the Revert process update the status of ignored Metadata Reverts and click 'Proceed With Revert'.");
                            }
                        }
                        ServiceUpgrade.updateStatus(supgID, ServiceUpgrade.METADATA_FINISHED);
                        status = ServiceUpgrade.METADATA_FINISHED;
                    }
                    //Do the metadata update
                    if (status == ServiceUpgrade.METADATA_STARTED) {
                        // Resume path for a revert that stopped during metadata.
                        ServiceUpgrade.upgradeMetaData(upgStatus, toBeReverted, upgradeStatusTracker, false);
                        if(ServiceUpgrade.getIgnoredSchemaDetails().size() > 0){
                            throw new Exception("To complete the Revert process update the status of ignored Metadata Reverts and click 'Proceed With Revert'.");
                        }
                        ServiceUpgrade.updateStatus(supgID, ServiceUpgrade.METADATA_FINISHED);
                        status = ServiceUpgrade.METADATA_FINISHED;
                    }
                    if (status == ServiceUpgrade.METADATA_FINISHED) {
                        status = ServiceUpgrade.STATUS_FINISHED;
                    }
                }
                // The completion steps share one transaction. Version and status writes pass
                // newTransaction false, or use the caller's persistence, so that they join it.
                // Mail and audit run only after the commit.
                if (status == ServiceUpgrade.STATUS_FINISHED) {
                    TransactionManager tManager = DataAccess.getTransactionManager();
                    try {
                        tManager.begin();
                        // Must run before the status turns FINISHED in the same transaction, so
                        // the LatestVersion rows and the finished status commit together.
                        ServiceUpgrade.updateLatestVersions(upgStatus, toBeReverted);
                        ServiceUpgrade.removeRootSupgidForRevertAll(upgStatus, toBeReverted, revertToSupgID);
                        ServiceUpgrade.updateStatus(supgID, ServiceUpgrade.STATUS_FINISHED,false);
                        ServiceUpgrade.updateRunningStatus(supgID, UPGRADE_FINISHED,false);
                        String query = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.ResetDBUpgradeStatus");
                        ServiceUpgrade.updateDB(query,false);
                        SASMigrationSqlExecutor.parsedSqlFileBuffer = null;
                        SASMigrationSqlExecutor.parsedPostgresFileBuffer = null;
                        ServiceUpgrade.removeFileChecksumForRevertAll(upgStatus, supgID, revertToSupgID);
                        // Renaming the directory is a file system action, and a rollback of the
                        // transaction does not undo it.
                        ServiceUpgrade.renameISUDir(supgID);
                        com.adventnet.sas.provisioning.Configuration.set("AccountCreation-Status","","DB Upgrade");
                        tManager.commit();
                        // The lock file is removed only after the commit succeeds.
                        cpuLockFile.delete();
                        sendMail(supgID, cName, descrp, upgOrRev+"Completed", null);
                        APIFactory.getAuditLocal().audit(upgOrRev+"Completed", GridService.localAddress, "DB Upgrade");
                    } catch (Exception ex) {
                        // Rollback is attempted only while the transaction is still active.
                        if(tManager.getStatus() == Status.STATUS_ACTIVE){
                            tManager.rollback();
                        }
                        throw new Exception(ex);
                    }
                }
            } catch (Exception ex) {
                // supgID is null if the failure came before getUnCompletedUpgrade returned. In
                // that case no row is marked and only the mail goes out.
                if (supgID != null) {
                    try {
                        ServiceUpgrade.updateRunningStatus(supgID, UPGRADE_ERROR, true);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception occured while updating running status", e);
                    }
                }
                LOGGER.log(Level.SEVERE, "Exception occured while running upgrade", ex);
                sendMail(supgID, cName, descrp, upgOrRev+"Failed", ex.getMessage());
            } finally {
                // Cleared on every exit so that upgradeService can start a new run, even one that
                // resumes after this failure.
                isUpgradeRunning = false;
            }
        }
    }

    /**
     * Writes RUNNINGSTATUS through updateDB. With newTransaction true the value commits at once,
     * whatever happens to the caller's transaction.
     */
    private static void updateRunningStatus(Long supgID, int status, boolean newTransaction) throws Exception {
        String sql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.updateRunningStatus", status, supgID);
        LOGGER.info("updateRunningStatus sql " + sql);
        updateDB(sql,newTransaction);
    }

    /**
     * Brings every account of one customer to the given data version in batches. The loop ends
     * when a fetch returns no rows. The first account that fails ends it with an exception, so
     * later accounts are not tried. The loop relies on updated accounts dropping out of the next
     * fetch.
     */
    private static void doDataUpgradeForCustomer(Long customerID, DataObject dObj, Long version, boolean toBeReverted) throws Exception {
        boolean accountsPending = true;
        while (accountsPending) {
            try {

                // Each row is [account id, dbMasterID] as strings, parsed below.
                List list = ServiceUpgrade.getNextDataBatchForCustomer(version, customerID, toBeReverted);
                if (!list.isEmpty()) {
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        List details = (List) it.next();
                        long id = Long.parseLong((String) details.get(0));
                        long dbMasterID = Long.parseLong((String) details.get(1));
                        String className = (String) dObj.getFirstValue("ServiceUpgrade", "UPGRADECLASS");
                        try {
                            doDataUpgrade(id, className, version, toBeReverted, dbMasterID);
                            LOGGER.log(Level.FINE, "test :completed.......\t");
                        } catch (Exception ex) {
                            LOGGER.log(Level.FINE, "test :exception.......\t");
                            throw new Exception(ex);
                        }
                    }
                } else {
                    accountsPending = false;
                }
            }catch(Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception accoured while doing individual data upgrade : ", ex);
                throw new Exception(ex);
            }
        }
    }

    /**
     * Shortcut that always runs the statement in its own transaction.
     */
    private static void updateDB(String sql) throws Exception {
        updateDB(sql, true);
    }

    /**
     * With newTransaction true, any transaction on the calling thread is suspended, the statement
     * commits in a fresh one, and the caller's transaction is resumed afterwards. The write
     * therefore survives a later rollback by the caller. With false, the statement simply joins
     * whatever transaction is active.
     */
    private static void updateDB(String sql, boolean newTransaction) throws Exception {
        if (newTransaction) {
            TransactionManager tm = DataAccess.getTransactionManager();
            Transaction t = null;
            try {
                // suspend returns null when no transaction is active, and the finally block then
                // has nothing to resume.
                t = tm.suspend();
                tm.begin();
                DBUtil.executeUpdate(sql);
                tm.commit();
            } catch (Exception ex) {
                tm.rollback();
                throw new Exception(ex);
            } finally {
                if (t != null) {
                    tm.resume(t);
                }
            }
        } else {
            DBUtil.executeUpdate(sql);
        }
    }

    /**
     * Status change committed in its own transaction.
     */
    public static void updateStatus(Long supgID, int status) throws Exception {
        updateStatus(supgID, status, true);
    }

    /**
     * Sets STATUS and, unless the row was suspended, copies the previous value into OLDSTATUS. For
     * example, going from DATA_STARTED (4) to SUSPENDED (7) stores OLDSTATUS 4. Going later from 7
     * to STATUS_STARTED leaves OLDSTATUS at 4, which is the value addServiceUpgradeForRevert
     * reads. newTransaction true writes through the "Persistence-NT" bean, and false writes
     * through "Persistence" so the change joins the caller's transaction.
     */
    public static void updateStatus(Long supgID, int status, boolean newTransaction) throws Exception {
        DataObject dataObject = SASPersistenceUtil.getDataObject("ServiceUpgrade", "SUPGID", supgID);
        LOGGER.info("test :dataObject\t " + dataObject);

        Row r = dataObject.getFirstRow("ServiceUpgrade");
        Integer oldStatus = (Integer) r.get("STATUS");
        r.set("STATUS", status);
        if(oldStatus != STATUS_SUSPENDED){
            r.set("OLDSTATUS", oldStatus);
        }
        dataObject.updateRow(r);
        Persistence persistence = null;
        if (newTransaction) {
            persistence = (Persistence) BeanUtil.lookup("Persistence-NT");
        } else {
            persistence = (Persistence)BeanUtil.lookup("Persistence");
        }
        persistence.update(dataObject);
        LOGGER.info("updated status of supgID = " + supgID + " to " + status);
    }

    /**
     * Normalises a comma-separated cluster list before it is built into an IN clause. Blank
     * entries are dropped and each part is parsed as a long. For example, " 3, ,5 " becomes "3,5".
     * A non-numeric part throws NumberFormatException, so only numbers reach the SQL text.
     */
    private static String toClusterIdList(String clusterIds) {
        StringBuilder sb = new StringBuilder();
        for (String part : clusterIds.split(",")) {
            String id = part.trim();
            if (id.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(Long.parseLong(id));
        }
        return sb.toString();
    }

    /**
     * queryAppend is concatenated directly after the base cluster query. It is either empty or a
     * where clause built from toClusterIdList.
     */
    private static List getDBClusterIDs(String queryAppend) throws Exception {

        String sql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.GetDBClusterIDs") + queryAppend;
        return DBUtil.getResultsAsLong(sql, 1);
    }

    /**
     * Runs a metadata upgrade task for each DBCluster on a pool of at most THREADS threads,
     * then upgrades the main database if all clusters succeeded.
     * @param dObj
     * @param toBeReverted
     * @param upgradeStatusTracker
     * @param isMetaFailureHandling - boolean
     * @throws Exception
     */
    private static void upgradeMetaData(DataObject dObj, boolean toBeReverted, UpgradeStatusTracker upgradeStatusTracker, boolean isMetaFailureHandling) throws Exception {
        
        // The pool is sized to the smaller of the cluster count and the row's THREADS. For
        // example, 5 clusters with THREADS 2 run on 2 threads and the other tasks queue. The main
        // database is upgraded only after every cluster task has ended without a failure.
        String queryAppend = "";
        List list = getDBClusterIDs(queryAppend);
        int size = list.size();
        int threads = (Integer)dObj.getFirstValue("ServiceUpgrade", "THREADS");
        if(threads < size){
            size = threads;
        }
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(size);
        Iterator it = list.iterator();
        // Every cluster uses the same target version, taken from the MetaDataUpgrade row.
        Long version = (Long)dObj.getFirstValue("MetaDataUpgrade", "METADATAVERSION");
        while (it.hasNext()) {
            ClusterMetaDataUpgrade metaDataUpgrade = new ClusterMetaDataUpgrade((Long) it.next(), dObj, version, toBeReverted, upgradeStatusTracker,isMetaFailureHandling);
            executor.execute(metaDataUpgrade);
        }
        //Waits till the termination for 2 days
        executor.shutdown();
        // If 172800 seconds pass first, a failure is counted and the method keeps polling every 60
        // seconds until the tasks actually end. Only then does it throw, so running tasks are not
        // abandoned.
        if(!executor.awaitTermination(172800, TimeUnit.SECONDS)){
            upgradeStatusTracker.metadataUpgradeFailureCount.getAndIncrement();
            while(!executor.isTerminated()){
                Thread.sleep(60000);
            }
            LOGGER.log(Level.SEVERE, "MetaDataUpgrade not complete. Upgrade waiting time has elapsed. Count of DB where upgrade is completed = " + upgradeStatusTracker.metadataUpgradeCompletedCount+". If things are fine, kindly continue the upgrade from GAC.");
            throw new Exception("MetaDataUpgrade not complete. Upgrade waiting time has elapsed. Count of DB where upgrade is completed = " + upgradeStatusTracker.metadataUpgradeCompletedCount+". If things are fine, kindly continue the upgrade from GAC.");
        }
        else if(isMetaDataUpgradeCompleted(upgradeStatusTracker)){
            // The main database is handled last, on the calling thread.
            upgradeMainDB(dObj, toBeReverted, isMetaFailureHandling, upgradeStatusTracker);
        }else{
            LOGGER.log(Level.SEVERE, "MetaDataUpgrade not complete. Count of DB throwing error while upgrade " + upgradeStatusTracker.metadataUpgradeFailureCount.get()+ "Count of DB where upgrade is over = " + upgradeStatusTracker.metadataUpgradeCompletedCount);
            throw new Exception("MetaDataUpgrade not complete so cannot proceed.\n<BR>"+upgradeStatusTracker);
        }
    }
    
    /**
     * checks whether there are any failures else checks whether all upgrades have beed completed by tracking the Concurrent Link list of upgrade status of created threads
     * @param upgradeStatusTracker
     * @return 
     */
    private static boolean isMetaDataUpgradeCompleted(UpgradeStatusTracker upgradeStatusTracker){
        // Any failure counted by any task fails the phase, whatever the queue holds.
        if(upgradeStatusTracker.metadataUpgradeFailureCount.get() > 0){
            return false;
        }
        return checkUpgrades(upgradeStatusTracker.metadataUpgrades);
    }
    
    /**
     * checks whether there are any failures else checks whether all upgrades have beed completed by tracking the Concurrent Link list of upgrade status of created threads
     * @param upgradeStatusTracker
     * @return 
     */
    private static boolean isDataUpgradeCompleted(UpgradeStatusTracker upgradeStatusTracker){
        // Same test for the data phase, using the data counters and queue.
        if(upgradeStatusTracker.dataUpgradeFailureCount.get() > 0){
            return false;
        }
        return checkUpgrades(upgradeStatusTracker.dataUpgrades);
    }

   /**
     * checks whether all upgrades have beed completed by tracking the boolean elements in the Concurrent Link list of upgrade status of created threads
     * @param clq
     * @return 
     */
    private static boolean checkUpgrades(ConcurrentLinkedQueue clq){
        // A cluster task adds true when it stopped with schemas or accounts still pending. An
        // empty queue, meaning no task ended abnormally, counts as complete.
        Iterator it = clq.iterator();
        while(it.hasNext()){
            boolean b = (Boolean)it.next();
            if(b){
                return false;
            }
        }
        return true;
    }

    /**
     * Upgrades the server's own schema (DSParams.SCHEMA_NAME) and records the outcome in the
     * shared tracker. A failure is keyed by schema, cluster setting and master id. The exception
     * carries the tracker's text, which Upgrade.run puts into the failure mail.
     */
    private static void upgradeMainDB(DataObject dObj, boolean toBeReverted, boolean isMetaFailureHandling, UpgradeStatusTracker upgradeStatusTracker) throws Exception{
        try{
            Long version = (Long)dObj.getFirstValue("MetaDataUpgrade", "METADATAVERSION");
            String className = (String)dObj.getFirstValue("ServiceUpgrade", "UPGRADECLASS");
            // The customer id is looked up by schema name, because doMetaDataUpgrade reads and
            // writes versions by customer id.
            Long customerId = getCustomerID(DSParams.SCHEMA_NAME);
            doMetaDataUpgrade(customerId, DSParams.SCHEMA_NAME, DSParams.DBMASTERID, className, version, toBeReverted, false, isMetaFailureHandling);
            upgradeStatusTracker.metadataUpgradeCompletedCount.getAndIncrement();
        }catch(Exception ex){
            upgradeStatusTracker.metadataUpgradeFailureCount.getAndIncrement();
            upgradeStatusTracker.metadataFailures.put("<BR><BR> <b>schema_clusterip_clusid : <i>" + DSParams.SCHEMA_NAME + "_" + Configuration.getString("sas.dbserver.cluster") + "_" + DSParams.DBMASTERID + "</i></b>", ServiceUpgrade.getTrace(ex.getCause()));
            throw new Exception("Main DB Upgrade failed :\n<BR>"+upgradeStatusTracker);
        }
    }

    /**
     * Returns the customer id of the named schema through the GetCustomerID query.
     */
    private static Long getCustomerID(String schemaName) throws Exception{
        String sql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.GetCustomerID", schemaName);
        return DBUtil.getResultSetAsLong(sql);
    }

    /**
     * Runs a data upgrade task for each DBCluster on a pool of at most THREADS threads.
     * @param dObj
     * @param toBeReverted
     * @throws Exception
     */
   public static void upgradeData(DataObject dObj, boolean toBeReverted, UpgradeStatusTracker upgradeStatusTracker) throws Exception{

        // A cluster filter applies only to a data-only upgrade with DBCLUSTERIDS set. With a
        // metadata phase every cluster is processed. Failure waiting and pool sizing follow
        // upgradeMetaData, with a 30-second poll.
        String queryAppend = "";
        String clusterIds = (String)dObj.getFirstValue("DataUpgrade", "DBCLUSTERIDS");
        if(clusterIds != null && !clusterIds.trim().isEmpty() && !dObj.containsTable("MetaDataUpgrade")){
            queryAppend = " where DBCLUSTERID in ("+toClusterIdList(clusterIds)+")";
        }
        List list = getDBClusterIDs(queryAppend);
        int size = list.size();
        int threads = (Integer)dObj.getFirstValue("ServiceUpgrade", "THREADS");
        if(threads < size){
            size = threads;
        }
        // The pool size is the smaller of the cluster count and THREADS, as in upgradeMetaData.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(size);
        Long version = (Long)dObj.getFirstValue("DataUpgrade", "DATAVERSION");
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Long dbClusterId = (Long)it.next();
            // On revert, each cluster's target is its own LatestVersion.DATAVERSION, which is the
            // version the cluster was on before this upgrade. Forward runs use the single
            // DataUpgrade version for every cluster.
            if(toBeReverted){
                Criteria c = new Criteria(new Column("LatestVersion", "DBCLUSTERID"), dbClusterId, Criteria.EQUAL);
                DataObject latestVersion = DataAccess.get("LatestVersion", c);
                version = (Long)latestVersion.getFirstValue("LatestVersion", "DATAVERSION");
            }
            ClusterDataUpgrade dataUpgrade = new ClusterDataUpgrade(dbClusterId, dObj, version, toBeReverted, upgradeStatusTracker);
            executor.execute(dataUpgrade);
        }
        //Waits till the termination for 2 days
        executor.shutdown();
        if(!executor.awaitTermination(172800, TimeUnit.SECONDS)){
            upgradeStatusTracker.dataUpgradeFailureCount.getAndIncrement();
            while(!executor.isTerminated()){
                Thread.sleep(30000);
            }
            LOGGER.log(Level.SEVERE, "DataUpgrade not complete. Upgrade waiting time has elapsed. Count of dataspaces where upgrade completed = " + upgradeStatusTracker.dataUpgradeCompletedCount+". If things are fine, kindly continue the upgrade from GAC.");
            throw new Exception("DataUpgrade not complete. Upgrade waiting time has elapsed. Count of dataspaces where upgrade completed = " + upgradeStatusTracker.dataUpgradeCompletedCount+". If things are fine, kindly continue the upgrade from GAC.");
        }
        else if(!isDataUpgradeCompleted(upgradeStatusTracker)){
            LOGGER.log(Level.SEVERE, "DataUpgrade not complete. Count of user accounts throwing error while upgrade " + upgradeStatusTracker.dataUpgradeFailureCount.get()+ "Count of accounts  where upgrade is over = " + upgradeStatusTracker.dataUpgradeCompletedCount);
            throw new Exception("DataUpgrade not complete so cannot proceed.\n<BR>"+upgradeStatusTracker);
        }
    }

   /**
    * One pool task for one cluster's data phase. It shares the run's tracker with every other
    * cluster task.
    */
   static class ClusterDataUpgrade implements Runnable {
        Long clusterID;
        DataObject dataObj;
        UpgradeStatusTracker upgradeStatusTracker;
        Long version;
        boolean toBeReverted;

        ClusterDataUpgrade(Long clusterID, DataObject dObj, Long version, boolean toBeReverted, UpgradeStatusTracker upgradeStatusTracker) throws Exception {
            this.clusterID = clusterID;
            this.dataObj = dObj;
            this.upgradeStatusTracker = upgradeStatusTracker;
            this.version = version;
            this.toBeReverted = toBeReverted;
        }

        /**
         * Processes batches of accounts until a fetch is empty or any cluster has counted a
         * failure. On the first failure here, it records the account key and stack trace, adds
         * true to the queue, and stops. Errors outside the batch loop, such as the cluster IP
         * lookup, are only logged and add nothing to the queue.
         */
        public void run() {
            try {
                // The cluster IP is only used to build the failure key shown in the mail.
                String clusterIp = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.DBConnectionUtil.GetClusterIP", clusterID), 1);
                boolean accountsPending = true;
                while (accountsPending) {
                    try {
                        List<List> list = ServiceUpgrade.getNextDataBatch(version, clusterID, toBeReverted);
                        // When another cluster has already failed, this task stops at its next
                        // fetch without adding anything to the queue. isDataUpgradeCompleted still
                        // fails because of the failure count.
                        if (!list.isEmpty() && upgradeStatusTracker.dataUpgradeFailureCount.get() <= ServiceUpgrade.MAX_DATAUPGRADE_FAILURE_COUNT ) {
                            Iterator it = list.iterator();
                            while (it.hasNext()) {
                                List details = (List) it.next();
                                // Each row is [account id, schema name]. The schema name only
                                // appears in the failure key.
                                long id = Long.parseLong((String) details.get(0));
                                String schemaName = String.valueOf(details.get(1));
                                String className = (String) dataObj.getFirstValue("ServiceUpgrade", "UPGRADECLASS");
                                try {
                                    ServiceUpgrade.doDataUpgrade(id, className, version, toBeReverted, clusterID);
                                    upgradeStatusTracker.dataUpgradeCompletedCount.getAndIncrement();
                                } catch (Exception ex) {
                                    upgradeStatusTracker.dataUpgradeFailureCount.getAndIncrement();
                                    upgradeStatusTracker.dataFailures.put("<BR><BR> <b>sasid_schema_clusterip : <i>" + id + "_" + schemaName + "_" + clusterIp + "</i></b>", ServiceUpgrade.getTrace(ex.getCause()));
                                    // The exception leaves the batch. The catch below records a
                                    // pending entry and ends the loop, as it does when the fetch
                                    // itself fails.
                                    throw new Exception("Exception occured while upgrading data for id = " + id, ex);
                                }
                            }
                        } else {
                            accountsPending = false;
                        }
                    } catch (Exception ex) {
                        // accountsPending is still true when an exception arrives here, so true is
                        // added and the phase counts this cluster as unfinished.
                        upgradeStatusTracker.dataUpgrades.add(accountsPending);
                        LOGGER.log(Level.SEVERE, "Exception accoured while upgrading data.", ex);
                        accountsPending = false;
                    }
                }
            }catch (Exception ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
    }

   /**
    * Updates latest version table
    * @param dObj
    * @param toBeReverted 
    */
   public static void updateLatestVersions(DataObject dObj, boolean toBeReverted) throws Exception{
        // Points LatestVersion at the finished upgrade's versions. A null criteria selects all
        // rows. For a forward data-only upgrade limited to clusters, the rows are restricted to
        // those clusters. DATAVERSION is written only going forward, and METADATAVERSION whenever
        // the row has a metadata phase. On revert that is the pre-upgrade version copied in by
        // addServiceUpgradeForRevert.
        Criteria c = null;
        if(!toBeReverted){
            if(dObj.containsTable("DataUpgrade") && !dObj.containsTable("MetaDataUpgrade")) {
                String clusterIds = (String)dObj.getFirstValue("DataUpgrade", "DBCLUSTERIDS");
                //Restrict to the listed clusters only when some are given
                if(clusterIds != null && !clusterIds.trim().isEmpty()){
                   String queryAppend = " where DBCLUSTERID in ("+toClusterIdList(clusterIds)+")";
                   List list = getDBClusterIDs(queryAppend);
                   // The IDs go through getDBClusterIDs, so only clusters that the cluster query
                   // returns are included.
                   Long[] array = (Long[])list.toArray(new Long[list.size()]); 
                   c = new Criteria(new Column("LatestVersion", "DBCLUSTERID"), array, Criteria.IN);
                }
            }
        }
        DataObject dataObject = DataAccess.get("LatestVersion", c);
        Iterator rows = dataObject.getRows("LatestVersion", c);
        while(rows.hasNext()){
            Row r = (Row)rows.next();
            if(!toBeReverted && dObj.containsTable("DataUpgrade")){
                Long dataVersion = (Long)dObj.getFirstValue("DataUpgrade", "DATAVERSION");
                r.set("DATAVERSION", dataVersion);
            }
            if(dObj.containsTable("MetaDataUpgrade")){
                Long metadataVersion = (Long)dObj.getFirstValue("MetaDataUpgrade", "METADATAVERSION");
                r.set("METADATAVERSION", metadataVersion);
            }
            dataObject.updateRow(r);
        }
        // Uses the caller's persistence, so the change joins Upgrade.run's completion transaction.
        SASPersistenceUtil.getPersistence().update(dataObject);

    }

    /**
     * One pool task for one cluster's metadata phase. It fetches batches of schemas, each row
     * being [customer id, schema name, dbMasterID], and reports into the shared tracker.
     */
    static class ClusterMetaDataUpgrade implements Runnable {

        Long clusterID;
        DataObject dObj;
        int threadsPerCluster = 2;
        int schemaPerBatch = 10;
        UpgradeStatusTracker upgradeStatusTracker;
        Long version;
        boolean toBeReverted;
        boolean isMetaFailureHandling;

        public ClusterMetaDataUpgrade(Long clusterID, DataObject dObj, Long version, boolean toBeReverted, UpgradeStatusTracker upgradeStatusTracker, boolean isMetaFailureHandling) throws Exception {
            this.clusterID = clusterID;
            this.dObj = dObj;
            this.upgradeStatusTracker = upgradeStatusTracker;
            this.version = version;
            this.toBeReverted = toBeReverted;
            this.isMetaFailureHandling = isMetaFailureHandling;
        }

        public void run() {
            try {
                // The cluster IP is only used for the failure key in the mail.
                String clusterIp = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.DBConnectionUtil.GetClusterIP", clusterID), 1);
                boolean schemaPending = true;
                while (schemaPending) {
                    try {
                        List list = ServiceUpgrade.getNextBatch(clusterID, version, toBeReverted);
                        // A failure in any cluster stops new batches in every cluster. Tasks that
                        // stop this way add nothing to the queue, and the failure count alone
                        // fails the phase.
                        if (!list.isEmpty() && upgradeStatusTracker.metadataUpgradeFailureCount.get() <= ServiceUpgrade.MAX_METADATAUPGRADE_FAILURE_COUNT ) {
                            Iterator it = list.iterator();
                            while (it.hasNext()) {
                                List details = (List) it.next();
                                long customerID = Long.parseLong((String) details.get(0));
                                String schemaName = String.valueOf(details.get(1));
                                long dbMasterID = Long.parseLong((String) details.get(2));
                                String className = (String) dObj.getFirstValue("ServiceUpgrade", "UPGRADECLASS");
                                try {
                                    ServiceUpgrade.doMetaDataUpgrade(customerID, schemaName, dbMasterID, className, version, toBeReverted, false, isMetaFailureHandling);
                                    upgradeStatusTracker.metadataUpgradeCompletedCount.getAndIncrement();
                                } catch (Exception ex) {
                                    // The count, the keyed stack trace and the rethrow together
                                    // end this task after its first failed schema.
                                    upgradeStatusTracker.metadataUpgradeFailureCount.getAndIncrement();
                                    upgradeStatusTracker.metadataFailures.put("<BR><BR> <b>schema_clusterip : <i>" + schemaName + "_" + clusterIp + "</i></b>", ServiceUpgrade.getTrace(ex.getCause()));
                                    throw new Exception(ex);
                                }
                            }
                        } else {
                            schemaPending = false;
                        }
                    } catch (Exception ex) {
                        LOGGER.log(Level.INFO, "Exception occurred during Metadata Upgrade : ", ex);
                        // Records true, marking this cluster as not finished, and ends the loop.
                        upgradeStatusTracker.metadataUpgrades.add(schemaPending);
                        schemaPending = false;
                    }
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
    }

    /**
     * Fetches the next accounts of one customer that still need the data version, with the revert
     * and forward queries chosen by toBeReverted. The forward query also receives VERSION_FAILURE.
     * Rows have two columns: account id and dbMasterID.
     */
    public static List getNextDataBatchForCustomer(Long version, Long customerID, boolean toBeReverted) throws Exception{
        String sql = "";
        if(toBeReverted){
           sql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.GetNextDataBatchForCustomerToBeReverted", version, customerID, VERSION_IGNORE, DSParams.SCHEMA_NAME);
        }else{
           sql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.GetNextDataBatchForCustomer", version, customerID, VERSION_IGNORE, DSParams.SCHEMA_NAME, VERSION_FAILURE);
        }
        LOGGER.info("Sql to be fired to fetch the UserrDomain ID`s " + sql);
        return DBUtil.getResultAsList(sql, 2);
    }

    /**
     * Fetches the next accounts on one cluster that still need the data version. Rows have two
     * columns: account id and schema name.
     */
    public static List getNextDataBatch(Long version, Long clusterID, boolean toBeReverted) throws Exception {
        String sql = "";
        if(toBeReverted){
           sql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.GetNextDataBatchToBeReverted", version, clusterID, VERSION_IGNORE, DSParams.SCHEMA_NAME);
        }else{
           sql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.GetNextDataBatch", version, clusterID, VERSION_IGNORE, DSParams.SCHEMA_NAME);
        }
        LOGGER.info("Sql to be fired to fetch the UserrDomain ID`s " + sql);
        return DBUtil.getResultAsList(sql, 2);
    }

    /**
     * Fetches the next schemas on one cluster that still need the metadata version. Takes the
     * cluster ID before the version, the reverse of getNextDataBatch. Rows have three columns:
     * customer id, schema name and dbMasterID.
     */
    public static List getNextBatch(Long clusterID, Long version, boolean toBeReverted) throws Exception {
        String sql = "";
        if(toBeReverted){
           sql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.GetNextBatchToBeReverted", clusterID, version, DSParams.SCHEMA_NAME, VERSION_IGNORE);
        }else{
           sql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.GetNextBatch", clusterID, version, DSParams.SCHEMA_NAME, VERSION_IGNORE);
        }
        LOGGER.info("Sql to be fired to fetch the schemas " + sql);
        return DBUtil.getResultAsList(sql, 3);
    }

    /**
     * Upgrades or reverts one customer under the current uncompleted row, outside the background
     * thread. type limits the phases. isRevert forces a revert even for a forward row. Going
     * forward, data is refused until the customer's schema is at the row's metadata version. On
     * revert, data is undone first, and target versions come from the LatestVersion row of the
     * customer's cluster.
     */
    public static void doUpgrade(Long customerID, boolean isRevert, int type, boolean isFailureHandling) throws Exception{
        // The check and set happen together under the class lock, the same lock upgradeService
        // uses, so this cannot overlap a background run started on this server.
        synchronized (ServiceUpgrade.class) {
            if (isUpgradeRunning()) {
                throw new Exception("Already upgrade is running in the ApplicationServer");
            }
            isUpgradeRunning = true;
        }
        try {
            //Get supg ID for the running upgrade
            Long supgID = ServiceUpgrade.getUnCompletedUpgrade();
            DataObject dataObject = SASPersistenceUtil.getDataObject("CustomerDatabase", "CUSTOMERID", customerID);
            Row customerDatabase = dataObject.getFirstRow("CustomerDatabase");
            String schemaName = (String) customerDatabase.get("SCHEMANAME");
            Long dbMasterID = (Long) customerDatabase.get("DBMASTERID");

            DataObject serviceUpgrade = getUpgradeStatus(supgID);
            Row r = serviceUpgrade.getFirstRow("ServiceUpgrade");
            String className = (String) r.get("UPGRADECLASS");
            Long revertServiceUpgradeId = (Long) r.get("REVERTTOSUPGID");

            // The customer's DBMASTERID is used as the LatestVersion cluster key.
            Criteria c = new Criteria(new Column("LatestVersion", "DBCLUSTERID"), dbMasterID, Criteria.EQUAL);
            DataObject latestVersions = DataAccess.get("LatestVersion", c);

            boolean toBeReverted = false;
            if (revertServiceUpgradeId != null || isRevert) {
                toBeReverted = true;
            }
            // The file check runs before any work, and type ONLY_DATA skips it.
            checkSqlFileIntegrity(serviceUpgrade, type);
            try {
                if (!toBeReverted) {
                    if(serviceUpgrade.containsTable("MetaDataUpgrade") && type!= ONLY_DATA){
                        Long metadataVersionToBeApplied = (Long) serviceUpgrade.getFirstValue("MetaDataUpgrade", "METADATAVERSION");
                        ServiceUpgrade.doMetaDataUpgrade(customerID, schemaName, dbMasterID, className, metadataVersionToBeApplied, toBeReverted, false, isFailureHandling);
                    }
                    if(serviceUpgrade.containsTable("DataUpgrade") && type!= ONLY_TABLE){
                        // CustomerDatabase is reloaded because the metadata step above may just
                        // have changed VERSION. For example, a schema still at an older value is
                        // refused with "Data upgrade is not possible before MetaData upgrade".
                        if(serviceUpgrade.containsTable("MetaDataUpgrade")){
                            DataObject dataOb = SASPersistenceUtil.getDataObject("CustomerDatabase", "CUSTOMERID", customerID);
                            Long mdVersion = (Long)dataOb.getFirstValue("CustomerDatabase", "VERSION");
                            Long appliedMetaDataVersion = (Long) serviceUpgrade.getFirstValue("MetaDataUpgrade", "METADATAVERSION");
                            LOGGER.info("Metadata Version from CustomerDatabase :" + mdVersion);
                            LOGGER.info("Metadata version from ServiceUpgrade :" + appliedMetaDataVersion);
                            if(!mdVersion.equals(appliedMetaDataVersion)){
                                throw new Exception("Data upgrade is not possible before MetaData upgrade");
                            }
                        }
                        Long dataVersionToBeApplied = (Long) serviceUpgrade.getFirstValue("DataUpgrade", "DATAVERSION");
                        ServiceUpgrade.doDataUpgradeForCustomer(customerID, serviceUpgrade, dataVersionToBeApplied, toBeReverted);
                    }
                }else{
                    if(serviceUpgrade.containsTable("DataUpgrade") && type!= ONLY_TABLE){
                        Long dataVersionToBeApplied = (Long)latestVersions.getFirstValue("LatestVersion", "DATAVERSION");
                        ServiceUpgrade.doDataUpgradeForCustomer(customerID, serviceUpgrade, dataVersionToBeApplied, toBeReverted);
                    }
                    if(serviceUpgrade.containsTable("MetaDataUpgrade") && type!= ONLY_DATA){
                        // The data is reverted again before the metadata, so even an ONLY_TABLE
                        // request undoes data first. Accounts already at the target are skipped
                        // inside doDataUpgrade.
                        if(serviceUpgrade.containsTable("DataUpgrade")){
                            LOGGER.info("Reverting Data before MetaData Revert");
                            Long dataVersionToBeApplied = (Long)latestVersions.getFirstValue("LatestVersion", "DATAVERSION");
                            ServiceUpgrade.doDataUpgradeForCustomer(customerID, serviceUpgrade, dataVersionToBeApplied, toBeReverted);
                        }
                        Long metadataVersionToBeApplied = (Long)latestVersions.getFirstValue("LatestVersion", "METADATAVERSION");
                        ServiceUpgrade.doMetaDataUpgrade(customerID, schemaName, dbMasterID, className, metadataVersionToBeApplied, toBeReverted, false, isFailureHandling);
                    }
                }
            }catch(Exception ex){
                throw new Exception(ex);
            }
        } finally{
            // Cleared on every exit, including errors, so later single or full runs can start.
            isUpgradeRunning = false;
        }

    }

    /**
     * Brings one account, looked up by login name, to the current row's data version. Accounts
     * already at the version are logged and left alone. If the upgrade has a metadata phase, the
     * customer's schema must already be at that version, and if the row has no data phase the
     * method returns early.
     */
    public static void doUpgradeForUser(String accountName) throws Exception {
        synchronized (ServiceUpgrade.class) {
            if (isUpgradeRunning()) {
                throw new Exception("Already upgrade is running in the ApplicationServer");
            }
            isUpgradeRunning = true;
        }
        long id = 0;
        try {
            //Get supg ID for the running upgrade
            Long supgID = ServiceUpgrade.getUnCompletedUpgrade();

            DataObject serviceUpgrade = getUpgradeStatus(supgID);
            Row r = serviceUpgrade.getFirstRow("ServiceUpgrade");
            String className = (String) r.get("UPGRADECLASS");
            Long revertServiceUpgradeId = (Long) r.get("REVERTTOSUPGID");

            boolean toBeReverted = false;
            if (revertServiceUpgradeId != null) {
                toBeReverted = true;
            }
            //Check whether metadata upgrade of that customerDatabases having that loginname is not over yet raise exception if so.
            DataObject dataObject = getUserDetails(accountName);

            // This reads the joined CustomerDatabase row for the account's customer, which
            // getUserDetails attaches through UserDomains.
            Long metadataVersion = (Long) dataObject.getFirstValue("CustomerDatabase", "VERSION");
            if(serviceUpgrade.containsTable("MetaDataUpgrade")){
                Long metadataVersionToBeApplied = (Long) serviceUpgrade.getFirstValue("MetaDataUpgrade", "METADATAVERSION");
                if (!metadataVersion.equals(metadataVersionToBeApplied)) {
                    throw new Exception("It is a data and metadata upgrade. Data upgrade cannot be done without finishing metadata upgrade.");
                }
            }
            // The early return still goes through finally, which clears the running flag.
            if(!serviceUpgrade.containsTable("DataUpgrade")){
                return;
            }
            Long dataVersion = (Long) dataObject.getFirstValue("UserDomains", "VERSION");
            Long dbMasterID = (Long) dataObject.getFirstValue("CustomerDatabase", "DBMASTERID");
            Long dataVersionToBeApplied = (Long) serviceUpgrade.getFirstValue("DataUpgrade", "DATAVERSION");
            // Compared against the account's UserDomains.VERSION, and the account id comes from
            // SASAccounts.
            if (!dataVersionToBeApplied.equals(dataVersion)) {
                id = (Long) dataObject.getFirstValue("SASAccounts", "ID");
                ServiceUpgrade.doDataUpgrade(id, className, dataVersionToBeApplied, toBeReverted, dbMasterID);
            } else {
                LOGGER.info("Upgrade already over for account name " + accountName);
            }
        } finally{
            isUpgradeRunning = false;
        }
    }

    /**
     * Joins the account to its UserDomains and CustomerDatabase rows with left joins, so an
     * account with no domain still returns its SASAccounts row.
     */
    public static DataObject getUserDetails(String accountName) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("SASAccounts"));
        String id[] = {"ID"};
        String customerId[] = {"CUSTOMERID"};
        sq.addJoin(new Join("SASAccounts", "UserDomains", id, id, Join.LEFT_JOIN));
        sq.addJoin(new Join("UserDomains", "CustomerDatabase", customerId, customerId, Join.LEFT_JOIN));
        sq.addSelectColumn(new Column(null, "*"));
        Criteria c = new Criteria(new Column("SASAccounts", "LOGINNAME"), accountName, Criteria.EQUAL, false);
        sq.setCriteria(c);
        return DataAccess.get(sq);
    }

    /**
     * Upgrades or reverts the metadata of a single customer schema.
     *
     * @param customerID
     * @param metadataVersion
     * @throws Exception
     */
    private static void doMetaDataUpgrade(long customerID, String schemaName, long dbMasterID, String className, long metadataVersion, boolean toBeReverted, boolean lock, boolean isMetaFailureHandling) throws Exception {
        // previousContext holds the thread-local database context to restore in finally.
        Object previousContext = null;
        // Becomes true just before the handler runs, so only failures from that point on mark the
        // schema's version as VERSION_FAILURE. Failures in the earlier lookups leave the version
        // alone.
        boolean setVersionFailureOnExcep = false;
        try {
            String sql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.DoMetaDataUpgrade", customerID);
            // The schema's current version decides whether work is needed. For example, with a
            // target of 120: a stored 120 is skipped as done, 0 (ignored) is always skipped, and
            // -1 (failed) is skipped going forward but retried on revert.
            Long version = DBUtil.getResultSetAsLong(sql);
            LOGGER.log(Level.INFO, "==== previous version ====" + version + " ==== current ongoing metadataVersion ==== "+metadataVersion+" ==== doMetaDataUpgrade called with toBeReverted ==== " + toBeReverted);
            try {
                // version -1 indicates exception has happened , 0 indicates it has been ignored
                if ((version != VERSION_FAILURE || toBeReverted) && version != VERSION_IGNORE && !version.equals(metadataVersion)) {
                    LOGGER.log(Level.INFO, "==== upgrade metadata required  ====");
                    LOGGER.info("alex test : schemaName = " + schemaName + " DB MASTER ID : " + dbMasterID);
                    // Switches this thread's database context to the schema. That context, and the
                    // scoping changes below, are undone in finally.
                    previousContext = SASThreadLocal.setThreadLocal(Long.valueOf(dbMasterID), schemaName);
                    SASThreadLocal.setThreadLocalForISU(true);      //Disable scoping for UsersHome/taskList so they execute in nonScoped mode during ISU
                    //Unless handling a metadata failure, tag the version as failed before the migration runs
                    if(!isMetaFailureHandling)
                    {    //If migration file is present, set upgrade failure if any error observed during migration
                        // Before a forward migration that uses the SQL file, the schema is tagged
                        // VERSION_FAILURE with previous version -3. If the process dies
                        // mid-migration the schema then shows as failed. The -3 also makes
                        // updateCustomerDatabaseVersion reset the schema's query execution
                        // tracker.
                        if(!toBeReverted && (new File(getSqlFilePath())).exists()){
                            updateCustomerDatabaseVersion(customerID, ServiceUpgrade.VERSION_FAILURE,toBeReverted, -3L, dbMasterID);
                        }

                    }
                    setVersionFailureOnExcep = true;
                    UpgradeHandler uh = createNewInstance(className);
                    SASThreadLocal.disableScoping();
                    uh.handleTableUpdates(version, toBeReverted);
                    updateCustomerDatabaseVersion(customerID, metadataVersion, toBeReverted, version, dbMasterID);
                }
            } catch (Throwable thwbl) {
                // Any Throwable from the handler, including errors, tags the schema as failed and
                // is rethrown wrapped, so the cluster task counts it.
                if(setVersionFailureOnExcep){
                    updateCustomerDatabaseVersion(customerID, ServiceUpgrade.VERSION_FAILURE, toBeReverted, version, dbMasterID);
                }
                LOGGER.info("Throwable from handleTableUpdates thwbl.getMessage()=" + thwbl.getMessage() + " thwbl=" + thwbl);
                LOGGER.log(Level.SEVERE, thwbl.getMessage(), thwbl);
                throw new Exception("Problem during upgrade for schema " + schemaName, thwbl);
            }
        } finally {
            // Runs on every path, including schemas that were skipped. previousContext stays null
            // when the thread local was never switched, and null is then passed back.
            SASThreadLocal.enableScoping();      //Re-enable scoping disabled for the ISU run
            SASThreadLocal.setThreadLocal(previousContext);
        }
    }

    /**
     *
     * @param id
     * @param className
     * @param version , is the latest version for the dbcluster.
     * @throws Exception
     */
    public static void doDataUpgrade(long id, String className, long version, boolean toBeReverted, long dbMasId) throws Exception {
        // Applies the data handler to one account when its stored data version needs it, using the
        // same rule as doMetaDataUpgrade. Ignored accounts and accounts already at the target are
        // skipped, and failed ones are retried only on revert. Success writes the new version and
        // failure writes VERSION_FAILURE, each in its own transaction.
        LOGGER.log(Level.INFO, "==== doDataUpgrade called for id  ====" + id + " with version ==== " + version + " with toBeReverted ==== "+ toBeReverted);
        Object previousContext = null;
        String sql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.DoDataUpgrade", id);
        Long dataVersion = DBUtil.getResultSetAsLong(sql);
        if ((dataVersion != VERSION_FAILURE || toBeReverted) && dataVersion != VERSION_IGNORE && !dataVersion.equals(version)) {
            try {
                // The context is switched to the account's database, and the prior context is
                // restored in finally.
                previousContext = SASThreadLocal.setThreadLocalForSQId(id);
                LOGGER.log(Level.INFO, " doDataUpgrade called for schema name : " + SASThreadLocal.getSchemaName() + " dbmaster id : " + dbMasId);
                UpgradeHandler uh = createNewInstance(className);
                uh.handleCustomerDataUpdates(dataVersion, toBeReverted);
                updateUserDomainVersion(id, version, toBeReverted, dataVersion, dbMasId);
            } catch (Throwable th) {
                // This marks the account failed before rethrowing, so later forward fetches skip
                // it until an operator changes the status or a revert runs.
                updateUserDomainVersion(id, VERSION_FAILURE, toBeReverted, dataVersion, dbMasId);//To tag upgrade failure during dataupgrade 
                LOGGER.info("Throwable th.getMessage()=" + th.getMessage() + " th=" + th);
                LOGGER.log(Level.SEVERE, th.getMessage(), th);
                throw new Exception("Problem in upgrading data for id =" + id, th);
            } finally {
                SASThreadLocal.setThreadLocal(previousContext);
            }
        }
    }

    /**
     * Writes an account's data version and its cluster counter in one transaction of their own,
     * independent of the caller's. The main-database context is set first so the update is not
     * scoped to the account's schema. Counters change only on success: a forward success counts a
     * completion, and a revert counts one unless the account was previously failed.
     */
    public static void updateUserDomainVersion(long id, long version, boolean isRevert, long prevVersion, long dbMasId) throws Exception {
        Object previousContext = null;
        TransactionManager tManager = DataAccess.getTransactionManager();
        Transaction t = null;
        try {
            // Both the version table and the counters live in the main database, so the context is
            // switched there before any SQL runs.
            previousContext = SASThreadLocal.setToMainDatabase();
            String updateSQL = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.UpdateUserDomainVersion", version, id);
            LOGGER.info("test :\tupdateSQL " + updateSQL);

            // The caller's transaction is suspended, so this commit persists even if the caller
            // later rolls back. The version and the counter commit or roll back together.
            t = tManager.suspend();
            tManager.begin();
            updateDB(updateSQL, false);
            String counterSql = null;
            // No need for updating counters when failure happens
            if (version != VERSION_FAILURE) {
                // For example, reverting an account whose previous version was -1 writes the
                // version without counting a revert.
                if (!isRevert) {
                    counterSql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.DataUpgradeCompleted", dbMasId);
                    updateDB(counterSql, false);
                } else if (prevVersion != VERSION_FAILURE) {
                    counterSql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.DataRevertCompleted", dbMasId);
                    updateDB(counterSql, false);
                }
                LOGGER.info("counter query for ud update : " + counterSql);
            }

            tManager.commit();
        } catch (Exception ex) {
            // Rollback is attempted only while the transaction can still roll back. The original
            // exception is then rethrown and the caller's transaction resumed.
            if (tManager.getStatus() == Status.STATUS_ACTIVE
                    || tManager.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
                tManager.rollback();
            }
            throw ex;
        } finally {
            if (t != null) {
                tManager.resume(t);
            }
            SASThreadLocal.setThreadLocal(previousContext);
        }
    }

    /**
     * Updates the customerDatabaseversion Logic, we should switch on our own transaction, and change the thread local to the
     * JBOSS DB threadlocal else
     * the update query gets scoped to a single database.
     *
     * @param customerID
     * @param version
     * @throws Exception
     */
    public static void updateCustomerDatabaseVersion(long customerID, long version, boolean isRevert, long prevVersion, long dbMasId) throws Exception {
        // Same transaction and context pattern as updateUserDomainVersion, applied to a customer
        // schema's metadata version. A previous version of -2 or -3 first resets the schema's
        // query execution tracker in the schema's own context, inside the same transaction.
        Object previousContext = null;
        TransactionManager tManager = DataAccess.getTransactionManager();
        Transaction t = null;
        try {
            previousContext = SASThreadLocal.setToMainDatabase();
            String updateSQL = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.UpdateCustomerDatabaseVersion", version, customerID);
            LOGGER.info("test :\tupdateSQL " + updateSQL);

            t = tManager.suspend();
            tManager.begin();
            //Previous versions -2 and -3 require the ISU query execution tracker of the schema to be reset
            if (prevVersion == -2L || prevVersion == -3L) {
                Object mainDatabaseContext = null;
                try {
                    // The tracker table is in the customer's schema, so the context switches there
                    // and is restored before the main-database update below.
                    mainDatabaseContext = SASThreadLocal.setThreadLocal(Long.valueOf(customerID));
                    if(prevVersion == -3L){
                        //If query number in table is not matching with that of zoho query executor prev query count
                            Long query_no = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.upgrade.isu.ISMDefaultUpgradeHandler.GetCurrentQueryNumber"));
                            // With no tracker row, one is inserted and no reset is needed.
                            if(query_no==null)
                            {   //No entry avilable in ISU query tracker table, insert one
                                DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.startup.StartupNotification.InsertISUQueryExecTracker"));
                            }
                            else
                            {
                                // Only a count between 1 and MAX_QUERY_NO minus 1 is audited. For
                                // example, 250 is audited and then reset, while 0 or 10000000 is
                                // reset without an audit.
                                if((query_no>0) && (query_no < MAX_QUERY_NO) ) {
                                    String schema = SASThreadLocal.getSchemaName();
                                    LOGGER.info("In schema "+ schema+" query no. at ISUQueryExectionTracker was set to "+query_no+". Reason: This could be due to improper failure handling in previous migration");
                                    APIFactory.getAuditLocal().audit("In schema "+ schema+" query no. at ISUQueryExectionTracker is set to "+query_no +". This could be due to improper failure handling in previous migration", APIFactory.getProvisioningRemote().getServiceIP(SASThreadLocal.getDBMasterId()), "DBUpgrade Queryno mismatch failure");
                                }
                                //Reset query no. to zero
                                updateDB(QueryProvider.get("com.zoho.sas.util.UpradeUtil.ResetISUQueryExecutionTracker",Integer.valueOf(0)),false);
                            }
                    } else {
                        //Set max query no., or zero if it is a revert
                        long max_no = getCompatibleQueryno();
                        // For -2 the tracker is set to the value from getCompatibleQueryno
                        // (MAX_QUERY_NO or 0), and a revert always uses 0.
                        String resetIsuQuery = QueryProvider.get("com.zoho.sas.util.UpradeUtil.ResetISUQueryExecutionTracker",max_no);
                        if(isRevert){
                            resetIsuQuery = QueryProvider.get("com.zoho.sas.util.UpradeUtil.ResetISUQueryExecutionTracker",0);
                        }
                        updateDB(resetIsuQuery,false);
                    }
                        
                } finally {
                    SASThreadLocal.setThreadLocal(mainDatabaseContext);
                }
            }
            // The version update runs inside the suspended-then-begun transaction, so it commits
            // together with any tracker reset above.
            updateDB(updateSQL, false);
            String counterSql = null;
            // Counters follow the same rule as data: a forward success counts a completion, and a
            // revert counts one unless the schema was previously failed.
            if (version != VERSION_FAILURE) {
                if (!isRevert) {
                    //If Upgrade is completed on moving forward, update the upgrade completed counter
                    counterSql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.MetaDataUpgradeCompleted", dbMasId);
                    updateDB(counterSql, false);
                } else if (prevVersion != VERSION_FAILURE) {
                    //If upgrade is over and revert happens , update the revert counter
                    counterSql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.MetaDataRevertCompleted", dbMasId);
                    updateDB(counterSql, false);
                }
                LOGGER.info("counter query for cd update : " + counterSql);
            }
            tManager.commit();
        } catch (Exception ex) {
            if (tManager.getStatus() == Status.STATUS_ACTIVE
                    || tManager.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
                tManager.rollback();
            }
            throw ex;
        } finally {
            if (t != null) {
                tManager.resume(t);
            }
            SASThreadLocal.setThreadLocal(previousContext);
        }
    }

    /**
     * Shared by upgradeService, doUpgrade, doUpgradeForUser, getRunningStatus and
     * setRunningUpgradeStatus. volatile makes a write by one thread visible to readers on others.
     */
    public static volatile boolean isUpgradeRunning = false;

    /**
     * Loads the handler class through the thread's context class loader, so a class from the
     * deployed application can be found. The no-argument constructor is called, and the class must
     * implement UpgradeHandler or the cast fails.
     */
    private static UpgradeHandler createNewInstance(String className) throws Exception {
        Class c = Thread.currentThread().getContextClassLoader().loadClass(className);
        return (UpgradeHandler) c.newInstance();
    }

    /**
     * Sets the flag from text. Only "true", in any case, sets it, and any other value or null
     * clears it.
     */
    public static void setRunningUpgradeStatus(String status) {
        isUpgradeRunning = Boolean.parseBoolean(status);
    }

    private final static long MAX_QUERY_NO = 10000000 ;
    /**
     * Returns MAX_QUERY_NO when the Server class offers getVersion and 0 when calling it raises
     * NoSuchMethodError. The result is cached in the two static fields, so the probe runs once.
     */
    private static long getCompatibleQueryno() throws Exception{
    if(isCompatibilityChecked){
        return compatibleQueryNo;
    }
    ServerInterface server = new Server();
    try {
        server.getVersion();
        compatibleQueryNo = MAX_QUERY_NO;
    } catch (NoSuchMethodError err) {
        LOGGER.log(Level.INFO, "Query no. set on upgrade over is zero");
        compatibleQueryNo = 0;
    }
    isCompatibilityChecked = true;
    return compatibleQueryNo;
    }

    /**
     * Formats a throwable for the failure mail. Its toString comes first, followed by "<BR>", then
     * one frame per line, each indented six spaces after NEWLINE. Callers pass ex.getCause(), the
     * exception wrapped by the handler call.
     */
    private static String getTrace(Throwable ex) {
        StringBuilder sb = new StringBuilder();
        sb.append(NEWLINE).append("      ").append(ex.toString()).append("<BR>");
        StackTraceElement[] traceElements = ex.getStackTrace();
        for (StackTraceElement element : traceElements) {
            sb.append(NEWLINE).append("      ").append(element);
        }
        return sb.toString();
    }
}
