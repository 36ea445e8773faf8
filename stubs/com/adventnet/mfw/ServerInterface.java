/*
 * Stand-in for the application server's interface (com.adventnet.mfw.ServerInterface).
 */
package com.adventnet.mfw;

public interface ServerInterface
{
	String getVersion();
}
