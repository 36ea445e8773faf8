/*
 * Stand-in for the scheduler's job type (com.zoho.scheduler.RunnableJob): the scheduler creates the
 * class with its no-argument constructor and calls run with the job's id.
 */
package com.zoho.scheduler;

public interface RunnableJob
{
	void run(long jobID) throws Exception;
}
