/*
 * Marks a Runnable as a command accepted by the task services' add.
 */
package com.zaltavia.statistics.service;

public interface GnCommand extends Runnable {
	@Override
	public void run();
}
