/*
 * Stand-in for the scheduler's populator (com.zoho.scheduler.SGSchedulePopulator). It reads the
 * default application schedule file (the class path resource default-app-schedules.xml), keeps the
 * schedules in its table AppSchedule and one row per application job and account in AppJob, enabled
 * or not. Its tables (stubs/scheduler.sql) live in the database that the setting scheduler.schema
 * names.
 */
package com.zoho.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.zoho.conf.Configuration;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SGSchedulePopulator
{
	private static final String SCHEMA = Configuration.getString("scheduler.schema", "jbossdb") + ".";

	private static List<Element> schedules;
	private static List<Element> jobs;

	/** Parses the default schedule file, once. */
	public static synchronized void checkAndParseDefaultAppXMLForAccCreation() throws Exception
	{
		if(schedules != null)
		{
			return;
		}
		try(InputStream in = SGSchedulePopulator.class.getResourceAsStream("/default-app-schedules.xml"))
		{
			org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			schedules = elements(doc.getElementsByTagName("schedule"));
			jobs = elements(doc.getElementsByTagName("job"));
		}
	}

	private static List<Element> elements(NodeList nodes)
	{
		List<Element> list = new ArrayList<>();
		for(int i = 0; i < nodes.getLength(); i++)
		{
			list.add((Element) nodes.item(i));
		}
		return list;
	}

	/** Adds the file's schedules that are missing; with update, rewrites those present too. */
	public static void populateAppSchedules(boolean update) throws Exception
	{
		checkAndParseDefaultAppXMLForAccCreation();
		for(Element s : schedules)
		{
			execute((update ? "REPLACE" : "INSERT IGNORE") + " INTO " + SCHEMA + "AppSchedule (SCHEDULENAME, INTERVALSECONDS) VALUES (?, ?)",
					s.getAttribute("name"), Long.valueOf(s.getAttribute("interval")));
		}
	}

	/** One enabled row of each application job for the customer. */
	public static void populateAppJobs(Long customerId) throws Exception
	{
		checkAndParseDefaultAppXMLForAccCreation();
		for(Element j : jobs)
		{
			execute("INSERT INTO " + SCHEMA + "AppJob (JOBNAME, SCHEDULENAME, CUSTOMERID, ENABLED) VALUES (?, ?, ?, TRUE)",
					j.getAttribute("name"), j.getAttribute("schedule"), customerId);
		}
	}

	/** The customer's jobs disabled with 0, enabled with 1. */
	public static void updateAppJobs(long customerId, Integer status) throws Exception
	{
		execute("UPDATE " + SCHEMA + "AppJob SET ENABLED = ? WHERE CUSTOMERID = ?", status == 1, customerId);
	}

	/** The user's jobs, and the customer's jobs of no single user, disabled with 0, enabled with 1. */
	public static void updateAppJobs(long userId, long customerId, Integer status) throws Exception
	{
		execute("UPDATE " + SCHEMA + "AppJob SET ENABLED = ? WHERE CUSTOMERID = ? AND (USERID = ? OR USERID IS NULL)", status == 1, customerId, userId);
	}

	private static void execute(String sql, Object... values) throws Exception
	{
		try(Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql))
		{
			for(int i = 0; i < values.length; i++)
			{
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}
}
