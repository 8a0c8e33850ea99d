/*
 * Drives a scanner through native calls in ScannerJni and turns each read into a data event on the
 * ScanEventQueue. open opens the port, loads the add-on, claims the device and starts a thread
 * that polls the device every 100 ms under this object's monitor. close sets bClose so that thread
 * stops, closes the device and waits for the thread to finish. On its way out the thread clears
 * bRunning and disables the device.
 */
package com.rallelia.scanner;

import jpos.JposException;
import jpos.events.DataEvent;

public class ScannerImpl implements ScannerDvc {
	int PIDX_NUMBER = 0;
	/**
	 * A property id adds a type base (0 for numbers, 1000000 for strings) and a group base (10000
	 * for the scanner) to an index. So PIDXScan_ScanData is 1 + 10000 + 1000000 = 1010001, and
	 * PIDX_DeviceEnabled is just 3.
	 */
	int PIDX_STRING = 1000000;

	int PIDX_SCAN = 10000;
	int PIDXScan_DecodeData = 1 + PIDX_SCAN + PIDX_NUMBER;
	int PIDXScan_ScanDataType = (2 + PIDX_SCAN + PIDX_NUMBER);
	int PIDX_DeviceEnabled = (3 + PIDX_NUMBER);

	int PIDXScan_ScanData = (1 + PIDX_SCAN + PIDX_STRING);
	int PIDXScan_ScanDataLabel = (2 + PIDX_SCAN + PIDX_STRING);
	private ScannerEventThread thdScannerEvt;
	private ScannerJni scannerjni;
	private ScanEventQueue seq;
	private Object evtSrc;
	private boolean bClose;
	private boolean bEnabled;
	private boolean bRunning;
	private boolean bOpened;
	private ScannerConf scanconf;

	protected ScannerImpl(ScannerConf scancfg, ScanEventQueue scanEQ,
			Object sObj) {
		seq = scanEQ;
		evtSrc = sObj;
		bOpened = false;
		bClose = true;
		bEnabled = false;
		scannerjni = new ScannerJni(this);
		scanconf = scancfg;
	}

	public boolean open() {
		boolean bRet = false;

		synchronized (this) {
			if (bOpened) {
				return true;
			}

			try {
				// open device
				bOpened = scannerjni.Open(scanconf.iScannerType,
						scanconf.icommtype, scanconf.iportNo, 1) == 0;
				if (bOpened) { // init the driver
					scannerjni.LoadAddOn(scanconf.strAddonInfo,
							scanconf.strAddonFunc, scanconf.ibMask,
							scanconf.ibLatch, scanconf.iCallAfterRead,
							scanconf.iSleepTime, scanconf.iSuffix);
					// A nonzero claim result throws, and the catch below leaves bRet false, so
					// close runs and closes the port that was just opened.
					int nret = scannerjni.ClaimDevice(100);
					if (nret != 0) {
						throw new JposException(nret, "Device claim false");
					}
					setEnabled(false);
					bClose = false;

					bRunning = true;
					thdScannerEvt = new ScannerEventThread(this);
					thdScannerEvt.start();
					bRet = true; // open success
				}
			} catch (Exception e) {

			}
			if (!bRet) { // open error
				close();
			}
			return bRet;
		}
	}

	public void close() {
		int i;
		synchronized (this) {
			bClose = true;
			if (bOpened) {
				scannerjni.Close();
				bOpened = false;
			}
		}

		// Waits at most 10 × 500 ms = 5 s for the poll thread to report that it has stopped; if
		// the thread never started, bRunning is false and there is no wait.
		for (i = 0; ((i < 10) && (bRunning)); i++) {
			try {
				Thread.sleep(500L);
			} catch (InterruptedException e) {
			}
		}

		synchronized (this) {
			bEnabled = false;
		}
	}

	public boolean getEnabled() {
		return bEnabled;
	}

	public void setEnabled(boolean enabled) {
		synchronized (this) {
			// Only a change of state reaches the device; setting the current value again does
			// nothing.
			if (enabled != bEnabled) { // different
				bEnabled = enabled;
				if (bOpened) {
					scannerjni.SetPropertyNumber(PIDX_DeviceEnabled,
							((enabled) ? 1 : 0));
				}
			}
		}
	}

	public void decodeData(boolean enabled) {
		if (bOpened) {
			scannerjni.SetPropertyNumber(PIDXScan_DecodeData,
					((enabled) ? 1 : 0));
		}
	}

	public void ClearInput() {
		scannerjni.ClearInput();
	}

	class ScannerEventThread extends Thread {
		private ScannerImpl scannerimpl;

		protected ScannerEventThread(ScannerImpl newScanner) {
			scannerimpl = newScanner;
		}

		public void run() {
			try {
				while (true) {
					if (scannerimpl.bClose) {
						break;
					}

					if (!(scannerimpl.bClose)) {
						try {
							synchronized (scannerimpl) {
								// Checked again under the lock, because close may have set the
								// flag since the check above.
								if (scannerimpl.bClose) {
									break;
								}

								// The scan fields are read only while native number property 12 is
								// positive; property 2 is set to 1 during the read and back to 0
								// in the finally.
								if (scannerimpl.scannerjni
										.GetPropertyNumber(12) > 0) {
									scannerimpl.scannerjni.SetPropertyNumber(2, 1);
									try {
										DataEvent dataEvent = new DataEvent(
												evtSrc, 0);

										ScanEventQueueElem tmpseqElem = new ScanEventQueueElem(
												dataEvent, 0);
										tmpseqElem.abScanData = scannerimpl.scannerjni
												.GetPropertyString(PIDXScan_ScanData);
										tmpseqElem.abScanDataLabel = scannerimpl.scannerjni
												.GetPropertyString(PIDXScan_ScanDataLabel);
										tmpseqElem.iScanType = scannerimpl.scannerjni
												.GetPropertyNumber(PIDXScan_ScanDataType);
										tmpseqElem.iDataLength = tmpseqElem.abScanData.length;
										tmpseqElem.iDataLabelLength = tmpseqElem.abScanDataLabel.length;
										tmpseqElem.iTypeLength = 1;
										tmpseqElem.bIsBCD = false;
										scannerimpl.seq.addTail(tmpseqElem);
									} finally {
										// Cleared however the read ends, so a failed read leaves no flag set.
										scannerimpl.scannerjni.SetPropertyNumber(2, 0);
									}
								}
							}
						} catch (RuntimeException e) {
							// A failed poll loses that scan, not the thread: report it and go on.
							getUncaughtExceptionHandler().uncaughtException(this, e);
						}

						// Sleeping outside the monitor lets other callers in between polls.
						Thread.sleep(100L);
					}
				}
			} catch (Exception e) {
			}

			scannerimpl.bRunning = false;
			scannerimpl.setEnabled(false);
		}
	}

}
