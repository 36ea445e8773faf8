/*
 * Installs Redis servers on cluster nodes over SSH and re-points them when a node fails. Each
 * install first writes a dynamic config file built from app-level and cluster-level JSON
 * (patchDynamicConf), then runs the start script through a runcmd command that carries
 * download-server credentials, the peer IP to replicate from, max memory and, for installs, a
 * version. Failure handling begins in handlePreFailure, which fills FailureDetail fields
 * (liveness, replacement IP, nearest and last slave in the chain) and then calls handleFailure,
 * which reads those fields to choose what to restart and where it replicates from.
 * restartFailedServerAsSlave either reinstalls a stopped server or issues SLAVEOF on a running
 * one.
 */
package com.adventnet.sas.provisioning.db;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.provisioning.NodeStore;
import com.adventnet.sas.provisioning.Type;
import com.adventnet.sas.provisioning.cluster.AbstractClusterDeployer;
import com.adventnet.sas.provisioning.cluster.Cluster;
import com.adventnet.sas.provisioning.cluster.ClusterDetail;
import com.adventnet.sas.provisioning.cluster.Deployer;
import com.adventnet.sas.provisioning.cluster.DeployerInterface;
import com.adventnet.sas.provisioning.cluster.FailureDetail;
import com.adventnet.sas.provisioning.cluster.RedisClusterMonitor;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.sas.util.GridUtil;

import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import redis.clients.jedis.Jedis;

public class RedisDeployer extends AbstractClusterDeployer {

    private static final Logger LOGGER = Logger.getLogger(RedisDeployer.class.getName());
    /**
     * Script path passed as an argument to runcmd; shared by constructCmd, handleFailure and
     * restartFailedServerAsSlave, so a change here moves all of them.
     */
    private static String startRedisPath = "/home/sas/backup/provisioning/redis/startRedis.sh";

    /**
     * peerIp is the address the new server replicates from; a standalone master is given its own
     * IP. A null version is turned into an empty string so the command does not end in the word
     * null.
     */
    private void installRedisServer(String ip, String peerIp, String maxMem, String redisVersion) throws Exception {
        redisVersion = redisVersion == null ? "" : redisVersion;
        String userpasswd = Configuration.decryptAndGet("server-password");
        String username = Configuration.decryptAndGet("server-username");
        String downloadServer = Configuration.getDownloadServerIP();

        String cmd = constructCmd(username, userpasswd, downloadServer, peerIp, maxMem, redisVersion);
        String redisAccount = Configuration.get("redis-instance");

        SASSshUtil.execute(ip, redisAccount, cmd);
    }

    /**
     * Arguments are joined by single spaces, so their position is the contract: user, password,
     * download server, script, peer IP, max memory, version. A value containing a space would
     * shift every later argument.
     */
    private String constructCmd(String username, String userpasswd, String downloadServer, String ip, String maxMemory, String redisVersion) throws Exception {
        return "runcmd " + username + " " + userpasswd + " " + downloadServer + " " + startRedisPath + " " + ip + " " + maxMemory + " " + redisVersion;
    }

    /**
     * Config is patched before the install, and patchDynamicConf rethrows on failure, so a failed
     * patch means no server is started.
     */
    @Override
    public void installMaster(ClusterDetail detail) throws Exception {
        Properties miscProperty = detail.getMiscDetails();
        LOGGER.log(Level.INFO, "installMaster called with ClusterDetail : {0} misc properties : {1}", new Object[]{detail, miscProperty});
        patchDynamicConf(detail.masterIP, miscProperty.getProperty("cluster_level_config"), detail.publicIP);
        // On a slave grid with redisReplication set to 1, this master replicates from the main
        // grid's Redis slave instead of itself. It then turns off slave-read-only so it still
        // accepts writes. A non-numeric value makes parseInt throw.
        if (SiteReplicationUtil.isSlaveGrid()) {
            String replication = miscProperty.getProperty("redisReplication");
            if (replication != null && Integer.parseInt(replication) == 1) {
                installRedisServer(detail.masterIP, miscProperty.getProperty("main_grid_redis_slave_ip"), miscProperty.getProperty("RedisMaxMemory"), miscProperty.getProperty("redisVersion"));
                String cmd = "./redis/redis-cli config set slave-read-only no";
                SASSshUtil.execute(detail.masterIP, Configuration.get("redis-instance"), cmd);
                // Returning here skips the standalone install below.
                return;
            }
        }
        installRedisServer(detail.masterIP, detail.masterIP, miscProperty.getProperty("RedisMaxMemory"), miscProperty.getProperty("redisVersion"));
    }

    /**
     * A slave is installed replicating from the cluster's masterIP.
     */
    @Override
    public void installSlave(ClusterDetail detail) throws Exception {
        LOGGER.info("installSlave called with " + detail);
        Properties miscProperty = detail.getMiscDetails();
        patchDynamicConf(detail.slaveIP, miscProperty.getProperty("cluster_level_config"), detail.publicIP);
        installRedisServer(detail.slaveIP, detail.masterIP, miscProperty.getProperty("RedisMaxMemory"), miscProperty.getProperty("redisVersion"));
    }

    /**
     * Only the first entry of secondarySlaves is installed; it replicates from peerIP with an
     * empty version. A null cluster config makes patchDynamicConf look it up by publicIP.
     */
    @Override
    public void installSecondarySlave(FailureDetail detail) throws Exception {
        LOGGER.info("installSlave called with " + detail);
        String secSlaveIp = detail.secondarySlaves.get(0);
        patchDynamicConf(secSlaveIp,null, detail.publicIP);
        installRedisServer(secSlaveIp, detail.peerIP, Long.toString(detail.redisMaxMemory), "");
    }

    /**
     * Reuses the failed node as its own replacement when it is alive and the deployer's
     * isResurectable check does not throw. Any exception in that check is logged and swallowed,
     * leaving isResurectable unchanged. Otherwise a free Redis node is taken from NodeStore if one
     * exists. The tables are updated in both cases, even when no replacement was found.
     */
    private static void fillRedisReplacementDetails(FailureDetail detail) throws Exception {
		try {
			if (!detail.isFailedNodeAlive) {
				LOGGER.info(detail.failedIP + "is not alive.");
				// Throwing here only routes control to the catch below, so a dead node falls
				// through to the free-node search.
				throw new Exception(detail.failedIP + "is not alive.");
			}
			DeployerInterface deployer = Deployer.getProxy(detail.type);
			deployer.isResurectable(detail);
			// Set only after the check passes, so a throwing check leaves the node treated as not
			// resurrectable.
			detail.isResurectable = true;
			detail.replacementIP = detail.failedIP;
		} catch (Exception excp) {
			LOGGER.log(Level.INFO, "isResurectable check failed" + detail, excp);
		}

		if (!detail.isResurectable) {
			String freeRedisNode = NodeStore.getRedisFreeNode(detail.publicIP);
			if (freeRedisNode != null) {
				detail.replacementIP = freeRedisNode;
			}
		}

		Cluster.updateTablesAfterRedisFailure(detail);
    }

    /**
     * Has two paths: a plain master/slave pair when secondarySlaves is empty, and a replication
     * chain otherwise.
     */
    @Override
    public void handlePreFailure(FailureDetail detail) throws Exception {
        String redisAccount = Configuration.get("redis-instance");
        detail.isFailedNodeAlive = NodeStore.isAlive(detail.failedIP);
        String typeStr = Type.getTypeForFOS(detail.type);
		// Pair path: find a replacement and flag the cluster as handling a failure. Then install
		// Redis on the replacement through handleFailure, and finally run the install command from
		// Cluster.getInstallFOSCmd there.
		if(detail.secondarySlaves.isEmpty()){
			detail.isSlave = detail.nodeType.equals(Type.SLAVE);
			try {
				fillRedisReplacementDetails(detail);
				if (detail.replacementIP!=null) {
					RedisClusterMonitor.handlingFailure.put(detail.clusterID,true);
					handleFailure(detail);
					String fosCmd =  Cluster.getInstallFOSCmd(detail.publicIP, detail.peerIP, typeStr);
					SASSshUtil.execute(detail.replacementIP, redisAccount, fosCmd);
				} else{
					LOGGER.log(Level.INFO, "Marking handling failure as false due to unavailability of replacement node : {0}", detail.failedIP);
					// With no replacement node the flag is cleared and the method returns without
					// throwing.
					RedisClusterMonitor.handlingFailure.put(detail.clusterID,false);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "handlePreFailure unsuccessful for "+detail, e);
				throw e;
			}
			return;
		}
		// Nearest and last slave are computed from the chain before Cluster.updateRedisFailures
		// runs.
		detail.nearestSlaveIP = Cluster.getNearestSlaveIP(detail.failedIP, detail.masterIP, detail.slaveIP, detail.secondarySlaves);
		detail.lastSlaveIP = Cluster.getLastChainIP(detail.secondarySlaves);
		try {
			String fosCmd = "";
			Cluster.updateRedisFailures(detail);
            // Master or slave failures build the install command with peerIP; a secondary slave
            // uses masterIP.
            if (detail.nodeType.equals(Type.MASTER) || detail.nodeType.equals(Type.SLAVE)) {
				fosCmd = Cluster.getInstallFOSCmd(detail.publicIP, detail.peerIP, typeStr);
			} else {
				fosCmd = Cluster.getInstallFOSCmd(detail.publicIP, detail.masterIP, typeStr);
			}
            // A failed master or a failed chain tail is handled in one resurrectable pass. If the
            // failed node is alive it gets the install command and is rejoined, pointing at
            // lastSlaveIP if it was the master or at peerIP otherwise.
            if (detail.nodeType.equals(Type.MASTER) || detail.failedIP.equals(detail.lastSlaveIP)) {
				detail.isResurectable = true;
				handleFailure(detail);
				String peerIp = detail.peerIP;
				if (detail.nodeType.equals(Type.MASTER)) {
					peerIp = detail.lastSlaveIP;
				}
				if (detail.isFailedNodeAlive) {
					SASSshUtil.execute(detail.failedIP, redisAccount, fosCmd);
					// Files are deleted before echo appends, so each ends up holding exactly one
					// address.
					String cmd = "rm -f ./fos/vip.txt ~/redis/peerip.txt;echo " + detail.publicIP +" >> ./fos/vip.txt; echo " + peerIp + " >> ~/redis/peerip.txt";
					SASSshUtil.execute(detail.failedIP, redisAccount, cmd);
				}
				if (detail.nodeType.equals(Type.MASTER)) {
					// When the master failed, the nearest slave loses its vip.txt.
					SASSshUtil.execute(detail.nearestSlaveIP, redisAccount, "rm -f ./fos/vip.txt");
				}
			}else{
				// A middle node needs two passes. The first, not resurrectable, re-points
				// nearestSlaveIP at peerIP to close the gap. The second, resurrectable, restarts
				// the failed node, if alive, behind lastSlaveIP. A failure in the second pass
				// triggers Cluster.revertData and is not rethrown.
				detail.isResurectable = false;
				handleFailure(detail);
				try {
					detail.isResurectable = true;
					handleFailure(detail);
					if (detail.isFailedNodeAlive) {
						SASSshUtil.execute(detail.failedIP, redisAccount, fosCmd);
						String cmd = "rm -f ./fos/vip.txt ~/redis/peerip.txt;echo " + detail.publicIP + " >> ./fos/vip.txt; echo " + detail.lastSlaveIP + " >> ~/redis/peerip.txt";
						SASSshUtil.execute(detail.failedIP, redisAccount, cmd);
					}
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Secondary updation failed, hence reverting the partial data ", e);
					Cluster.revertData(detail);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "handleFailure unsuccessful for "+detail, e);
			throw e;
		}
    }

    /**
     * Acts on the fields prepared by handlePreFailure; in the chain case the branch depends on
     * failedIP, lastSlaveIP, isResurectable and isFailedNodeAlive.
     */
    @Override
    public void handleFailure(FailureDetail detail) throws Exception {
        LOGGER.info("handleFailure called with " + detail);
        String redisAccount = Configuration.get("redis-instance");
        String userpasswd = Configuration.decryptAndGet("server-password");
        String username = Configuration.decryptAndGet("server-username");
		if(detail.secondarySlaves.size()==0){
			String downloadServer = Configuration.getDownloadServerIP();
                boolean slave = detail.nodeType.equals(Type.SLAVE);
				// A replacement for a failed master replicates from slaveIP. A replacement for a
				// failed slave replicates from masterIP.
				String cmd = "runcmd " + username + " " + userpasswd + " " + downloadServer + " " + startRedisPath + " " + detail.slaveIP + " " + detail.redisMaxMemory;
				if (slave) {
					cmd = "runcmd " + username + " " + userpasswd + " " + downloadServer + " " + startRedisPath + " " + detail.masterIP + " " + detail.redisMaxMemory;
				}
                patchDynamicConf(detail.replacementIP,null, detail.publicIP);
				SASSshUtil.execute(detail.replacementIP, redisAccount, cmd);
		}else{
			// If the failed node is the chain's tail and still alive, it is restarted as a slave
			// of peerIP.
			if(detail.failedIP.equals(detail.lastSlaveIP)){
				if(detail.isFailedNodeAlive){
					restartFailedServerAsSlave(detail.failedIP,detail.peerIP,false, detail.publicIP, detail.redisMaxMemory);
				}
			}
			else if(!detail.isResurectable){
                restartFailedServerAsSlave(detail.nearestSlaveIP, detail.peerIP, detail.nodeType.equals(Type.MASTER), detail.publicIP, detail.redisMaxMemory);
				// The trailing semicolon keeps the appended rm a separate shell command. vip.txt
				// is kept only when the failed node was a secondary slave.
				String cmd = "rm -f ~/redis/peerip.txt; echo " + detail.peerIP + " >> ~/redis/peerip.txt;";
                if (!detail.nodeType.equals(Type.SECONDARY_SLAVE)) {
                    cmd += "rm -f ./fos/vip.txt";
                }
				SASSshUtil.execute(detail.nearestSlaveIP, cmd);
			}
			else if (detail.isFailedNodeAlive) {
                // Resurrectable and alive: the failed node rejoins at the chain's end, replicating
                // from lastSlaveIP.
                restartFailedServerAsSlave(detail.failedIP, detail.lastSlaveIP, detail.nodeType.equals(Type.MASTER), detail.publicIP, detail.redisMaxMemory);
			}
		}
    }

    @Override
    public void isResurectable(FailureDetail detail) throws Exception {
        // This implementation only logs and never throws, so the resurrectable check in
        // fillRedisReplacementDetails succeeds whenever this deployer is returned.
        LOGGER.info("canResurect called with " + detail);
    }

    /**
     * Merges the app-level REDIS config with the cluster-level config and writes it to
     * ~/dynamic_redis.conf as one "key value" line per entry. If the merged object is empty,
     * nothing is written and any existing file is left as is. Errors are logged, audited and
     * rethrown.
     */
    public void patchDynamicConf(String ip, String clusterLvlConf, String clusterIp) throws Exception {
        try {
            JSONObject appLvlConfObj = null;
            JSONObject clusterLvlConfObj = null;
            String conf = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.provisioning.db.RedisDeployer.getAppLevelComponentConfiguration", "REDIS"), 1);
            // A null query result becomes an empty object, so only the cluster config contributes.
            appLvlConfObj = Objects.isNull(conf) ? new JSONObject() : new JSONObject(conf);

            // A missing, empty or literal "null" cluster config is looked up by the cluster IP.
            if (Objects.isNull(clusterLvlConf) || clusterLvlConf.isEmpty() || clusterLvlConf.equalsIgnoreCase("null")) {
                clusterLvlConf = DBUtil.getResult(QueryProvider.get("com.zoho.sas.servlet.SiteReplicationServlet.getClusterLvlComponentConfig", clusterIp), 1);
            }
            appLvlConfObj = GridUtil.mergeJsonObject(appLvlConfObj, clusterLvlConf);
            if (appLvlConfObj.length() != 0) {
                StringBuilder configContent = new StringBuilder();
                for (String key : JSONObject.getNames(appLvlConfObj)) {
                    // Example: {"maxmemory":"2gb"} becomes the line "maxmemory 2gb". Line order
                    // follows JSONObject.getNames.
                    configContent.append(key).append(" ").append(appLvlConfObj.get(key)).append("\n");
                }
                // Each single quote becomes '\'' so a value can close, escape and reopen the
                // quoted shell string; for example it's becomes it'\''s.
                String cmd = "echo -e '" + configContent.toString().replace("'", "'\\''") + "' > ~/dynamic_redis.conf";
                // Written as the sas account, not the redis-instance account used by the other
                // commands.
                SASSshUtil.execute(ip, "sas", cmd);
                LOGGER.log(Level.INFO, "Updated redis dynamic configuration({1}) for the node:{0}", new Object[]{ip, appLvlConfObj.toString()});
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception thrown while updating redis dynamic conf at node:" + ip + " Exception:", e);
            APIFactory.getAuditLocal().audit("Problem occurred while patching redis dynamic conf, exception:" + e.getMessage(), ip, "Redis Dynamic Conf Patch Failure");
            throw e;
        }
    }

    /**
     * If no redis-server process is running, the server is reinstalled with chainIp as its peer.
     * Otherwise the live server is told via Jedis to replicate from chainIp.
     */
    private void restartFailedServerAsSlave(String failedIp, String chainIp, boolean isMasterFailed, String publicIP, long maxMemory) throws Exception {
        // echo $? appends grep's exit status. A running server prints its ps lines followed by 0,
        // so only an output of exactly 1 after trimming counts as stopped.
        String checkRedisRunningCmd = "ps x | grep -v grep | grep redis-server; echo $?";
        String redisAccount = Configuration.get("redis-instance");
        // The same port is assumed for both the failed node and the chain node.
        int portNumber = 6379;
        String output = SASSshUtil.execute(failedIp, redisAccount, checkRedisRunningCmd);
        // grep exit status 1 means no redis-server process is running
        if (output.trim().equals("1")) {
            String userpasswd = Configuration.decryptAndGet("server-password");
            String username = Configuration.decryptAndGet("server-username");
            LOGGER.info("Reinstate - Chain ip "+chainIp);
            String downloadServer = Configuration.getDownloadServerIP();
            String cmd = "runcmd " + username + " " + userpasswd + " " + downloadServer + " " + startRedisPath + " " + chainIp + " " + maxMemory;
            LOGGER.info("Command for restartFailedServerAsSlave " + Configuration.fadeCredentials(cmd));
            patchDynamicConf(failedIp, null, publicIP);
            SASSshUtil.execute(failedIp, redisAccount, cmd);
        }else{
            
            try(final Jedis jedis = new Jedis(failedIp, portNumber, 5 * 1000);) {
                String  slaveofCmdOutput = jedis.slaveof(chainIp, portNumber);
                // Any reply not starting with OK is an error; try-with-resources still closes the
                // connection.
                if(Objects.isNull(slaveofCmdOutput) || !slaveofCmdOutput.trim().toUpperCase().startsWith("OK")) {
                    throw new Exception("Problem while executing slaveof command in ip: " + failedIp + " output: " + slaveofCmdOutput);
                }
                // CONFIG REWRITE saves the new replication setting to the server's config file so
                // it survives a restart.
                jedis.configRewrite();
                
            }
        }

    }
}
