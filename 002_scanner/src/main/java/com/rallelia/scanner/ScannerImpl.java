/*
 * Runs a scanner through ScannerJni native calls and feeds the shared ScanEventQueue. open starts
 * the native session, claims the device, leaves it disabled and starts a polling thread. Every 100
 * ms that thread drains pending native events: barcode reads become data events, and power or
 * firmware-update codes become status events. close sets bClose, closes the native session and
 * waits up to about 5 s for the thread to report it has stopped. The poller takes seq's lock and
 * then this object's lock, and close takes this lock to call Close, so native calls from the two
 * threads do not overlap.
 */
package com.rallelia.scanner;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.StatusUpdateEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ScannerImpl implements ScannerDvc
{   
    /**
     * Action codes passed as the first argument of ScannerJni.Action; queries use 0 to 4 and
     * commands use 20 to 23.
     */
    private final static int act_get_scandatatype = 0;
    private final static int act_get_event_count = 1;
    private final static int act_get_event = 2;
    private final static int act_is_connected = 3;
    private final static int act_get_commu_error_count = 4;
    private final static int act_enable_device = 20;
    private final static int act_enable_decode = 21;    
    private final static int act_check_health = 22;    
	private final static int act_set_power_notify=23;


	
    private ScannerEventThread thdScannerEvt;
    private ScannerJni scannerjni;
    private ScanEventQueue seq;
    /**
     * Source object given to every DataEvent and StatusUpdateEvent the polling thread builds.
     */
    private Object evtSrc;
    /**
     * Stays true until open succeeds, and close sets it again; the polling thread reads it to
     * decide when to stop.
     */
    private boolean bClose = true;
    private boolean bEnabled = false;
    /**
     * Set just before the polling thread starts and cleared as its run method exits; close waits
     * on this flag.
     */
    private boolean bRunning = false;
    private boolean bOpened = false;

    private ScannerConf scanconf;
    /**
     * An empty logger name gives log4j's root logger.
     */
    private static Logger logger = LogManager.getLogger("");
    /**
     * Incremented by the polling thread once for each native event that returns 1 (barcode data).
     */
    private int good_count = 0;
    
    /**
     * Only stores references; no native call is made until open.
     */
    protected ScannerImpl(ScannerConf scancfg, ScanEventQueue scanEQ, Object sObj)
    {        
        seq = scanEQ;
        evtSrc = sObj;   
        bOpened = false;
        bClose = true;
        bEnabled = false;        
        scannerjni = new ScannerJni( this );
        scanconf = scancfg;
    }
    
    public int GetGoodScanCount()
    {        
        return good_count;
    }
    
    public int GetCommuErrorCount()
    {        
        return scannerjni.Action(act_get_commu_error_count,0);
    }

    
    public String GetInfo(int index)
    {        
        return scannerjni.GetInfo(index);
    }

    /**
     * The level is passed straight to the native layer, and its integer result is returned
     * unchanged.
     */
    public int CheckHealth(int nLevel)
    {        
		return scannerjni.Action(act_check_health,nLevel);
    }

	/**
	 * The native result is discarded, so the caller cannot see a failure.
	 */
	public void SetPowerNotify(int value)
	{        
		scannerjni.Action(act_set_power_notify,value);
	}	
	
   
    /**
     * Returns true at once if already open. Any failure is swallowed, including a nonzero claim
     * result, which is thrown as a JposException and caught below. In that case close undoes the
     * partial open and false is returned.
     */
    public boolean open()
    {
        logger.trace("impl::open  enter");
    	boolean bRet = false;
        synchronized(this)
        {      

            if(bOpened) return true;
                  
            try
            {
                // Open3 signals success with 0. The six scanconf values must stay in this argument
                // order.
                bOpened = ( 0 == scannerjni.Open3(
                			scanconf.iScannerType, 
                            scanconf.icommtype,
                            scanconf.iportNo,
                            scanconf.baudrate,  
                            scanconf.jpos113compatlayer,      
                            scanconf.enableStatistics)
                          );                
                if(bOpened)
                {
                   logger.trace("impl::open  ClaimDevice");
                	// A claim timeout argument of 100 is passed. A nonzero result is used as the
                	// JposException error code.
                	int nret = scannerjni.ClaimDevice( 100);
                    if(nret != 0)
                    {
                    	logger.trace("impl::open  ClaimDevice failed");
                    	throw new JposException( nret, "Device claim false");
                    }                                
                	logger.trace("impl::open  ClaimDevice succ");

                	// bEnabled is false here, so this makes no native call; the device starts
                	// disabled.
                	setEnabled(false);
                    
                    // bClose must be cleared before the thread starts, or its loop would exit at
                    // once. bRunning is set first, so a close right after open waits for the
                    // thread.
                    bClose = false;
                    bRunning = true;
                    thdScannerEvt = new ScannerEventThread( this);
                    thdScannerEvt.start();
                    bRet = true;
                }
            }
            catch (Exception e)
            {
            }

            // Reached on every failure path. The close call releases the native session only if
            // Open3 had succeeded; bRunning is still false, so it does not wait.
            if(!bRet)
            {
                 close();
            }
        	
        }
        logger.trace("impl::open  exit");
        return bRet;
    }

	public void close()
    {
    	logger.trace("impl::close  enter");
        // The polling thread holds this lock during its native calls, so Close cannot run in the
        // middle of a drain. Afterward the poller sees bClose and breaks.
        synchronized(this)
        {           
        	bClose = true;        
            if(bOpened)
            {
            	scannerjni.Close();
                bOpened = false;
            }
        }

        // Each wait ends on a notify on seq (ScanEventQueue.addTail notifies it) or after 50 ms.
        // After 100 rounds, about 5 s, close returns even if the thread is still running.
        if(bRunning)
        {
            synchronized(seq)      // wait on seq for the event thread to stop
            {
                for(int i=0; (i < 100) && bRunning; i++)
                {
                    try
                    {
                        seq.wait(50);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
        }

        synchronized(this)
        {
            // Cleared without a native disable call, so the next open starts from the disabled
            // state.
            bEnabled = false;
        }
       
		logger.trace("impl::close  exit");
    }

    public boolean getEnabled()
    {
        logger.trace("impl::getEnabled");
        return bEnabled;
    }

    public boolean IsConnected()
    {
    	// Any nonzero native result counts as connected.
    	if( scannerjni.Action(act_is_connected,0) != 0)
        {
            return true;
        }
    	return false;
    }
    

    /**
     * Throws JPOS_E_CLOSED before open. When enabling, the native results JPOS_E_NOHARDWARE,
     * JPOS_E_OFFLINE and JPOS_E_TIMEOUT are thrown as they are and any other nonzero result
     * becomes JPOS_E_FAILURE, leaving bEnabled unchanged. When disabling, the native result is
     * ignored.
     */
    public void setEnabled(boolean enabled) throws JposException
    {
        logger.trace("impl::setEnabled enter");
        if( !bOpened )
        {
        	throw new JposException(JposConst.JPOS_E_CLOSED, "Service is not open");        	
        }
        
        synchronized(this)
        {
            // Only a real change of state reaches the native layer; setting the current value
            // again does nothing.
            if(enabled != bEnabled)
            {
            	int ret = scannerjni.Action(act_enable_device, enabled?1:0);
            	if( enabled )
            	{
            		switch( ret )
            		{
            			case 0:
            				break;
            			case JposConst.JPOS_E_NOHARDWARE:
            				throw new JposException(JposConst.JPOS_E_NOHARDWARE, "Device is not exist");
            			case JposConst.JPOS_E_OFFLINE:
            				throw new JposException(JposConst.JPOS_E_OFFLINE, "Device is not online");            				
            			case JposConst.JPOS_E_TIMEOUT:
            				throw new JposException(JposConst.JPOS_E_TIMEOUT, "Device is not reponsed");
            			default:
            				throw new JposException(JposConst.JPOS_E_FAILURE, "setEnabled operation failed");
            		}
            	}
                bEnabled = enabled;
            }
        }
        
        logger.trace("impl::setEnabled exit");
    }

    /**
     * Does nothing when not open, whereas setEnabled throws in that case; the native result is
     * discarded.
     */
    public void decodeData(boolean enabled)
	{
    	logger.trace("impl::decodeData enter");
		if( bOpened )
		{
			scannerjni.Action( act_enable_decode, enabled ?1:0 );
		}
		logger.trace("impl::decodeData exit");	
	}
	
    /**
     * Clears only the native input. Events already in ScanEventQueue stay queued.
     */
    public void ClearInput()
    {
    	logger.trace("impl::ClearInput enter");
        scannerjni.ClearInput();
    	logger.trace("impl::ClearInput exit");	
    }
    
    /**
     * Runs until bClose is set. Each round it holds seq and then the ScannerImpl lock while it
     * drains every pending native event into the queue, then sleeps outside the locks. A
     * non-runtime exception ends the loop, and bRunning is cleared last on every path.
     */
    class ScannerEventThread extends Thread
    {
        private ScannerImpl scannerimpl;

        protected ScannerEventThread(ScannerImpl newScanner)
        {
            scannerimpl = newScanner;
        }

        public void run()
        {
            try
            {
                int ret;
                while(!scannerimpl.bClose)
                {
                    try
                    {
                        synchronized(scannerimpl.seq)
                        {
                            // Rechecked after each lock is acquired, because close may have set
                            // bClose while this thread was waiting.
                            if(scannerimpl.bClose) break;    // check again after seq lock was acquired to ensure we don't use scannerjni after its deallocation

                            synchronized(scannerimpl)
                            {
                                if(scannerimpl.bClose) break;
                            
                                // act_get_event_count is asked again after each act_get_event, so
                                // events that arrive during the drain are handled in this same
                                // round.
                                while( scannerimpl.scannerjni.Action(act_get_event_count,0) > 0)
                                {
                                    // Returns a code: 1 means barcode data is ready; JPOS
                                    // status-update values in the two ranges below are queued; any
                                    // other code is dropped.
                                    ret = scannerimpl.scannerjni.Action(act_get_event,0);
                                    if(ret == 1)    // barcode data available
                                    {
                                        good_count++;
                                        DataEvent dataEvent = new DataEvent(evtSrc, 0);
                                        ScanEventQueueElem tmpseqElem = new ScanEventQueueElem(dataEvent, 0);    // data event

                                        // Index 0 fills abScanData and index 1 fills
                                        // abScanDataLabel. If either array is null, the length
                                        // reads below throw, the catch logs it, and this event is
                                        // lost.
                                        tmpseqElem.abScanData = scannerimpl.scannerjni.GetPropertyData(0);           
                                        tmpseqElem.abScanDataLabel = scannerimpl.scannerjni.GetPropertyData(1);            

                                        tmpseqElem.iScanType = scannerimpl.scannerjni.Action( act_get_scandatatype,0);
                                    
                                        tmpseqElem.iDataLength = tmpseqElem.abScanData.length;
                                        tmpseqElem.iDataLabelLength = tmpseqElem.abScanDataLabel.length;
    
                                        // Every data event queued here has a type length of 1 and
                                        // non-BCD data.
                                        tmpseqElem.iTypeLength = 1;
                                        tmpseqElem.bIsBCD = false;
                                        // addTail drops a data event when the queue's bEnabled is
                                        // false. Otherwise it calls receiveScanData before linking
                                        // the event.
                                        scannerimpl.seq.addTail( tmpseqElem);    
                                    }
                                    else if (ret >= JposConst.JPOS_SUE_POWER_ONLINE && ret <= JposConst.JPOS_SUE_POWER_OFF_OFFLINE
                                            || ret >= JposConst.JPOS_SUE_UF_PROGRESS && ret <= JposConst.JPOS_SUE_UF_COMPLETE_DEV_NOT_RESTORED)
                                    {
                                        // Power codes from JPOS_SUE_POWER_ONLINE to
                                        // JPOS_SUE_POWER_OFF_OFFLINE are forwarded to
                                        // change_powerstate before they are queued.
                                        // Firmware-update codes are only queued.
                                        if(ret >= JposConst.JPOS_SUE_POWER_ONLINE && ret <= JposConst.JPOS_SUE_POWER_OFF_OFFLINE)    // power state change
                                        {
                                            seq.change_powerstate(ret);
                                        }
                            
                                        StatusUpdateEvent event = new StatusUpdateEvent(evtSrc, ret);
                                        // Type 3 marks a status event. ScanEventQueue.ClearInput
                                        // keeps these events, and its dispatch thread sends them
                                        // without waiting for bDataEventEnabled.
                                        ScanEventQueueElem tmpseqElem = new ScanEventQueueElem(event, 3);    // status event
                                        seq.addTail(tmpseqElem);
                                    }                                
                                }
                            }

                        }
                    }
                    catch (RuntimeException e)
                    {
                        // A failed poll loses what it was reading, not the thread: log it and go on.
                        logger.error("impl::ScannerEventThread poll failed", e);
                    }
                    // Sleeping outside both locks lets close and other synchronized methods run
                    // between polls. An interrupt here ends the loop through the outer catch.
                    Thread.sleep(100);
                }
            }
            catch (Exception e)
            {
            }
            // close's wait loop watches this flag.
            scannerimpl.bRunning = false;
        }
    }

}
