package com.adventnet.sas.ds;

/**
 * The main database of the grid and the DB master it lives on.
 */
public class DSParams
{
	public static final String SCHEMA_NAME = "jbossdb";
	public static final long DBMASTERID = 1L;
}
