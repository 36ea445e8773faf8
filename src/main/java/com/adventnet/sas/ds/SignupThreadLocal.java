package com.adventnet.sas.ds;

/**
 * Marks the thread that is signing up an account.
 */
public class SignupThreadLocal
{
	private static final ThreadLocal<Boolean> SIGNUP_THREAD = new ThreadLocal<>();

	public static void setSignupThread(boolean isSignupThread)
	{
		SIGNUP_THREAD.set(isSignupThread);
	}
}
