package com.adventnet.sas.audit;

import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.util.DBUtil;
import com.zoho.conf.Configuration;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

/**
 * The grid's audit trail (a row of the main database's AuditLog a message) and its mails (SMTP at
 * mail.smtp.host and mail.smtp.port of the server settings).
 */
public class AuditMonitorTask
{
	/** Sends an HTML mail to a comma-separated list of addresses. */
	public static void sendMail(String html, String subject, String to, String from) throws Exception
	{
		Properties props = new Properties();
		props.put("mail.smtp.host", Configuration.getString("mail.smtp.host"));
		props.put("mail.smtp.port", Configuration.getString("mail.smtp.port"));
		MimeMessage message = new MimeMessage(Session.getInstance(props));
		message.setFrom(new InternetAddress(from));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		message.setSubject(subject);
		message.setContent(html, "text/html; charset=UTF-8");
		Transport.send(message);
	}

	public void audit(String message) throws Exception
	{
		audit(message, null, null);
	}

	public void audit(String message, String ip, String category) throws Exception
	{
		DBUtil.executeUpdate("INSERT INTO " + DSParams.SCHEMA_NAME + ".AuditLog (AUDITTIME, MESSAGE, IPADDRESS, CATEGORY) VALUES (?, ?, ?, ?)",
				System.currentTimeMillis(), message, ip, category);
	}
}
