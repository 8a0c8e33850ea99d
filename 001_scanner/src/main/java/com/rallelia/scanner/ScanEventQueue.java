/*
 * Holds scan events in a doubly linked list and passes them one at a time, on this thread, to the
 * pool's handleScanEvent. Producers call addTail, which counts each event by type and wakes the
 * thread. run waits on the same monitor, at most 1000 ms per round, and then sends out the head. A
 * data event (type 0) waits until bDataEventEnabled is set, and sending one clears that flag
 * again. bStopThread starts true, so it must be cleared before start or run returns at once.
 */
package com.rallelia.scanner;

class ScanEventQueue extends Thread {
	private ScanEventQueueElem seqeHead;
	private ScanEventQueueElem seqeTail;
	private ScanEventPool ses;

	protected int iNumEvents;
	protected int iDataEvents;
	protected int iErrorEvents;
	protected boolean bStopThread;
	protected boolean bEnabled;
	protected boolean bDataEventEnabled;
	protected boolean bFreezeEvents;

	protected ScanEventQueue(ScanEventPool ep) {
		ses = ep;
		seqeHead = null;
		seqeTail = null;
		iNumEvents = 0;
		iDataEvents = 0;
		iErrorEvents = 0;

		bStopThread = true;
		bEnabled = false;
		bDataEventEnabled = false;
		bFreezeEvents = false;
	}

	public void run() {
		synchronized (this) {
			try {
				int nSleepTime = 1000;
				while (!bStopThread) {
					wait(nSleepTime);
					nSleepTime = 1000;

					if (bStopThread) {
						break;
					}

					if (bFreezeEvents || (seqeHead == null)) {
						continue;
					}

					// A data event at the head holds back everything behind it, error events
					// included, until data events are enabled again.
					if (!(bDataEventEnabled || seqeHead.iEventType != 0)) {
						continue;
					}

					ScanEventQueueElem seqe = seqeHead;

					removeHead();

					if (seqe.iEventType == 0) {
						bDataEventEnabled = false;
					}

					// The handler runs with this monitor held, so addTail callers wait until it
					// returns.
					try {
						ses.handleScanEvent(seqe);
					} catch (RuntimeException e) {
						// A failing handler loses its own event, not the thread: report it and go on.
						getUncaughtExceptionHandler().uncaughtException(this, e);
					}

					seqe = null;

					// When the next event may go out at once, poll again after 1 ms instead of 1000 ms.
					if (!bFreezeEvents && (seqeHead != null) && (bDataEventEnabled || seqeHead.iEventType != 0)) {
						nSleepTime = 1;
					}
				}
			} catch (InterruptedException e) {
			} catch (Exception e) {
			}
		}
	}

	protected void addTail(ScanEventQueueElem seqElem) {
		if (seqElem == null) {
			return;
		}

		// While the queue is disabled, data events are dropped rather than queued; receiveScanData
		// runs before the lock is taken.
		if (seqElem.iEventType == 0) {
			if (!bEnabled) {
				return;
			}

			ses.receiveScanData();
		}

		synchronized (this) {
			seqElem.seqeNext = null;

			if (seqeTail == null) {
				seqeHead = seqElem;
				seqElem.seqePrev = null;
			} else {
				seqElem.seqePrev = seqeTail;
				seqeTail.seqeNext = seqElem;
			}

			seqeTail = seqElem;
			iNumEvents += 1;

			if (seqElem.iEventType == 0) {
				iDataEvents += 1;
			} else if (seqElem.iEventType == 2) {
				iErrorEvents += 1;
			}

			// While events are frozen, the element is still queued and counted but no signal is
			// sent; run's timed wait finds it once the freeze ends.
			if (bFreezeEvents) {
				return;
			}

			notify();
		}
	}

	protected ScanEventQueueElem removeHead() {
		synchronized (this) {
			ScanEventQueueElem seqeRet = seqeHead;

			if (seqeRet != null) {
				seqeHead = seqeRet.seqeNext;
				seqeRet.seqeNext = null;
				if (seqeHead == null) {
					seqeTail = null;
				} else {
					seqeHead.seqePrev = null;
				}

				iNumEvents -= 1;

				if (seqeRet.iEventType == 0) {
					iDataEvents -= 1;
				} else if (seqeRet.iEventType == 2) {
					iErrorEvents -= 1;
				}

			}

			return seqeRet;
		}
	}

	protected void Clear() {
		synchronized (this) {
			while (removeHead() != null) {

			}
		}
	}

}
