/*
 * Stand-in for the framework's file utilities (com.zoho.framework.utils.FileUtils): the digest of a
 * file's bytes.
 */
package com.zoho.framework.utils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;

public class FileUtils
{
	public static String getDigest(String path) throws Exception
	{
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Paths.get(path))));
	}
}
