/*
 * Runs as a scheduled job on a non-master grid to copy Redis cluster category and shard
 * assignments from the master grid's jbossdb into the local grid config database. run opens both
 * connections through initConnection and reads the master rows. It turns each transposed address
 * into a category id and a shard. It then matches local clusters by address and hands the batch to
 * persistRedisCategory, which writes it in its own transaction. Afterwards a unique constraint is
 * added on RedisCluster, and both connections are closed in finally whatever the outcome.
 */
package com.adventnet.sas.provisioning.cluster;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASDataSource;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.provisioning.ProvisioningBean;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.MigrationUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.scheduler.RunnableJob;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.json.JSONObject;

public class RedisCategoryUpdateJob implements RunnableJob {

	private static final Logger LOGGER = Logger.getLogger(RedisCategoryUpdateJob.class.getName());

	private static final String FETCH_REDIS_CATEGORY_INFO = "com.zoho.sas.util.GridUtil.getRedisCategoryInfo";
	private static final String FETCH_REDIS_CLUSTER_INFO = "com.zoho.sas.util.GridUtil.getRedisClusterInfo";
	private static final String UPDATE_REDIS_CATEGORY_INFO = "com.zoho.sas.util.GridUtil.updateRedisShardInfo";

	private static final String GET_GRID_CONFDB_PROPVAL = "com.zoho.cache.cg.RedisConnectionPoolHandler.GetGridConfDBPropValue";

	private static final String JBOSSDB = "jbossdb";
	private static final String GRIDCONFIGDB = "gridconfigdb";

	@Override
	public void run(long id) throws Exception {

		Connection jbossdb = null;
		Connection gridconfigdb = null;

		try {
			LOGGER.log(Level.INFO, "Redis Cluster Category Shard Update On DR Started");

			// A master grid is the source of these values, so the job returns before any
			// connection is opened.
			if (SiteReplicationUtil.isMasterGrid()) {
				LOGGER.info("It's a master grid. Do nothing from RedisCluster Category & Shard Update.");
				return;
			}

			Map<String, Connection> dbConn = initConnection();
			jbossdb = dbConn.get("jdbconn");
			gridconfigdb = dbConn.get("gcdbconn");

			Map<String, Long> addressVSCategoryId = new HashMap<String, Long>();
			Map<String, Integer> addressVSShard = new HashMap<String, Integer>();

			Map<String, Long> categoryVsCategoryId = new HashMap<String, Long>();

			List<JSONObject> changedObjects = new ArrayList<JSONObject>();

			String selectRedisCluster = "SELECT RC.REDISCLUSTERID, G_ADD.ADDRESS, RC.CATEGORY, RC.SHARD FROM jbossdb.RedisCluster RC INNER JOIN jbossdb.GridAccount AS G_ACC ON G_ACC.ACCOUNTID = RC.CLUSTERID INNER JOIN jbossdb.GridAddress AS G_ADD ON G_ADD.ADDRESSID = G_ACC.ADDRESSID";

			// Only the value "v2" switches to the provided query. getResult returns null when no
			// row exists, so a missing property keeps the inline join. Either query must yield id,
			// address, category and shard in that column order.
			if ("v2".equalsIgnoreCase(getResult(QueryProvider.get(GET_GRID_CONFDB_PROPVAL, JBOSSDB, "redis_category_feature_enabled"), 1, jbossdb))) {
				selectRedisCluster = QueryProvider.get(FETCH_REDIS_CATEGORY_INFO, JBOSSDB);
			}

			List<List<Object>> redisClusterInfo = getResults(selectRedisCluster, 4, jbossdb);

			for (List<Object> obj : redisClusterInfo) {

				String transposedIp = SiteReplicationUtil.transposeIP(String.valueOf(obj.get(1)));
				String category = String.valueOf(obj.get(2));

				// Caches ids so that each distinct category reaches
				// addOrUpdateRedisClusterCategory once. For example, three clusters sharing
				// category "X" cause one call and two cache hits.
				Long categoryId = categoryVsCategoryId.get(category);

				if(Objects.isNull(categoryId)) {
					categoryId = ProvisioningBean.addOrUpdateRedisClusterCategory(category, 1);
					categoryVsCategoryId.put(category, categoryId);
				}

				// When two master rows transpose to the same address, the later row overwrites the
				// earlier one in both maps.
				addressVSCategoryId.put(transposedIp, categoryId);
				// The shard goes through String.valueOf and Integer.valueOf, so a non-numeric
				// value throws NumberFormatException and the whole job fails.
				addressVSShard.put(transposedIp, Integer.valueOf(String.valueOf(obj.get(3))));
			}

			// Local rows give id and address. The address is looked up as-is against the
			// transposed master addresses, so it matches only if transposeIP produced the local
			// form.
			redisClusterInfo = getResults(QueryProvider.get(FETCH_REDIS_CLUSTER_INFO, GRIDCONFIGDB), 2, gridconfigdb);

			for (List<Object> obj : redisClusterInfo) {

				String address = String.valueOf(obj.get(1));

				JSONObject object = new JSONObject();

				object.put("redisClusterId", String.valueOf(obj.get(0)));
				// org.json drops a key put with a null value. A local address with no master row
				// therefore lacks categoryId and shard, which makes the later getLong throw and
				// the batch roll back.
				object.put("categoryId", addressVSCategoryId.get(address));
				object.put("shard", addressVSShard.get(address));

				changedObjects.add(object);

			}

			// An empty list skips the transaction entirely, but the constraint step below still
			// runs.
			if (!changedObjects.isEmpty()) {
				persistRedisCategory(changedObjects);
			}
			
			MigrationUtil.addUniqueConstraintOnRedisCluster();

			LOGGER.log(Level.INFO, "Redis Cluster Category Shard Update On DR Completed");

		} catch (Exception excp) {
			LOGGER.log(Level.SEVERE, "Error in Redis Category Update Job. ", excp.getMessage());
			// Wraps the failure so the scheduler sees an exception whose cause is the original.
			throw new Exception(excp);
		} finally {
			DBUtil.safeClose(null, null, jbossdb);
			DBUtil.safeClose(null, null, gridconfigdb);
		}

	}

	/**
	 * Opens the local connection first. If the remote jbossdb connection fails, the local one is
	 * closed before rethrowing, so nothing is left open. Callers read the connections back by the
	 * keys "gcdbconn" and "jdbconn".
	 */
	private static Map<String, Connection> initConnection() throws Exception {

		Map<String, Connection> dbVsConn = new HashMap<>();

		dbVsConn.put("gcdbconn", RelationalAPI.getInstance().getConnection());
		try {
			dbVsConn.put("jdbconn", getConnection(SASDataSource.getUserDBType(), SiteReplicationUtil.getTransposedMGMainCIP(), JBOSSDB, Configuration.decryptAndGet("mysql-root-password")));
		} catch (Exception e) {
			DBUtil.safeClose(null, null, dbVsConn.get("gcdbconn"));
			throw e;
		}

		return dbVsConn;
	}

	/**
	 * MySQL connects to dbname as a database on port 3306. PostgreSQL connects to database sasdb
	 * on 5432 and uses dbname as the schema. Any other vendor throws.
	 */
	private static Connection getConnection(String dbvendor, String dbIP, String dbname, String dbrootpass)
			throws Exception {
		Connection conn = null;

		if ("mysql".equalsIgnoreCase(dbvendor)) {
			conn = DriverManager.getConnection("jdbc:mysql://" + dbIP + ":3306/" + dbname + "?useUnicode=true&characterEncoding=UTF-8", "root", dbrootpass);
		} else if ("postgres".equalsIgnoreCase(dbvendor)) {
			conn = DriverManager.getConnection("jdbc:postgresql://" + dbIP + ":5432/sasdb?currentSchema=" + dbname + "&charSet=UTF-8", "root", dbrootpass);
		} else {
			throw new Exception("Unknown DB Vendor " + dbvendor);
		}

		return conn;
	}

	/**
	 * Copies the first totalResults columns of every row, in column order, into one list per row.
	 * Asking for more columns than the query returns raises an SQLException. The statement and
	 * result set are closed here, while the connection stays with the caller.
	 */
	private static List<List<Object>> getResults(String sql, int totalResults, Connection con) throws Exception {
		List<List<Object>> list = new ArrayList<List<Object>>();
		Statement stmt = null;
		ResultSet result = null;
		try {
			stmt = con.createStatement();
			result = stmt.executeQuery(sql);
			while (result.next()) {
				List<Object> oneList = new ArrayList<Object>();
				for (int i = 1; i <= totalResults; i++) {
					oneList.add(result.getObject(i));
				}
				list.add(oneList);
			}
		} finally {
			DBUtil.safeClose(result, stmt, null);
		}
		return list;
	}

	/**
	 * Reads only the first row, returning the requested column as a string, or null when the query
	 * returns no rows.
	 */
	private static String getResult(String sql, int resultNo, Connection connection) throws Exception {
		Statement stmt = null;
		ResultSet result = null;
		try {
			stmt = connection.createStatement();
			result = stmt.executeQuery(sql);
			if (result.next()) {
				return result.getString(resultNo);
			}
		} finally {
			DBUtil.safeClose(result, stmt, null);
		}
		return null;
	}

	/**
	 * Suspends any caller transaction so that this batch commits or rolls back on its own, then
	 * resumes it in finally. It returns true whenever no exception is thrown.
	 */
	private static boolean persistRedisCategory(List<JSONObject> changesObjects) throws Exception {

		TransactionManager tm = DataAccess.getTransactionManager();
		Transaction t = null;

		try {
			// suspend returns null when no transaction is active, and the null check in finally
			// then skips resume.
			t = tm.suspend();
			tm.begin();

			try (Connection conn = RelationalAPI.getInstance().getConnection()) {
				try (PreparedStatement preparedStmt = conn.prepareStatement(QueryProvider.get(UPDATE_REDIS_CATEGORY_INFO))) {
					for (JSONObject object : changesObjects) {
						// Parameter order must match the placeholders of the update query:
						// category id, then shard, then cluster id.
						preparedStmt.setLong(1, object.getLong("categoryId"));
						preparedStmt.setInt(2, object.getInt("shard"));
						preparedStmt.setLong(3, Long.valueOf(object.getString("redisClusterId")));
						preparedStmt.addBatch();
					}
					preparedStmt.executeBatch();
				}
			}
			tm.commit();

			LOGGER.log(Level.INFO, "Redis Category Information Updated from OneTimeJob");

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception Occured while persisting Redis Category info : ", e);
			tm.rollback();
			throw e;
		} finally {
			if (t != null) {
				tm.resume(t);
			}
		}

		return true;
	}
}
