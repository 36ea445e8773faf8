/*
 * Stand-in for the persistence framework's exception (com.adventnet.persistence.DataAccessException).
 */
package com.adventnet.persistence;

public class DataAccessException extends Exception
{
	public DataAccessException(String message)
	{
		super(message);
	}
}
