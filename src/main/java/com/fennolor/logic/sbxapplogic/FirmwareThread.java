/*
 * A thread with public status flags; start() sets started before the thread actually begins
 * running.
 */
package com.fennolor.logic.sbxapplogic;

public class FirmwareThread extends Thread {
	public boolean started = false;
	public boolean cancelled = false;
	public boolean finished = false;
	public boolean hadFailure = false;

	@Override
	public void start() {
		started = true;
		super.start();
	}
}
