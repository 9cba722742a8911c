package com.obrozo.connection;

/**
 * 
 * Thread with a volatile state flag and an interruptible worker thread
 *
 */
class ControlledThread extends Thread {
	private volatile boolean cancelled = false;

	private Thread worker = null;

	public final void resetCancelled(boolean value) {
		this.cancelled = false;
	}

	public final boolean isCancelled() {
		return this.cancelled;
	}

	/**
	 * Records the calling thread, so call it from the thread cancel() should interrupt.
	 */
	public final void bindWorker() {
		this.worker = currentThread();
	}

	public final void cancel() {
		this.cancelled = true;
		// Interrupts only after bindWorker has recorded a thread.
		if (this.worker != null)
			this.worker.interrupt(); // set interrupt for blocking methods
	}
}
