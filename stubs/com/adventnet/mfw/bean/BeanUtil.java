/*
 * Stand-in for the application server's bean lookup (com.adventnet.mfw.bean.BeanUtil): "Persistence"
 * joins the caller's transaction; "Persistence-NT" always works in a transaction of its own.
 */
package com.adventnet.mfw.bean;

import com.adventnet.persistence.Persistence;

public class BeanUtil
{
	public static Object lookup(String beanName)
	{
		switch(beanName)
		{
			case "Persistence":
				return new Persistence(false);
			case "Persistence-NT":
				return new Persistence(true);
			default:
				throw new IllegalArgumentException("No bean named " + beanName);
		}
	}
}
