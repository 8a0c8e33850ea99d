/*
 * Implements a JavaPOS scanner device service on top of a ScannerImpl device driver and a
 * ScanEventQueue event thread. open reads the logical device's registry entry into a ScannerConf
 * and starts the queue. claim then opens a ScannerImpl and caches its device information.
 * setDeviceEnabled and the DataEventEnabled and FreezeEvents flags, all kept on the queue, control
 * when events may flow. The queue hands events back through handleScanEvent, which copies scan
 * bytes into properties before firing the application callbacks; receiveScanData and
 * change_powerstate take auto-disable and power changes. Most methods share the seqEvents lock and
 * the bOpened, bDeviceOwner and static bClaimed flags, so calls must follow the order open, claim,
 * enable, disable, release, close.
 */
package com.rallelia.scanner;

import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import jpos.JposConst;
import jpos.JposException;
import jpos.Scanner;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;
import jpos.services.ScannerService114;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Implements ScanEventPool so the event queue built in the constructor can call back into this
 * object, and JposConst so the JavaPOS constants can be used unqualified.
 */
public class ScannerSvc implements ScannerService114, JposConst, ScanEventPool {

    // Private Constants

    // deviceServiceVersion is coded value: A xxx yyy
    //  -> A:  Major Version
    //  -> xxx:  Minor (release) Version
    //  -> yyy:  Maintenance Version
    protected static final int deviceServiceVersion = 1014003;

    // Private Global Variables
    protected static boolean                bClaimed = false;               // device claim state
    /**
     * Read by receiveScanData, which turns the device off after a data event when this is true.
     */
    protected boolean                       bAutoDisable = false;           // default value - false
    protected boolean                       bCapCompareFWVer = false;       // default value - false
    /**
     * Overwritten by open from the EnableStatistics registry property, so this initial true only
     * holds before the first open.
     */
    protected boolean                       bCapStatsReporting = true;      // default value - true
    protected boolean                       bCapUpdateFW = false;           // default value - false
    protected boolean                       bCapUpdateStats = false;        // default value - false
    /**
     * Decides whether handleScanEvent fills ScanDataLabel and ScanDataType. It is also pushed to
     * ScannerImpl by setDecodeData and again by claim.
     */
    protected boolean                       bDecodeData = false;            // default value - false
    /**
     * Per-instance ownership: set only by a successful claim and cleared by release. It is
     * distinct from the static bClaimed, which every instance in the JVM shares.
     */
    protected boolean                       bDeviceOwner = false;           // default value - false
    protected boolean                       bOpened = false;                // false - not yet opened, true - already opened
    /**
     * Outcome of the most recent claim call, reported as LastClaimAttempt by retrieveStatistics.
     * Every failing path in claim sets it false, including an invalid timeout.
     */
    protected boolean                       last_claim_succ = false;

    // String type global variables
    protected String                        strHealthText = "";             // updated by CheckHealth method
    protected String                        strPhysicalDesc = "";           // PhysicalDeviceDescription
    protected String                        strPhysicalName = "";           // PhysicalDeviceName
    protected String                        strServiceDesc = "HP Scanner Service Object";
    protected String                        strLogicalDeviceName = "";      // logical device name
    protected String                        strDeviceControlVersion = "";
    protected String                        strDeviceControlDescription = "";

    /**
     * Scratch buffer shared by retrieveStatistics and add_statistics_data. It is emptied at the
     * start of each build under synchronized(this).
     */
    protected StringBuilder                 strBuffer = new StringBuilder();
    /**
     * UnifiedPOS-defined statistics, written as Parameter nodes. LinkedHashMap keeps insertion
     * order, so the XML lists entries in the order retrieveStatistics puts them. Later calls
     * overwrite values without reordering keys.
     */
    protected LinkedHashMap<String, String> mapu = new LinkedHashMap<String, String>();
    /**
     * Statistics written as ManufacturerSpecific nodes, ordered and refilled the same way as mapu.
     */
    protected LinkedHashMap<String, String> mapm = new LinkedHashMap<String, String>();

    /**
     * Device identity strings filled by claim through ScannerImpl.GetInfo. Neither open nor
     * release resets them, so they keep the values from the last successful claim.
     */
    protected String                        strDeviceID = "";
    protected String                        strInterface = "";
    protected String                        strDeviceName = "";
    protected String                        strFWV = "";
    protected String                        strHWV = "";
    protected String                        strSN = "";
    protected String                        strDate = "";
    protected String                        strMode = "";

    /**
     * Index values passed to ScannerImpl.GetInfo by claim to pick which identity field comes back.
     */
    static final int                        di_id = 0;
    static final int                        di_interface = 1;
    static final int                        di_name = 2;
    static final int                        di_fwv = 3;
    static final int                        di_dcv = 4;         // not used on this device
    static final int                        di_hwv = 5;
    static final int                        di_sn = 6;
    static final int                        di_date = 7;

    // Byte Array Type Global Variables
    protected byte[]                        abScanData = new byte[0];       // this data array allows for edit
    /**
     * handleScanEvent replaces these with fresh arrays on each data event rather than writing into
     * the old ones. The getters return the array reference itself.
     */
    protected byte[]                        abScanDataLabel = new byte[0];  // this data array allows for edit

    // Int Type Global Variables
    protected int                           iState = JPOS_S_CLOSED;         // current state of the service object
    /**
     * JPOS_PR_STANDARD, so the NONE check in setPowerNotify does not reject any value.
     */
    protected final int                     iCapPowerReporting = JPOS_PR_STANDARD; // device supported power reporting types
    /**
     * Stored only after ScannerImpl accepts it. claim replays it to a newly opened device, so a
     * value set before claim still takes effect.
     */
    protected int                           iPowerNotify = 0;               // default value - false
    /**
     * JPOS_PS_UNKNOWN until the device reports a state.
     */
    protected int                           iPowerState = JPOS_PS_UNKNOWN;
    /**
     * Forced to 0 by handleScanEvent whenever decoding is off.
     */
    protected int                           iScanDataType = 0;              // default value: 0

    // Locally defined global variables
    protected ScanEventQueue          seqEvents = null;
    /**
     * Registry entry found by open. getIntProp reads from it, so getIntProp only works after open
     * has assigned it.
     */
    protected JposEntry               jpe = null;
    /**
     * Callbacks given to open. claim takes the event source from it for each ScannerImpl, and
     * handleScanEvent fires events through it.
     */
    protected EventCallbacks          ecbs = null;
    /**
     * Null until the first successful claim. release closes the driver but leaves this reference
     * in place.
     */
    protected ScannerImpl             scannerimpl = null;
    /**
     * Built once with port "COM" and 1, then refilled by each open from the registry and handed to
     * every ScannerImpl that claim creates.
     */
    protected ScannerConf             scnCfg = null;

    /**
     * Assigned by the constructor after it has tried to load log4j2.xml from the working directory.
     */
    protected static Logger logger = null;

    /**
     * The queue receives this object as its ScanEventPool, so it exists before open and every
     * method that locks or reads seqEvents can rely on it being non-null.
     */
    public ScannerSvc() {
        seqEvents = new ScanEventQueue(this);
        scnCfg = new ScannerConf("COM", 1);

        try (FileInputStream file = new FileInputStream("log4j2.xml")) {
            ConfigurationSource source = new ConfigurationSource(file);
            Configurator.initialize(null, source);
        } catch (Exception e) {}
        // An empty name asks log4j for the root logger, which uses the file configuration if it
        // loaded and the log4j defaults otherwise.
        logger = LogManager.getLogger("");
        try {
            // Version and description are taken from a fresh Scanner control so retrieveStatistics
            // can report them. If that fails, both strings stay empty.
            Scanner scn = new Scanner();     // dummy object for getting build version
            strDeviceControlVersion = String.valueOf(scn.getDeviceControlVersion());
            strDeviceControlDescription = scn.getDeviceControlDescription();
        } catch (Exception e) {}
    }

    /**
     * Upper-case TRUE and FALSE are the boolean forms written into the statistics XML.
     */
    private static String to_str(boolean value) {
        return (value ? "TRUE" : "FALSE");
    }

    private static String to_str(int value) {
        return String.valueOf(value);
    }

    // Service Properties implementation

    // Class Variables:
    // bAutoDisable           - default value - false
    // bCapCompareFWVer       - default value - false
    // bCapStatsReporting     - default value - true
    // bCapUpdateFW           - default value - false
    // bCapUpdateStats        - default value - false
    // bDecodeData            - default value - false
    // bDeviceOwner           - default value - false
    // bOpened                - false - not yet opened, true - service is opened
    // bClaimed               - device claim state
    // strHealthText          - updated by CheckHealth method
    // iCapPowerReporting     - device supported power reporting types
    // iPowerNotify           - default value - false

    public boolean getAutoDisable() throws JposException {
        // Like most property accessors below, this refuses with JPOS_E_CLOSED before open and
        // after close.
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }
        return bAutoDisable;
    }

    public void setAutoDisable(boolean autoDisable) throws JposException {
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }
        bAutoDisable = autoDisable;
    }

    public boolean getCapCompareFirmwareVersion() throws JposException {
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }
        return bCapCompareFWVer;
    }

    public int getCapPowerReporting() throws JposException {
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }
        // Returns the constant directly; it equals iCapPowerReporting.
        return JPOS_PR_STANDARD;
    }
    public boolean getCapStatisticsReporting() throws JposException {
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }
        return bCapStatsReporting;
    }
    public boolean getCapUpdateFirmware() throws JposException {
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }
        return bCapUpdateFW;
    }
    public boolean getCapUpdateStatistics() throws JposException {
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }
        return bCapUpdateStats;
    }
    public String getCheckHealthText() throws JposException {
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }
        return strHealthText;
    }

    /**
     * bClaimed is static, so this is also true when another instance in the same JVM holds the
     * claim.
     */
    public boolean getClaimed() throws JposException {
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }
        return bClaimed;
    }

    /**
     * Returns 0 instead of throwing when closed, and reads the queue's counter without taking its
     * lock.
     */
    public int getDataCount() throws JposException {
        if (! bOpened) {
            return 0;
        }
        return seqEvents.iDataEvents;
    }

    public boolean getDataEventEnabled() throws JposException {
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }
        return seqEvents.bDataEventEnabled;
    }

    /**
     * The flag lives on seqEvents rather than in this class. Enabling wakes the queue only when
     * events are waiting and not frozen. For example, with 3 queued and FreezeEvents false, notify
     * runs so the queue can resume delivery. If frozen, the later setFreezeEvents(false) sends the
     * wake-up instead.
     */
    public void setDataEventEnabled(boolean dataEventEnabled) throws JposException {
        if (dataEventEnabled)
            logger.debug("setDataEventEnabled:enable enter");
        else
            logger.debug("setDataEventEnabled:disable enter");
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }
        // notify is only legal while holding the monitor of seqEvents, and the lock also keeps the
        // flag change and the count test together.
        synchronized (seqEvents) {
            if (dataEventEnabled != seqEvents.bDataEventEnabled) {
                seqEvents.bDataEventEnabled = dataEventEnabled;
                if (dataEventEnabled) {
                    if (!seqEvents.bFreezeEvents && (seqEvents.iDataEvents > 0)) {
                        seqEvents.notify();
                    }
                }
            }
        }
        logger.debug("setDataEventEnabled exit");
    }

    public boolean getDecodeData() throws JposException {
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }
        return bDecodeData;
    }

    public void setDecodeData(boolean decodeData) throws JposException {
        if (decodeData)
            logger.debug("setDecodeData:enable enter");
        else
            logger.debug("setDecodeData:disable enter");
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }
        bDecodeData = decodeData;
        // Before the first claim there is no driver, but the stored bDecodeData is passed on when
        // claim opens one.
        if (scannerimpl != null)
            scannerimpl.decodeData(decodeData);
        logger.debug("setDecodeData exit");
    }

    public boolean getDeviceEnabled() throws JposException {
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }
        // Enabled state is kept on seqEvents, where setDeviceEnabled changes it under that
        // object's lock.
        return seqEvents.bEnabled;
    }

    /**
     * Only the claiming instance may change the enabled state. The device is switched first and
     * the flag updated after it. Disabling resets PowerState to JPOS_PS_UNKNOWN.
     */
    public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
        if (deviceEnabled)
            logger.debug("setDeviceEnabled:enable enter");
        else
            logger.debug("setDeviceEnabled:disable enter");
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }
        // Because bClaimed is shared, a non-owner gets JPOS_E_CLAIMED when any other instance
        // holds the device and JPOS_E_NOTCLAIMED when none does.
        if (! bDeviceOwner) {
            if (! bClaimed)
                throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
            else
                throw new JposException(JPOS_E_CLAIMED, "Device is already claimed by another control instance");
        }
        synchronized (seqEvents) {
            if (deviceEnabled != seqEvents.bEnabled) {
                // If the driver call throws, the exception leaves the lock before bEnabled is
                // written, so the flag keeps its old value.
                if (scannerimpl != null)
                    scannerimpl.setEnabled(deviceEnabled);
                
                seqEvents.bEnabled = deviceEnabled;
                if (! deviceEnabled) {
                    iPowerState = JPOS_PS_UNKNOWN;
                }
            }
        }
        logger.debug("setDeviceEnabled exit");
    }

    public String getDeviceServiceDescription() throws JposException {
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }
        return strServiceDesc;
    }

    public int getDeviceServiceVersion() throws JposException {
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }
        // Under the A xxx yyy coding, 1014003 reads as major 1, minor 14, maintenance 3.
        return deviceServiceVersion;
    }

    public boolean getFreezeEvents() throws JposException {
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }
        return seqEvents.bFreezeEvents;
    }

    public void setFreezeEvents(boolean freezeEvents) throws JposException {
        if (freezeEvents)
            logger.debug("setFreezeEvents:enable enter");
        else
            logger.debug("setFreezeEvents:disable enter");
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }
        // Any change, freezing or unfreezing, wakes the queue thread so it re-checks whether it
        // may deliver.
        synchronized (seqEvents) {
            if (freezeEvents != seqEvents.bFreezeEvents) {
                seqEvents.bFreezeEvents = freezeEvents;
                    seqEvents.notify();
            }
        }
        logger.debug("setFreezeEvents exit");
    }

    public String getPhysicalDeviceDescription() throws JposException {
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }
        return strPhysicalDesc;
    }

    public String getPhysicalDeviceName() throws JposException {
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }
        return strPhysicalName;
    }

    public int getPowerNotify() throws JposException {
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }
        return iPowerNotify;
    }

    /**
     * Allowed only while the device is disabled. The value is sent to the driver first, if one
     * exists, and stored after that call returns.
     */
    public void setPowerNotify(int powerNotify) throws JposException {
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }
        if (seqEvents.bEnabled) {
            throw new JposException(JPOS_E_ILLEGAL, "Device is already enabled");
        }
        if ( iCapPowerReporting == JPOS_PR_NONE && powerNotify != 0) {
            throw new JposException(JPOS_E_ILLEGAL, "Service does not support power notifications");
        }
        if (scannerimpl != null)
            scannerimpl.SetPowerNotify(powerNotify);
        iPowerNotify = powerNotify;
    }

    public int getPowerState() throws JposException {
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }
        return iPowerState;
    }

    // Data Access Members
    public byte[] getScanData() throws JposException {
        // The length is logged before the open check, so a closed service still logs the last
        // event's size before throwing.
        logger.debug("getScanData,len:" + Integer.toString(abScanData.length));
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }

        return abScanData;
    }

    public byte[] getScanDataLabel() throws JposException {
        logger.debug("getScanDataLabel,len:" + Integer.toString(abScanDataLabel.length));
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }

        return abScanDataLabel;
    }

    public int getScanDataType() throws JposException {
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }

        return iScanDataType;
    }

    /**
     * No open check, so this reports JPOS_S_CLOSED before open and after close. Only open (IDLE)
     * and close (CLOSED) change iState.
     */
    public int getState() throws JposException {
        return iState;
    }

    // Service Methods

    public void checkHealth(int health) throws JposException {
        // Checks run in order: open, ownership, enabled, health level. Each failure also writes
        // strHealthText, so getCheckHealthText explains the most recent refusal.
        if (! bOpened) {
            strHealthText = "Service is not open";
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }

        // checks if device is claimed by this program
        if (!bDeviceOwner) {
            if (! bClaimed) {
                strHealthText = "Device is not claimed";
                throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
            } else {
                strHealthText = "Device is already claimed by another control instance";
                throw new JposException(JPOS_E_CLAIMED, strHealthText);
            }
        }

        if (! seqEvents.bEnabled) {
            strHealthText = "Device is not enabled";
            throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
        }

        // Any other level, such as JPOS_CH_INTERACTIVE, is refused.
        if (health != JPOS_CH_INTERNAL && health != JPOS_CH_EXTERNAL) {
            strHealthText = "Device only supports internal/external health checks";
            throw new JposException(JPOS_E_ILLEGAL, strHealthText);
        }

        boolean is_internal = (health == JPOS_CH_INTERNAL);
        // The driver's result is mapped: JPOS_E_OFFLINE stays OFFLINE, and any other non-success
        // code, for example JPOS_E_FAILURE, is reported as JPOS_E_TIMEOUT with "Not Responding".
        int result = scannerimpl.CheckHealth(health);
        if (result == JPOS_E_OFFLINE) {
            strHealthText = is_internal ? "Internal HCheck: Device is not online" : "External HCheck: Device is not online";
            throw new JposException(JPOS_E_OFFLINE, strHealthText);
        } else if (result != JPOS_SUCCESS) {
            strHealthText = is_internal ? "Internal HCheck: Not Responding" : "External HCheck: Not Responding";
            throw new JposException(JPOS_E_TIMEOUT, strHealthText);
        }
        strHealthText = is_internal ? "Internal HCheck: Successful" : "External HCheck: Successful";
    }

    /**
     * Waits for ownership by opening a new ScannerImpl every 500 ms. A timeout of -1 retries
     * forever, and values below -1 are rejected. The elapsed check runs after each failed attempt
     * and uses a strict "greater than", so a timeout of 1200 gives attempts near 0, 500, 1000 and
     * 1500 ms. The seqEvents lock is held for the whole loop, sleeps included, so other methods
     * that synchronize on seqEvents wait until claim returns. An interrupt ends the wait as a
     * timeout does.
     */
    public void claim(int timeout) throws JposException {
        logger.debug("claim enter");
        // check if the timeout value is valid
        if (timeout < -1) {
            logger.info("Invalid timeout value");
            last_claim_succ = false;
            throw new JposException(JPOS_E_ILLEGAL, "Invalid timeout value");
        }
        synchronized (seqEvents) {
            if (! bOpened) {
                last_claim_succ = false;
                logger.info("Service is not open");
                throw new JposException(JPOS_E_CLOSED, "Service is not open");
            }
            // If this instance already owns the device, the loop body never runs and claim
            // succeeds at once without reopening. With timeout 0, a first attempt that takes under
            // 1 ms is followed by a second one, because the elapsed test is strictly greater than.
            long            lStartTime = System.currentTimeMillis();

            // retry opening the device every 500 ms until claimed or timed out
            while (! bDeviceOwner)
            {
                // Each attempt builds a new driver from the current scnCfg, the queue and the
                // event source from the callbacks given to open.
                ScannerImpl scn = new ScannerImpl(scnCfg, seqEvents, ecbs.getEventSource());
                if (scn.open())
                { 
                    scannerimpl = scn;
                    // we've claimed the device
                    bClaimed = true;
                    bDeviceOwner = true;
                    // update the status after claim (only need to be updated onces)
                    scannerimpl.decodeData(bDecodeData);
                    scannerimpl.SetPowerNotify(iPowerNotify);
                    // Identity is read once per successful claim and reused by retrieveStatistics
                    // without asking the device again.
                    strDeviceID = scannerimpl.GetInfo(di_id);
                    strInterface = scannerimpl.GetInfo(di_interface);
                    strDeviceName = scannerimpl.GetInfo(di_name);
                    strFWV = scannerimpl.GetInfo(di_fwv);
                    strHWV = scannerimpl.GetInfo(di_hwv);
                    strSN = scannerimpl.GetInfo(di_sn);
                    strDate = scannerimpl.GetInfo(di_date);
                    // Mode is "JPOS / " followed by the interface name, or plain "JPOS" when the
                    // driver returns an empty interface.
                    if (strInterface.length() > 0)
                        strMode = "JPOS / " + strInterface;
                    else
                        strMode = "JPOS";
                    break;
                }
                // A failed driver is dropped before the wait so nothing holds it during the sleep.
                scn = null;

                if ((timeout >= 0) && ( ( System.currentTimeMillis() - lStartTime) > timeout ))
                    break;
                // Re-setting the interrupt flag lets the caller still see the interrupt after
                // claim throws its timeout.
                try { Thread.sleep(500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
            }
        }

        // Tested after the lock is released. Reaching here without ownership covers both the
        // timeout and the interrupt.
        if (!bDeviceOwner) {
            last_claim_succ = false;
            logger.info("Device is in use or does not exist");
            throw new JposException(JPOS_E_TIMEOUT, "Device is in use or does not exist");
        } else {
            last_claim_succ = true;
            logger.debug("claim exit");
        }
    }

    /**
     * Needs open and ownership. Queued events are cleared first and then the driver's input.
     */
    public void clearInput() throws JposException {
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }

        // checks if the device is claimed by this object
        if (!bDeviceOwner) {
            if (! bClaimed)
                throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
            else
                throw new JposException(JPOS_E_CLAIMED, "Device is already claimed by another control instance");
        }

        // Clear input
        seqEvents.ClearInput();
        scannerimpl.ClearInput();
    }

    /**
     * Only the data properties are reset, to the same values open gives them. Events already
     * queued are left alone.
     */
    public void clearInputProperties() throws JposException {
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }

        // checks if the device is claimed by this object
        if (!bClaimed) {
            throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
        }

        // Clear input properties
        abScanData = new byte[0];
        abScanDataLabel = new byte[0];
        iScanDataType = 0;
    }

    /**
     * The stop flag and notify go to the queue thread first. Disabling and releasing re-enter the
     * seqEvents monitor, which Java allows for the same thread. Their failures are ignored so
     * close always ends closed.
     */
    public void close() throws JposException {
        logger.debug("close enter");
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }

        // stops the event thread, disables and releases the device
        synchronized (seqEvents) {
            seqEvents.bStopThread = true;
            seqEvents.notify();

            try {
                if (seqEvents.bEnabled) {
                    setDeviceEnabled(false);
                }
                if (bDeviceOwner) {
                    release();
                }
            } catch (JposException e) {}
            seqEvents.Clear();
            bOpened = false;
            iState = JPOS_S_CLOSED;
        }
        logger.debug("close exit");
    }
    /**
     * Refused with JPOS_E_ILLEGAL in every state, even before open.
     */
    public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
        throw new JposException(JPOS_E_ILLEGAL, "Method is not supported by this service");
    }
    public void directIO(int command, int[] data, Object object) throws JposException {
        throw new JposException(JPOS_E_ILLEGAL, "Method is not supported by this service");
    }
    /**
     * The whole open runs under the seqEvents lock, so a second concurrent open sees bOpened only
     * after the first finishes.
     */
    public void open(String logicalName, EventCallbacks cb) throws JposException {
        logger.debug("open enter");
        // object cannot be opened twice
        synchronized (seqEvents) {
            if (bOpened) {
                logger.info("Service is already open");
                throw new JposException(JPOS_E_ILLEGAL, "Service is already open");
            }

            // retrieve logical device's properties
            jpe = JposServiceLoader.getManager().getEntryRegistry().getJposEntry(logicalName);
            if (jpe == null) {
                logger.info("Logical device could not be found");
                throw new JposException(JPOS_E_NOEXIST, "Logical device could not be found");
            }

            // Properties are reset on every open. The claim-time identity strings are not part of
            // this reset.
            ecbs = cb;
            seqEvents.bEnabled                  = false;
            seqEvents.bDataEventEnabled         = false;
            seqEvents.bFreezeEvents             = false;
            bAutoDisable                        = false;
            bCapCompareFWVer                    = false;
            bCapUpdateFW                        = false;
            bCapUpdateStats                     = false;
            bDecodeData                         = false;
            bDeviceOwner                        = false;
            strHealthText                       = "";
            abScanData                          = new byte[0];
            abScanDataLabel                     = new byte[0];
            iPowerNotify                        = 0;
            iPowerState                         = JPOS_PS_UNKNOWN;
            iScanDataType                       = 0;
            strPhysicalDesc = "";
            // retrieves the PhysicalDeviceDescription
            JposEntry.Prop prop = jpe.getProp("productDescription");
            if (prop != null) {
                strPhysicalDesc = prop.getValueAsString();
            }
            if (strPhysicalDesc.equals("")) {
                strPhysicalDesc = "HP Barcode Scanner";
            }
            strPhysicalName = "";
            prop = jpe.getProp("productName");
            if (prop != null) {
                strPhysicalName = prop.getValueAsString();
            }
            if (strPhysicalName.equals("")) {
                strPhysicalName = "HP Barcode Scanner";
            }

            // Unlike the integer settings, these keep their earlier value when the property is
            // absent, because scnCfg lives across opens.
            prop = jpe.getProp("AddonInfo");
            if (prop != null) scnCfg.strAddonInfo = prop.getValueAsString();

            prop = jpe.getProp("AddonFunc");
            if (prop != null) scnCfg.strAddonFunc = prop.getValueAsString();

            // Each integer setting comes from getIntProp, so an absent or unparsable property
            // becomes 0.
            scnCfg.iSuffix = getIntProp("Suffix", 0);
            scnCfg.ibMask = getIntProp("bMask", 0);
            scnCfg.ibLatch = getIntProp("bLatch", 0);
            scnCfg.iCallAfterRead = getIntProp("CallAfterRead", 0);
            scnCfg.iSleepTime = getIntProp("SleepTime", 0);

            // The port name picks icommtype by exact, case-sensitive match: "CDC" 1, "VCOM" 2,
            // "HID-POS" 3, "HID-KBW" 4, "HID" 5. Any other name, for example "COM3", or no port at
            // all leaves 0.
            scnCfg.strPortName = "";
            prop = jpe.getProp("port");
            if (prop != null) scnCfg.strPortName = prop.getValueAsString();
            scnCfg.icommtype = 0;
            if (scnCfg.strPortName.compareTo("") != 0) {
                if (scnCfg.strPortName.compareTo("CDC") == 0)
                    scnCfg.icommtype = 1;
                else if (scnCfg.strPortName.compareTo("VCOM") == 0)
                    scnCfg.icommtype = 2;
                else if (scnCfg.strPortName.compareTo("HID") == 0)
                    scnCfg.icommtype = 5;					
                else if (scnCfg.strPortName.compareTo("HID-POS") == 0)
                    scnCfg.icommtype = 3;
                else if (scnCfg.strPortName.compareTo("HID-KBW") == 0)
                    scnCfg.icommtype = 4;
            }
            scnCfg.iScannerType = getIntProp("ScannerType", 0);
            scnCfg.jpos113compatlayer = getIntProp("JPOS113CompatLayer", 0);
            scnCfg.baudrate = getIntProp("Baudrate", 0);
            int enableStatistics = getIntProp("EnableStatistics", 0);
            scnCfg.enableStatistics = enableStatistics;
            // Statistics reporting is advertised only when EnableStatistics is non-zero. For
            // example, "1" gives true, while absent or "yes" gives 0 and false.
            bCapStatsReporting = (enableStatistics != 0);
            strLogicalDeviceName = logicalName;
            // close sets bStopThread to true, so it is cleared here before the queue starts again.
            seqEvents.bStopThread = false;
            seqEvents.start();
            // bOpened is set last, so a failure earlier in open leaves the service closed.
            bOpened = true;
            // is in initialized state after open
            iState = JPOS_S_IDLE;
        }
        logger.debug("open exit");
    }
    /**
     * Needs open and ownership. A non-owner is told whether some other instance holds the claim.
     */
    public void release() throws JposException {
        logger.debug("release enter");
        // checks if the object is open
        if (! bOpened) {
            logger.info("Service is no open");
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }

        // checks if device is claimed by this program
        if (!bDeviceOwner) {
            if (! bClaimed) {
                logger.info("Service is not claimed");
                throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
            } else {
                logger.info("Device is already claimed by another control instance");
                throw new JposException(JPOS_E_CLAIMED, "Device is already claimed by another control instance");
            }
        }

        // disable and close the device before releasing it
        synchronized (seqEvents) {
            // Disabling goes through setDeviceEnabled, which itself needs bDeviceOwner, so the
            // ownership flags are cleared only after it. Errors from disable or driver close are
            // ignored and the claim is dropped regardless.
            try {
                if (seqEvents.bEnabled) {
                    setDeviceEnabled(false);
                }             
                if (scannerimpl != null)
                    scannerimpl.close();
            } catch (JposException e) {}
            bDeviceOwner = false;
            bClaimed = false;
        }
        logger.debug("release exit");
    }
    /**
     * Refused with JPOS_E_ILLEGAL in every state.
     */
    public void resetStatistics(String statisticsBuffer) throws JposException {
        throw new JposException(JPOS_E_ILLEGAL, "Method is not supported by this service");
    }


    /**
     * custom false writes a Parameter node (the mapu entries) and true a ManufacturerSpecific
     * node. Key and value are appended as given.
     */
    private void add_statistics_data(String key, String value, boolean custom) {
        if (! custom) {
            strBuffer.append("\t\t<Parameter>\n")
                .append("\t\t\t<Name>").append(key).append("</Name>\n")
                .append("\t\t\t<Value>").append(value).append("</Value>\n")
                .append("\t\t</Parameter>\n");
        } else {
            strBuffer.append("\t\t<ManufacturerSpecific>\n")
                .append("\t\t\t<Name>").append(key).append("</Name>\n")
                .append("\t\t\t<Value>").append(value).append("</Value>\n")
                .append("\t\t</ManufacturerSpecific>\n");
        }
    }
    
    /**
     * Statistics need open, ownership and an enabled device, checked in that order.
     */
    public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
        if (! bOpened) {
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }
        if (!bDeviceOwner) {
            if (! bClaimed)
                throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
            else
                throw new JposException(JPOS_E_CLAIMED, "Device is already claimed by another control instance");
        }
        if (! seqEvents.bEnabled) {
            throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
        }

        // The lock on this guards the shared maps and strBuffer against two callers building at
        // once.
        synchronized(this) {
            // Element 0 selects the output: "" gives all U and M entries, exactly "U_" or "M_"
            // gives one group, and anything else is read as a comma list of names. For example,
            // "GoodScanCount,SerialNumber" gives one Parameter and one ManufacturerSpecific node.
            // Unknown names are skipped.
            String input = statisticsBuffer[0];
            boolean get_u = false;
            boolean get_m = false;
            boolean get_sp = false;
            if (input.length() == 0) {
                get_u = true;
                get_m = true;
            } else if (input.equals("M_")) {
                get_m = true;
            } else if (input.equals("U_")) {
                get_u = true;
            } else
                get_sp = true;
            // Timestamp as month/day/year with 24-hour time to the minute, taken when the
            // statistics are built.
            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            Calendar cal = Calendar.getInstance();
            String str_time = dateFormat.format(cal.getTime());
			
            mapu.put("CommunicationErrorCount", to_str(scannerimpl.GetCommuErrorCount()));
            mapu.put("GoodScanCount",           to_str(scannerimpl.GetGoodScanCount()));
            mapu.put("HoursPoweredCount",       ""); // not used on this device

            // These go through the public getters, whose open checks already passed above, so they
            // return the current property values.
            mapm.put("AutoDisable",                to_str(getAutoDisable()));
            mapm.put("Bus",                        "Unknown");
            mapm.put("CapCompareFirmwareVersion",  to_str(getCapCompareFirmwareVersion()));
            mapm.put("CapPowerReporting",          to_str(getCapPowerReporting()));
            mapm.put("CapStatisticsReporting",     to_str(getCapStatisticsReporting()));
            mapm.put("CapUpdateFirmware",          to_str(getCapUpdateFirmware()));
            mapm.put("CapUpdateStatistics",        to_str(getCapUpdateStatistics()));
            mapm.put("CheckHealthText",            getCheckHealthText());
            mapm.put("Claimed",                    to_str(getClaimed()));
            mapm.put("Connected",                  to_str(scannerimpl.IsConnected()));
            mapm.put("DataCount",                  to_str(getDataCount()));
            mapm.put("DataEventEnabled",           to_str(getDataEventEnabled()));
            mapm.put("DeviceCategory",             "Scanner");
            // read Device information from JavaPOS adapter or Device
            mapm.put("DeviceControlDescription",   strDeviceControlDescription);
            mapm.put("DeviceControlVersion",       strDeviceControlVersion);
            mapm.put("DeviceEnabled",              to_str(getDeviceEnabled()));
            mapm.put("DeviceID",                   strDeviceID);
            // Two keys repeat values under other names, "Device ID" beside "DeviceID" and "LDN"
            // beside "LogicalDeviceName", so a name request matches either.
            mapm.put("Device ID",                  strDeviceID);
            mapm.put("DeviceServiceDescription",   getDeviceServiceDescription());
            mapm.put("DeviceServiceVersion",       to_str(getDeviceServiceVersion()));
            mapm.put("FirmwareRevision",           strFWV);
            mapm.put("FreezeEvents",               to_str(getFreezeEvents()));
            mapm.put("ID",                         "");         // not used on this device
            mapm.put("InformationLastUpdated",     str_time);
            mapm.put("InstallDate",                "");         // not used on this device
            mapm.put("InstanceID",                 "");         // not used on this device
            mapm.put("LastClaimAttempt",           last_claim_succ? "Successful": "Failed");
            mapm.put("LogicalDeviceName",          strLogicalDeviceName);
            mapm.put("LDN",                        strLogicalDeviceName);
            mapm.put("ManufactureDate",            strDate);
            mapm.put("ManufacturerName",           "HP Inc.");
            mapm.put("MechanicalRevision",         strHWV);
            mapm.put("Mode",                       strMode);
            mapm.put("ModelName",                  strDeviceName);
            mapm.put("OutputID",                   "");         // not used on this device
            mapm.put("PhysicalDeviceDescription",  getPhysicalDeviceDescription());
            mapm.put("PhysicalDeviceName",         getPhysicalDeviceName());
            mapm.put("PowerNotify",                to_str(getPowerNotify()));
            mapm.put("PowerState",                 to_str(getPowerState()));
            mapm.put("RetailWMIProviderVersion",   "");         // not used on this device
            mapm.put("SerialNumber",               strSN);
            mapm.put("ServiceStatus",              "Running");
            mapm.put("State",                      to_str(getState()));
            mapm.put("UnifiedPOSVersion",          "1.14");

            // Clearing the buffer stops output from an earlier call from leaking into this one.
            strBuffer.setLength(0);
            strBuffer.append("<?xml version=\"1.0\" ?>\n");
            strBuffer.append("<UPOSStat version=\"1.14.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""+
                             " xmlns=\"http://www.nrf-arts.org/UnifiedPOS/namespace/\""+
                             " xsi:schemaLocation=\"http://www.nrf-arts.org/UnifiedPOS/namespace/UPOSStat.xsd\">\n");

            // Add Event node
            strBuffer.append("\t<Event>\n");

            String key, value;
            boolean custom;
            int i, cc = 0;
            // cc counts entries written across all groups. From the second entry on, an extra
            // newline is added, and since each node already ends with a newline this leaves a
            // blank line between entries.
            if (get_u)
                for (Map.Entry<String, String> entry : mapu.entrySet()) {
                    if (++cc >= 2) strBuffer.append("\n");
                    add_statistics_data(entry.getKey(),   entry.getValue(),   false);
                }

            if (get_m)
                for (Map.Entry<String, String> entry : mapm.entrySet()) {
                    if (++cc >= 2) strBuffer.append("\n");
                    add_statistics_data(entry.getKey(),   entry.getValue(),   true);
                }

            // A name is looked up in mapu first, so it becomes a Parameter if standard and a
            // ManufacturerSpecific node otherwise.
            if (get_sp) {
                String []inputs = input.split(",");
                for ( i = 0; i < inputs.length; i++ ) {
                    key = inputs[i];
                    value = mapu.get(key);
                    custom = false;
                    if (value == null) {
                        value = mapm.get(key);
                        custom = true;
                        if (value == null)
                            continue;
                    }
                    if (++cc >= 2) strBuffer.append("\n");
                    add_statistics_data(key, value, custom);
                }
            }
			
            strBuffer.append("\t</Event>\n");

            // Add Equipment node
            strBuffer.append("\t<Equipment>\n")
                .append("\t\t<UnifiedPOSVersion>1.14</UnifiedPOSVersion>\n")
                .append("\t\t<DeviceCategory UPOS=\"Scanner\"/>\n")
                .append("\t\t<ManufacturerName>HP Inc.</ManufacturerName>\r\n")
                .append("\t\t<ModelName>").append(strDeviceName).append("</ModelName>\n")
                .append("\t\t<SerialNumber>").append(strSN).append("</SerialNumber>\n")
                .append("\t\t<ManufactureDate>").append(strDate).append("</ManufactureDate>\n")
                .append("\t\t<MechanicalRevision>").append(strHWV).append("</MechanicalRevision>\n")
                .append("\t\t<FirmwareRevision>").append(strFWV).append("</FirmwareRevision>\n")
                .append("\t\t<Interface>").append(strInterface).append("</Interface>\n")
                .append("\t\t<InstallationDate>").append("").append("</InstallationDate>\n")
                .append("\t</Equipment>\n");
            strBuffer.append("</UPOSStat>\n");
            // The XML is returned by replacing element 0 of the caller's array.
            statisticsBuffer[0] = strBuffer.toString();
        }
    }

    public void updateFirmware(String firmwareFileName) throws JposException {
        throw new JposException(JPOS_E_ILLEGAL, "Method is not supported by this service");
    }
    public void updateStatistics(String statisticsBuffer) throws JposException {
        throw new JposException(JPOS_E_ILLEGAL, "Method is not supported by this service");
    }

    /**
     * Nothing to free; the method exists to satisfy the service interface.
     */
    public void deleteInstance() throws JposException {}

    // Implement ScanEventPool
    @Override
    public void receiveScanData() {
        // disable the scanner automatically after scanning
        if (bAutoDisable) {
            // Failures from the automatic disable are ignored, for example when ownership was
            // lost.
            try { setDeviceEnabled(false);
            } catch (JposException e) {}
        }
    }

    @Override
    public void change_powerstate(int newstate) {
        // Only JPOS_PS_ONLINE, OFF, OFFLINE and OFF_OFFLINE are stored. Other values leave
        // PowerState unchanged.
        if (newstate >= JPOS_PS_ONLINE && newstate <= JPOS_PS_OFF_OFFLINE) {
            // JPOS_PS_UNKNOWN falls outside this range, so it is never stored here; only
            // setDeviceEnabled(false) and open return PowerState to unknown.
            iPowerState = newstate;
        }
    }
 
    @Override
    public void handleScanEvent(ScanEventQueueElem seqElem) {
        int i, nDataLen, nabScanDataLen;
        logger.trace("handleScanEvent enter");
        // Reading ecbs once into a local keeps the null test and the fire calls on the same
        // callbacks object. With no callbacks the event is dropped.
        EventCallbacks ecb = ecbs;
        if (ecb != null) {
            // 0 - data, 1 - direct IO, 2 - error, 3 - status update
            switch (seqElem.iEventType)
            {
            case 0:
                if (bDecodeData) {
                    iScanDataType = seqElem.iScanType;
                    // The label is copied only while decoding is on. Otherwise type 0 and an empty
                    // label are set, so values from an earlier decoded scan do not persist.
                    nDataLen = seqElem.abScanDataLabel.length;
                    abScanDataLabel = new byte[nDataLen];
                    for (i = 0; i < nDataLen; i++) abScanDataLabel[i] = seqElem.abScanDataLabel[i];
                } else {
                    iScanDataType = 0;
                    abScanDataLabel = new byte[0];
                }
                nabScanDataLen = seqElem.abScanData.length;
                // The scan bytes are copied into new arrays before the event fires, so an
                // application reading getScanData in its data handler sees this event's bytes.
                abScanData = new byte[nabScanDataLen];
                for (i = 0; i < nabScanDataLen; i++) abScanData[i] = seqElem.abScanData[i];
                ecb.fireDataEvent((DataEvent)seqElem.jpe);
                break;

            case 1:
                ecb.fireDirectIOEvent((DirectIOEvent)seqElem.jpe);
                break;

            case 2:
                ecb.fireErrorEvent((ErrorEvent)seqElem.jpe);
                break;

            case 3:
                ecb.fireStatusUpdateEvent((StatusUpdateEvent)seqElem.jpe);
                break;
            }
        }
        logger.trace("handleScanEvent exit");
    }

    /**
     * Parses with Integer.parseInt, so "12" gives 12, while "0x10", " 5" or an empty string fall
     * back to defValue, as does an absent property. Requires jpe to be set by open.
     */
    private int getIntProp(String propName, int defValue) {
       int i = defValue;
       JposEntry.Prop prop = jpe.getProp(propName);
       if (prop != null) {
           try {
               i = Integer.parseInt( prop.getValueAsString() );
           } catch (Exception e) {
               i = defValue;
           }
       }
       return i;
    }
};
