package com.zoho.sas.ssh;

import com.adventnet.sas.provisioning.Configuration;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.logging.Logger;

/**
 * Runs a command on a grid machine over SSH (port ssh.port of the server settings) and returns what it
 * printed. A non-zero exit is no error: callers that care print echo $? themselves.
 */
public class SASSshUtil
{
	private static final Logger LOGGER = Logger.getLogger(SASSshUtil.class.getName());

	public static String execute(String ip, String command) throws Exception
	{
		return execute(ip, "sas", command);
	}

	/** As the user, with the grid machines' password (the grid setting server-password). */
	public static String execute(String ip, String user, String command) throws Exception
	{
		return execute(ip, user, Configuration.decryptAndGet("server-password"), command);
	}

	public static String execute(String ip, String user, String password, String command) throws Exception
	{
		Session session = new JSch().getSession(user, ip, Integer.parseInt(com.zoho.conf.Configuration.getString("ssh.port", "22")));
		session.setPassword(password);
		session.setConfig("StrictHostKeyChecking", "no");
		session.connect(30000);
		try
		{
			ChannelExec channel = (ChannelExec) session.openChannel("exec");
			channel.setCommand(command);
			channel.setInputStream(null);
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			channel.setErrStream(err);
			InputStream in = channel.getInputStream();
			channel.connect();
			String output = new String(in.readAllBytes(), "UTF-8");
			while(!channel.isClosed())
			{
				Thread.sleep(10);
			}
			LOGGER.fine(user + "@" + ip + " exited " + channel.getExitStatus() + (err.size() > 0 ? ": " + err : ""));
			channel.disconnect();
			return output;
		}
		finally
		{
			session.disconnect();
		}
	}
}
