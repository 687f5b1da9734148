package com.ibm.team.jfs.indexing.service.internal.task;

/**
 * Single-worker queue. Tasks run in request order on one daemon thread, and subclasses supply
 * perform() and initializeThread().
 */
public abstract class TaskManager implements Runnable {

	// contains requests waiting to be satisfied
	private Task[] pendingTasks;
	/**
	 * Live tasks occupy pendingTasks[startTask..endTask]. The empty state is always startTask 0
	 * and endTask -1.
	 */
	private int startTask;
	private int endTask;
	/**
	 * True only while perform() runs. deleteAllPending() polls it without holding the lock.
	 */
	private volatile boolean executing;
	private String processName;

	private volatile Thread processingThread;
	protected long lastProcessedTimestamp;

	/**
	 * Once started, 'enableCount' is incremented on each call to
	 * #enable() and decremented on each call to #disable(). Pending tasks are
	 * handed out only while this number is greater than 0.
	 */
	private int enableCount = 1;

	/*
	 * Threshold to check if the worker thread is seen as warm
	 */
	protected int warmupThreshold = 100;

	/*
	 * Total number of tasks being perform
	 */
	protected long totalProcessed;

	/*
	 * Total time elapsed from the last modification of the resource to the
	 * start and to the end of processing its task
	 * 
	 * @see java.lang.System#currentTimeMillis()
	 */
	protected long totalElapsedFromResourceLastModifiedToStartProcessing;
	protected long totalElapsedFromResourceLastModifiedToEndProcessing;

	/*
	 * Total time spent performing tasks
	 * 
	 * @see java.lang.System#currentTimeMillis()
	 */
	protected long totalExecuteTime;

	/*
	 * Accumulated number of pending tasks. Updated every time a task is
	 * requested, in request(Task).
	 */
	protected long totalPendingTaskCount = 0;

	public TaskManager(String processName, long initialTimestamp) {

		this.pendingTasks = new Task[100];
		this.startTask = 0;
		this.endTask = -1;
		this.executing = false;
		this.processName = processName;
		this.lastProcessedTimestamp = initialTimestamp;
	}

	/**
	 * Removes the current task from the queue and advances to the next one
	 */
	private synchronized void advanceToNext() {
		// The head task stays queued while it is performed and is removed only here, so current()
		// keeps returning it until it has finished.
		if (startTask <= endTask) {

			// clear the current item and advance the start task
			pendingTasks[startTask++] = null;

			// if we've reached the end of the list, reset start and end
			if (startTask > endTask) {
				// Resetting to index 0 when the queue empties lets later requests append without
				// shifting.
				startTask = 0;
				endTask = -1;
			}
		}
	}

	/**
	 * Notification that the worker thread is entering on an idle state waiting
	 * for new tasks.
	 * <p>
	 * This method is invoked on the thread worker thread.
	 * </p>
	 */
	protected void becomeIdle(long startIdleTime) {
		// subclasses may override
	}

	private synchronized Task current() {
		// While disabled, the queue looks empty to the worker, so it waits instead of taking the
		// next task.
		if ((enableCount > 0) && (startTask <= endTask)) {
			return pendingTasks[startTask];
		}
		return null;
	}

	/**
	 * Removes and discards all pending tasks
	 */
	public void deleteAllPending() {

		try {

			Task task;

			/*
			 * We don't want to discard any currently running request, but we
			 * also don't want to "advanceToNext" in case a request was added
			 * after disabling. So we keep track of the first request (if any)
			 * and mark it as cancelled if it is running. We also suspend
			 * executing while cancelling pending requests
			 */

			synchronized (this) {

				// Reading the head and disabling under one lock means the worker cannot take a
				// different task in between.
				task = current();

				disable();

			}

			// now cancel the currently executing request (if any)
			if (task != null) {

				// Cancelling is cooperative. The loop below polls every 50 ms until perform()
				// returns or the worker is gone.
				task.cancel();

				// wait for the thread to acknowledge that it stopped processing
				// this request
				while (((processingThread != null) && executing)) {
					try {
						Thread.sleep(50L);
					} catch (InterruptedException ignore) {
					}
				}
			}

			synchronized (this) {

				// Cancels everything still queued, including tasks added while disabled.
				for (int index = startTask; index <= endTask; index++) {
					task = pendingTasks[index];
					if (task != null) {
						pendingTasks[index] = null;
						task.cancel();
					}
				}

				startTask = 0;
				endTask = -1;
			}

		} finally {
			// Pairs with the disable() above, so enableCount is unchanged on return even if this
			// throws. It also wakes the worker.
			enable();
		}
	}

	/**
	 * Disables executing pending tasks
	 */
	private synchronized void disable() {
		enableCount--;
	}

	/**
	 * Enables executing pending tasks
	 */
	private synchronized void enable() {
		enableCount++;
		notifyAll();
	}

	/**
	 * Notification that processing of a task has finished.
	 * <p>
	 * This method is invoked on the thread worker thread just after
	 * {@link #perform(Task)} finishes.
	 * </p>
	 */
	protected void finished(Task task, long startTime) {
		// subclasses may override
	}

	/**
	 * Notification that the thread worker is being initialized.
	 * <p>
	 * This method is invoked on the thread worker thread when it starts.
	 * <p>
	 */
	protected abstract void initializeThread();

	/**
	 * Returns the time of the most recently processed task
	 */
	public long lastProcessedTimestamp() {
		return lastProcessedTimestamp;
	}

	/*
	 * Returns the number of pending tasks in the manager
	 */
	public synchronized int pendingTasksCount() {
		// Yields 0 when empty because endTask is -1.
		return endTask - startTask + 1;
	}

	/**
	 * Performs the work associated with a pending task.
	 * <p>
	 * This method is invoked on the thread worker thread.
	 * </p>
	 * <p>
	 * The implementation of this method should catch any exception and deal
	 * with it appropriately. Any exception thrown by this method will empty
	 * the queue of pending tasks and restart the worker thread.
	 * </p>
	 * 
	 * @param task
	 *            the pending task
	 */
	protected abstract void perform(Task task);

	/**
	 * Adds a task to the queue of pending tasks.
	 */
	public synchronized void request(Task task) {

		int size = pendingTasks.length;

		// Growth happens only when the incremented endTask passes the last slot. For example, with
		// size 100, startTask 30 and endTask 99, the 70 tasks shift to 0..69 and the new one lands
		// at 70. With startTask 0, the array doubles to 200 and the new task lands at 100.
		if (++endTask == size) {

			/*
			 * there is no remaining space at the end of the queue. We need to
			 * make space, either by shifting all items to the left and/or by
			 * increasing the size of the queue
			 */

			if (startTask != 0) {

				/*
				 * shift items in the queue to the left, to make space at the
				 * end
				 */
				int length = endTask;
				endTask = endTask - startTask;
				System.arraycopy(pendingTasks, startTask, pendingTasks, 0, endTask);
				startTask = 0;

				// clear the data that has been moved
				for (int i = endTask; i < length; i++) {
					// Clears the vacated slots so they hold no stale references.
					pendingTasks[i] = null;
				}
			} else {

				/*
				 * the queue is full, increase its maximum size
				 */
				Task[] newQueue = new Task[size * 2];
				System.arraycopy(pendingTasks, startTask, newQueue, 0, endTask);
				pendingTasks = newQueue;
			}
		}

		pendingTasks[endTask] = task;

		// Update the total number of pending tasks
		totalPendingTaskCount += pendingTasksCount();

		// Wakes the worker if it is waiting in run().
		notifyAll();
	}

	/**
	 * Starts the worker thread, which will process all requests for work.
	 * Requests will be queued until the manager is stopped, which will finish
	 * the work currently being performed and cancel those requests that are
	 * pending.
	 * <p>
	 * If the thread is already running, all pending tasks are discarded
	 * instead.
	 * </p>
	 */
	public synchronized void restart() {
		// When the worker already exists, restart only empties the queue.
		if (processingThread != null) {
			deleteAllPending();
		} else {
			processingThread = new Thread(this, processName);
			// mark thread as daemon, as not to block VM shutdown
			processingThread.setDaemon(true);
			// spawn the worker thread which processes all requests
			processingThread.start();
		}
	}

	/**
	 * Worker loop which performs the pending tasks in order.
	 */
	public void run() {

		initializeThread();

		Task task;

		long startIdleTime = 0L;

		try {

			while (processingThread != null) {
				try {

					// get the next pending task
					// if there are no tasks waiting, wait until one is added,
					// or until it is stopped

					synchronized (this) {
						if (processingThread == null) {
							// Goes back to the loop condition, which now ends the loop.
							continue;
						}
						task = current();
						if (task == null) {
							// becomeIdle() fires once per idle stretch, and startIdleTime resets
							// when a task is found. The wait() ends on request(), enable() or
							// stop().
							if (startIdleTime == 0L) {
								startIdleTime = System.currentTimeMillis();
								becomeIdle(startIdleTime);
							}
							wait();
							continue;
						}
						startIdleTime = 0L;
					}

					// perform the work associated with the next task
					long startTime = System.currentTimeMillis();
					try {
						executing = true;
						perform(task);
					} finally {
						executing = false;
						// Runs even when perform() throws, so the failing task is counted and
						// removed before the outer handler sees the exception.
						lastProcessedTimestamp = task.timestamp();
						totalProcessed += 1;
						long endTime = System.currentTimeMillis();
						totalExecuteTime += endTime - startTime;
						totalElapsedFromResourceLastModifiedToStartProcessing += startTime - task.timestamp();
						totalElapsedFromResourceLastModifiedToEndProcessing += endTime - task.timestamp();
						finished(task, startTime);
						advanceToNext();
					}

				} catch (InterruptedException e) {
					// ignore
				}
			}

		} catch (RuntimeException e) {
			// When perform() throws, the queue is emptied and a fresh worker is started unless
			// stop() already cleared the field. The rethrow ends this thread.
			if (processingThread != null) {
				deleteAllPending();
				processingThread = null;
				restart();
			}
			throw e;
		} catch (ThreadDeath e) {
			throw e;
		} catch (Error e) {
			if (processingThread != null) {
				deleteAllPending();
				processingThread = null;
				restart();
			}
			throw e;
		}
	}

	/**
	 * Stops the thread from running. Signals the thread to stop if applicable.
	 * Cancel all pending tasks.
	 */
	public void stop() {

		// This disable() is never paired, so enableCount stays one lower after stop().
		// deleteAllPending() balances only its own disable.
		disable();

		deleteAllPending();

		Thread thread = null;

		if ((thread = processingThread) != null) {
			try {
				synchronized (this) {
					processingThread = null;
					// wake up the thread so it notices that #processingThread
					// has changed value
					notifyAll();
				}
				thread.join();
			} catch (InterruptedException ignore) {
			}
		}
	}

	public String toString() {
		// Not synchronized, and lists at most 15 tasks.
		StringBuffer buffer = new StringBuffer(10);
		buffer.append("Enable count:").append(enableCount).append('\n');

		int pendingTasks = endTask - startTask + 1;

		buffer.append("Pending tasks:").append(pendingTasks).append('\n');

		for (int i = 0, max = (pendingTasks < 15) ? pendingTasks : 15; i < max; i++) {
			buffer.append(i).append(" - task[").append(i).append("]: ").append(this.pendingTasks[startTask + i]).append('\n');
		}

		return buffer.toString();
	}

}
