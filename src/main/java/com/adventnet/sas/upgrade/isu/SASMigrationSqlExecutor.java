package com.adventnet.sas.upgrade.isu;

/**
 * Runs the migration file isu/dd-changes.sql; it keeps the file as parsed, for MySQL and for
 * Postgres, until a new upgrade clears the buffers.
 */
public class SASMigrationSqlExecutor
{
	public static StringBuilder parsedSqlFileBuffer;
	public static StringBuilder parsedPostgresFileBuffer;
}
