package com.adventnet.sas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.mfw.Server;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.util.DBUtil;

/**
 * A fresh grid for each test: the schema and seed loaded anew into the running MariaDB (grid.sh
 * reset), and the server booted as the start boots it.
 */
public class GridTestSupport
{
	public static void resetGrid() throws Exception
	{
		Process p = new ProcessBuilder("bash", "grid.sh", "reset").inheritIO().start();
		assertEquals(0, p.waitFor(), "grid.sh reset failed");
		Server.boot();
		SASThreadLocal.setThreadLocal((Object) null);
	}

	public static long count(String sql, Object... params) throws Exception
	{
		return DBUtil.getResultSetAsLong(sql, params);
	}
}
