/*
 * Implements a JavaPOS 1.10 scanner service. open reads the logical device's registry entry into a
 * ScannerConf and starts the ScanEventQueue, claim keeps trying to open a ScannerImpl for that
 * configuration, and setDeviceEnabled switches that device on or off. The enable,
 * data-event-enabled and freeze flags live on the queue object and change under its monitor, which
 * also wakes the queue. handleScanEvent, receiveScanData and change_powerstate are the
 * ScanEventPool callbacks handed to the queue: they fill the scan-data properties and forward
 * events through the EventCallbacks given to open. Callers go open, claim, setDeviceEnabled, and
 * release and close undo those steps.
 */
package com.rallelia.scanner;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScannerConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;
import jpos.services.ScannerService110;

public class ScannerSvc110 implements
        ScannerService110, JposConst, ScanEventPool {
    protected static final int iServiceVer = 1010000; 
    /**
     * Static, so every instance in the class loader shares one flag. Together with bDeviceOwner it
     * lets the owner checks report JPOS_E_CLAIMED when another instance holds the device and
     * JPOS_E_NOTCLAIMED when nobody does.
     */
    protected static boolean bClaimed = false; 
    protected boolean bAutoDisable = false; 
    protected boolean bCapCompareFWVer = false; 
    protected boolean bCapStatsReporting = false; 
    protected boolean bCapUpdateFW = false; 
    protected boolean bCapUpdateStats = false; 
    protected boolean bDecodeData = false; 
    /**
     * True only in the instance whose claim opened the device. Operations that touch the device
     * check this flag rather than the shared bClaimed.
     */
    protected boolean bDeviceOwner = false; 
    protected boolean bOpened = false; 

    protected String strHealthText = "";
    protected String strPhysicalDesc = null;
    protected String strPhysicalName = null;
    protected String strServiceDesc = "Serial/USB Scanner Service Driver, (C) 2011 ACME DEVICES, Inc.";  

    /**
     * Raw bytes of the last data event, copied whole from the queue element. abScanDataLabel holds
     * the decoded label and is rebuilt only when bDecodeData is set.
     */
    protected byte abScanData[] = new byte[0]; 
    protected byte abScanDataLabel[] = new byte[0]; 

    protected int iState = JPOS_S_CLOSED; 
    protected int iCapPowerReporting = JPOS_PR_NONE;
    protected int iPowerNotify = JPOS_PN_DISABLED;
    protected int iPowerState = JPOS_PS_ONLINE;
    protected int iScanDataType = 0;

    /**
     * Holds the enable, data-event-enabled and freeze flags as well as the pending events. Its
     * monitor is the lock for the state changes in this class.
     */
    protected ScanEventQueue seqEvents = null; 


    protected JposEntry jpe = null; 

    protected EventCallbacks ecbs = null; 


    /**
     * Null until a claim succeeds; it then refers to the ScannerImpl that opened.
     */
    protected ScannerDvc scnDvc = null;

    /**
     * Built with serial defaults here and filled from the registry entry on each open. claim then
     * hands it to every ScannerImpl attempt.
     */
    protected ScannerConf scnCfg = null;

    public ScannerSvc110() {

        // The queue gets this instance as its ScanEventPool, which is how scan data, power changes
        // and events come back to the callbacks at the end of the class.
        seqEvents = new ScanEventQueue(this);
        scnCfg = new ScannerConf("COM", 1);
    }

    public boolean getAutoDisable() throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        return bAutoDisable;
    }

    public void setAutoDisable(boolean autoDisable) throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");


        bAutoDisable = autoDisable;
    }

    public boolean getCapCompareFirmwareVersion() throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        return bCapCompareFWVer;
    }

    public int getCapPowerReporting() throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        return iCapPowerReporting;
    }

    public boolean getCapStatisticsReporting() throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        return bCapStatsReporting;
    }

    public boolean getCapUpdateFirmware() throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        return bCapUpdateFW;
    }

    public boolean getCapUpdateStatistics() throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        return bCapUpdateStats;
    }

    public String getCheckHealthText() throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        return strHealthText;
    }

    public boolean getClaimed() throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        return bClaimed;
    }

    /**
     * Unlike the other getters this one answers 0 instead of throwing when closed. Otherwise it
     * reports the queue's count of pending data events.
     */
    public int getDataCount() throws JposException {
        if( !bOpened )
            return 0;

        return seqEvents.iDataEvents;
    }

    public boolean getDataEventEnabled() throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        return seqEvents.bDataEventEnabled;
    }

    public void setDataEventEnabled(boolean dataEventEnabled) throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        // Enabling wakes the queue only when events are not frozen and at least one data event is
        // waiting, so queued data can be delivered at once. Disabling just sets the flag.
        synchronized( seqEvents ) {
            if( dataEventEnabled != seqEvents.bDataEventEnabled ) {
                seqEvents.bDataEventEnabled = dataEventEnabled;
                if( dataEventEnabled &&
                    !seqEvents.bFreezeEvents &&
                    seqEvents.iDataEvents > 0 )
                    seqEvents.notify();
            }
        }
    }

    public boolean getDecodeData() throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        return bDecodeData;
    }

    public void setDecodeData(boolean decodeData) throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        // Stored even when no device is claimed yet. claim pushes the stored value to the new
        // device, so the order of setDecodeData and claim does not matter.
        bDecodeData = decodeData;
        if( scnDvc != null )
            scnDvc.decodeData(decodeData);
    }

    public boolean getDeviceEnabled() throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        return seqEvents.bEnabled;
    }

    /**
     * Only the owning instance may change the state. An unchanged value does nothing and does not
     * touch the device. The device is switched first, so a failed enable leaves the flag false.
     */
    public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        // A non-owner gets JPOS_E_CLAIMED if another instance holds the static claim and
        // JPOS_E_NOTCLAIMED otherwise. The same check guards checkHealth, clearInput and release.
        if( !bDeviceOwner ) {
            if( !bClaimed )
                throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
            else
                throw new JposException(JPOS_E_CLAIMED, "Device is already claimed by another control instance");
        }

        synchronized( seqEvents ) {
            if( deviceEnabled != seqEvents.bEnabled ) {
                if( scnDvc != null )
                    scnDvc.setEnabled(deviceEnabled);

                seqEvents.bEnabled = deviceEnabled;
            }
        }
    }

    public String getDeviceServiceDescription() throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        return strServiceDesc;
    }

    public int getDeviceServiceVersion() throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        return iServiceVer;
    }

    public boolean getFreezeEvents() throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        return seqEvents.bFreezeEvents;
    }

    public void setFreezeEvents(boolean freezeEvents) throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        synchronized( seqEvents ) {
            if( freezeEvents != seqEvents.bFreezeEvents ) {
                // Any change, freeze or thaw, wakes the queue so it can re-check whether it may
                // deliver.
                seqEvents.bFreezeEvents = freezeEvents;
                seqEvents.notify();
            }
        }
    }

    public String getPhysicalDeviceDescription() throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        return strPhysicalDesc;
    }

    public String getPhysicalDeviceName() throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        return strPhysicalName;
    }

    public int getPowerNotify() throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        return iPowerNotify;
    }

    public void setPowerNotify(int powerNotify) throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        // Power notification can only be chosen while the device is disabled. With no power
        // reporting capability only JPOS_PN_DISABLED is accepted, so for example JPOS_PN_ENABLED
        // fails with JPOS_E_ILLEGAL.
        if( seqEvents.bEnabled )
            throw new JposException(JPOS_E_ILLEGAL, "Device is already enabled");

        if( iCapPowerReporting == JPOS_PR_NONE &&
            powerNotify != JPOS_PN_DISABLED )
            throw new JposException(JPOS_E_ILLEGAL, "Service does not support power notifications");

        iPowerNotify = powerNotify;
    }

    public int getPowerState() throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        return iPowerState;
    }

    public byte[] getScanData() throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        return abScanData;
    }

    public byte[] getScanDataLabel() throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        return abScanDataLabel;
    }

    public int getScanDataType() throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        return iScanDataType;
    }

    /**
     * Answers even when closed, because iState stays JPOS_S_CLOSED until open succeeds.
     */
    public int getState() throws JposException {
        return iState;
    }

    public void checkHealth(int level) throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        if( !bDeviceOwner ) {
            if( !bClaimed )
                throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
            else
                throw new JposException(JPOS_E_CLAIMED, "Device is already claimed by another control instance");
        }

        if( !seqEvents.bEnabled )
            throw new JposException(JPOS_E_DISABLED, "Device is not enabled");

        // Only JPOS_CH_INTERNAL passes, and the text is then set without any call to the device.
        if( level != JPOS_CH_INTERNAL )
            throw new JposException(JPOS_E_ILLEGAL, "Device only supports internal health checks");

        strHealthText = "Successful";

    }

    /**
     * Opens the device, retrying every 500 ms. A timeout of -1 waits without limit. Any other
     * value is a limit in milliseconds, measured from the first attempt. Even a timeout of 0 makes
     * at least one attempt. An interrupt ends the wait as a timeout does.
     */
    public void claim(int timeout) throws JposException {
        if( timeout < -1 )
            throw new JposException(JPOS_E_ILLEGAL, "Invalid timeout value");

        // The whole retry loop runs under the queue monitor. Other synchronized methods of this
        // class therefore wait until the claim succeeds or gives up, which can take many 500 ms
        // sleeps.
        synchronized( seqEvents ) {
            if( !bOpened )
                throw new JposException(JPOS_E_CLOSED, "Service is not open");

            long lStartTime = System.currentTimeMillis();

            while (!bDeviceOwner) {
                // Each attempt builds a new ScannerImpl from the configuration read by open, the
                // queue, and the event source of the callbacks. ecbs is set only by open, which
                // the check above requires.
                ScannerImpl scnImpl = 
                  new ScannerImpl(scnCfg, seqEvents, ecbs.getEventSource());

                if (scnImpl.open()) {
                    scnDvc = scnImpl;
                    bClaimed = true;
                    bDeviceOwner = true;
                    // A decode setting chosen before claiming takes effect on the new device here.
                    scnDvc.decodeData(bDecodeData);
                    break;
                }

                scnImpl = null;

                // Checked after a failed attempt, so a timeout of 0 gives exactly one try. With a
                // timeout of 1200, attempts run at about 0, 500, 1000 and 1500 ms, and the loop
                // stops once 1500 exceeds 1200.
                if (timeout >= 0 &&
                    (System.currentTimeMillis() - lStartTime) > timeout)
                    break;

                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag for the caller before leaving the loop.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        // Running out of time, an interrupt and a device that never opens all end here with
        // JPOS_E_TIMEOUT.
        if( !bDeviceOwner )
            throw new JposException(JPOS_E_TIMEOUT, "Device is in use or does not exist");

    }

    public void clearInput() throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        if( !bDeviceOwner ) {
            if( !bClaimed )
                throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
            else
                throw new JposException(JPOS_E_CLAIMED, "Device is already claimed by another control instance");
        }

        // Queued events are dropped first, then the device's own input. The owner check above
        // ensures scnDvc is set here, because claim sets it together with bDeviceOwner.
        seqEvents.Clear();
        scnDvc.ClearInput();
    }

    public void clearInputProperties() throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        // Needs no claim. It resets the data properties to empty arrays and type 0, the same
        // values open starts with.
        abScanData = new byte[0];
        abScanDataLabel = new byte[0];
        iScanDataType = 0;
    }

    public void close() throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        synchronized( seqEvents ) {
            // The stop request and wake-up come first so the queue can leave its wait. Disabling
            // and releasing follow under the same monitor.
            seqEvents.bStopThread = true;
            seqEvents.notify();

            try {
                if( seqEvents.bEnabled )
                    setDeviceEnabled(false);

                if( bDeviceOwner )
                    release();

            } catch( JposException jpe ) {
            }

            seqEvents.Clear();
            bOpened = false;
            iState = JPOS_S_CLOSED;
        }
    }

    public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
        // Refused with JPOS_E_ILLEGAL, in line with bCapCompareFWVer being false; the statistics
        // and firmware methods below are refused the same way.
        throw new JposException(JPOS_E_ILLEGAL, "Method is not supported by this service");
    }

    public void directIO(int command, int[] data, Object object) throws JposException {
        throw new JposException(JPOS_E_ILLEGAL, "Method is not supported by this service");
    }

    public void open(String name, EventCallbacks cb) throws JposException {
        synchronized( seqEvents ) {
            if( bOpened )
                throw new JposException(JPOS_E_ILLEGAL, "Service is already open");

            // The logical name must exist in the JavaPOS registry, because its properties
            // configure everything below.
            jpe = JposServiceLoader.getManager().getEntryRegistry().getJposEntry(name);

            if( jpe == null )
                throw new JposException(JPOS_E_NOEXIST, "Logical device could not be found");

            ecbs = cb;

 
            // The flags and properties are reset here so values from an earlier open do not carry
            // over.
            seqEvents.bEnabled = false;
            seqEvents.bDataEventEnabled = false; 
            seqEvents.bFreezeEvents = false; 

            bAutoDisable = false; 
            bCapCompareFWVer = false; 
            bCapStatsReporting = false; 
            bCapUpdateFW = false; 
            bCapUpdateStats = false; 
            bDecodeData = false; 
            bDeviceOwner = false; 

            strHealthText = ""; 

            abScanData = new byte[0]; 
            abScanDataLabel = new byte[0]; 

            iCapPowerReporting = JPOS_PR_NONE;
            iPowerNotify = JPOS_PN_DISABLED;
            iPowerState = JPOS_PS_ONLINE;
            iScanDataType = 0;


            strPhysicalDesc = "";
            JposEntry.Prop prop = jpe.getProp("productDescription");
            if (prop != null)
                strPhysicalDesc = prop.getValueAsString();

            // A missing or empty productDescription falls back to a fixed description. productName
            // below works the same way.
            if ("".equals(strPhysicalDesc))
                strPhysicalDesc = "Acme auto Serial/USB Scanner";

            strPhysicalName = "";
            prop = jpe.getProp("productName");
            if (prop != null)
                strPhysicalName = prop.getValueAsString();

            if ("".equals(strPhysicalName))
                strPhysicalName = "Acme auto Scanner";

            prop = jpe.getProp("AddonInfo");
            if (prop != null)
                scnCfg.strAddonInfo = prop.getValueAsString();

            prop = jpe.getProp("AddonFunc");
            if (prop != null)
                scnCfg.strAddonFunc = prop.getValueAsString();

            // Numeric entries go through getIntProp, so a missing or non-numeric value leaves 0.
            scnCfg.iSuffix = getIntProp("Suffix", 0);

            scnCfg.ibMask = getIntProp("bMask", 0);

            scnCfg.ibLatch = getIntProp("bLatch", 0);

            scnCfg.iCallAfterRead = getIntProp("CallAfterRead", 0);

            scnCfg.iSleepTime = getIntProp("SleepTime", 0);

            scnCfg.strPortName = "";
            prop = jpe.getProp("port");
            if (prop != null) {
                scnCfg.strPortName = prop.getValueAsString();
            }

            // comm type: 1 = serial, 2 = USB, 3 = HID
            if (scnCfg.strPortName.compareTo("") == 0 ||
                scnCfg.strPortName.compareTo("COM") == 0) {
                    scnCfg.strPortName = "COM";
                    scnCfg.icommtype = 1;

                    scnCfg.iportNo = getIntProp("portno", 1);
            }
            else if (scnCfg.strPortName.compareTo("USB") == 0) {
                scnCfg.icommtype = 2;
            }
            else if (scnCfg.strPortName.compareTo("HID") == 0) {
                scnCfg.icommtype = 3;
            }
            else if (scnCfg.strPortName.compareTo("HID-POS") == 0) {
                scnCfg.icommtype = 3;
            }

            scnCfg.iScannerType = getIntProp("ScannerType", 0);


            // The stop flag is cleared before the queue starts; close sets it again.
            seqEvents.bStopThread = false;
            seqEvents.start();

            // Marked open only after the registry read and the queue start, so a failure above
            // leaves the service closed.
            bOpened = true;
            iState = JPOS_S_IDLE;
        }

    }

    public void release() throws JposException {
        if( !bOpened )
            throw new JposException(JPOS_E_CLOSED, "Service is not open");

        if( !bDeviceOwner ) {
            if( !bClaimed )
                throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
            else
                throw new JposException(JPOS_E_CLAIMED, "Device is already claimed by another control instance");
        }

        synchronized( seqEvents ) {
            // A JposException from disabling or closing the device is ignored, so ownership and
            // the shared claim flag are still cleared below.
            try {
                if( seqEvents.bEnabled )
                    setDeviceEnabled(false);

                if( scnDvc != null )
                    scnDvc.close();

            } catch( JposException jpe ) {
            }

            bDeviceOwner = false;
            bClaimed = false;
        }
    }

    public void resetStatistics(String statisticsBuffer) throws JposException {
        throw new JposException(JPOS_E_ILLEGAL, "Method is not supported by this service");
    }

    public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
        throw new JposException(JPOS_E_ILLEGAL, "Method is not supported by this service");
    }

    public void updateFirmware(String firmwareFileName) throws JposException {
        throw new JposException(JPOS_E_ILLEGAL, "Method is not supported by this service");
    }

    public void updateStatistics(String statisticsBuffer) throws JposException {
        throw new JposException(JPOS_E_ILLEGAL, "Method is not supported by this service");
    }

    public void deleteInstance() throws JposException {

    }

    @Override
    public void receiveScanData()
    {
        // ScanEventPool callback for received scan data. With AutoDisable set, the device is
        // disabled after each scan, and a failure to do so is ignored.
        if (bAutoDisable == true)
        {
            try
            {
                setDeviceEnabled(false);
            } catch (JposException je)
            {
            }
        }
    }

    @Override
    public void change_powerstate(int nState)
    {
        // Only records the state for getPowerState; no status event is raised here.
        iPowerState = nState;
    }

    @Override
    public void handleScanEvent(ScanEventQueueElem elem)
    {
        // The callbacks are read once into a local. Without them the event is dropped, and so is
        // any event type other than 0 to 3.
        EventCallbacks ecbs = this.ecbs;

        if (ecbs != null)
        {
            switch (elem.iEventType) {

                case 0: {
                    // The label and type are rebuilt only when decoding is on; otherwise the
                    // previous label and type stay.
                    if (bDecodeData == true) {
                        iScanDataType = elem.iScanType;
                        int datalen = elem.iDataLength;
                        int ilabel = 0;
                        int istart = 0;
                        abScanData = new byte[0];

                        // A non-positive iTypeLength is a count of leading bytes to skip, so -2
                        // starts the copy at byte 2. A positive one starts at byte 0.
                        if (elem.iTypeLength <= 0)
                            istart = -elem.iTypeLength;

                        // 10-digit code: prepend the "978" prefix to the label
                        if (iScanDataType == ScannerConst.SCAN_SDT_EAN13 && datalen == 10) {
                            // With 10 data bytes the label becomes 13 bytes. datalen becomes 13
                            // and ilabel 3, so the loop copies the 10 source bytes into positions
                            // 3 to 12.
                            abScanDataLabel = new byte[datalen + 3];
                            abScanDataLabel[0] = '9';
                            abScanDataLabel[1] = '7';
                            abScanDataLabel[2] = '8';

                            datalen += 3;
                            ilabel = 3;
                        }
                        else
                            abScanDataLabel = new byte[datalen];

                        for (int i = ilabel; i < datalen; i++) {
                            abScanDataLabel[i] = elem.abScanData[istart++];
                            // BCD values below 0x20 are shifted into ASCII, so 0x07 becomes 0x37,
                            // the digit 7.
                            if (elem.bIsBCD == true &&
                                abScanDataLabel[i] < 0x20)
                            abScanDataLabel[i] += 0x30;
                        }
                    }
                    // ScanData always gets a full copy of the raw element bytes, including any
                    // skipped leading bytes, whether or not decoding ran.
                    int iLen = elem.abScanData.length;
                    abScanData = new byte[iLen];
                    for (int i = 0; i < iLen; i++) {
                        abScanData[i] = elem.abScanData[i];
                    }

                    // The properties are filled before the data event fires, so a listener reading
                    // them sees this scan.
                    ecbs.fireDataEvent((DataEvent) elem.jpe);
                    break;
                }

                case 1: {
                    ecbs.fireDirectIOEvent((DirectIOEvent) elem.jpe);
                    break;
                }

                case 2: {
                    ecbs.fireErrorEvent((ErrorEvent) elem.jpe);
                    break;
                }

                case 3: {
                    ecbs.fireStatusUpdateEvent((StatusUpdateEvent) elem.jpe);
                    break;
                }
            }
        }
    }

    /**
     * Reads a registry property as an int. A missing entry, or one that Integer.parseInt rejects
     * such as "abc", yields iDefault.
     */
    private int getIntProp(String in_prop, int iDefault) {
        JposEntry.Prop prop;
        int ret = iDefault;

        prop = jpe.getProp(in_prop);
        if (prop != null) {
            try {
                ret = Integer.parseInt(prop.getValueAsString());
            }
            catch(Exception e) {
                ret = iDefault;
            }
        }
        return ret;
    }
}
