package com.rallelia.scanner;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;
import jpos.services.ScannerService113;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/** Scanner Service class.
 * 
 * This class is the implementation of the JavaPOS Scanner
 * service.  Like all JavaPOS implementations, it 
 * implements an interface -- in this case, the ScannerService113 
 * interface defined in the JavaPOS specification.
 *
 */
public class ScannerSvc implements ScannerService113 , JposConst, ScanEventPool  {

	//---------------------------------------------
	// Class Scope (“static”) variables
	//---------------------------------------------
	//    Class constants:
	//---------------------------------------------
	protected static final int iServiceVer = 1013000;
	//---------------------------------------------
	//    Shared class variables:
	//---------------------------------------------
	protected static boolean bClaimed = false;	//!< is device CLAIMED (by ANY instance!)
	//---------------------------------------------
	// Object (instance) Scope variables
	//---------------------------------------------
	//    Object variables:
	//---------------------------------------------
	protected boolean bAutoDisable = false;		//!< Auto disable
	protected boolean bCapCompareFWVer = false;	//!< Compare firmware 
	protected boolean bCapStatsReporting = false;	//!< Statistics reporting capability
	protected boolean bCapUpdateFW = false;		//!< Update firmware
	protected boolean bCapUpdateStats = false;	//!< Update statistics
	protected boolean bDecodeData = false;		//!< Allow data decoding
	protected boolean bDeviceOwner = false;		//!< IS THIS instance the device owner?
	protected boolean bOpened = false;		//!< Is device OPEN?
	protected String  strHealthText = "";		//!< Text returned by CheckHealth()
	protected String  strPhysicalDesc = null;	//!< Physical device description
	protected String  strPhysicalName = null;	//!< Physical device name
	protected String  strServiceDesc = "Serial/USB Scanner Service Driver";		//!< Service description read-only
	protected byte[]  abScanData = new byte[0];		//!< Scan data field
	protected byte[]  abScanDataLabel = new byte[0];//!< Scan data label
	/**
	 * open() moves this to JPOS_S_IDLE and close() moves it back.
	 */
	protected int     iState = JPOS_S_CLOSED;		//!< State constant
	protected int     iCapPowerReporting = JPOS_PR_NONE;	//!< Power reporting capability
	protected int     iPowerNotify = JPOS_PN_DISABLED;			//!< Power notification
	protected int     iPowerState = JPOS_PS_UNKNOWN;	//!< Power state of the device
	protected int     iScanDataType = 0;	//!< Scan data type
	protected ScanEventQueue seqEvents = null;			//!< Scan Event pool
	protected JposEntry jpe = null;								//!< Entry in the JavaPOS Entry Registry
	protected EventCallbacks ecbs = null;							//!< Event Callbacks
	protected ScannerDvc scnDvc = null;		//!< IMPLEMENTATION device object
	protected ScannerConf scnCfg = null;	//!< Driver config data
	static Logger logger = Logger.getLogger(ScannerSvc.class);
	
	
	//---------------------------------------------
	//    Class constructor:
	//---------------------------------------------
	public ScannerSvc() {
		super();
		
		// Create the event queue for the service.  Events are put
		//  in the queue and handed back to this class for delivery.
		seqEvents = new ScanEventQueue(this);

		// Placeholder configuration until open() copies the registry entry's port, type and option
		// values into this object.
		scnCfg = new ScannerConf("COM", 1);

		// log4j reads this file by a path relative to the working directory, and every new service
		// instance reconfigures logging again.
		PropertyConfigurator.configure("log4j.properties");
	}


	//-----------------------------------------------------
	// JavaPOS Properties
	//    (from JavaPOS Base common definition)
	//-----------------------------------------------------
	//--------------------------------
	// AutoDisable property
	//   indicates whether device is automatically disabled 
	//     when a scan data event occurs
	//--------------------------------
	public boolean getAutoDisable() throws JposException
	{
		if (bOpened) {
			return bAutoDisable;
		} else{
			  throw new JposException(JPOS_E_CLOSED, "Service is not open");		 
		}
	}		
	
	public void setAutoDisable(boolean autoDisable) throws JposException
	{
		if (bOpened) {
			bAutoDisable = autoDisable;
		} else{
			  throw new JposException(JPOS_E_CLOSED, "Service is not open");		 
		}
	}

	//--------------------------------
	// CapCompareFirmwareVersion property
	//   indicates whether the service implements CompareFirmwareVersion
	//--------------------------------
	public boolean getCapCompareFirmwareVersion() throws JposException
	{
	    if (bOpened) {
	        return bCapCompareFWVer;
	    } else {
	        throw new JposException(JPOS_E_CLOSED, "Service is not open");
	    }
	}

	//--------------------------------
	// CapPowerReporting property
	//   this property indicates if and how the Device can report Power Status.
	//--------------------------------
	public int getCapPowerReporting() throws JposException
	{
	    if (bOpened) {
	        return iCapPowerReporting;
	    } else {
	        throw new JposException(JPOS_E_CLOSED, "Service is not open");
	    }
	}

	//--------------------------------
	// CapStatisticsReporting property
	//   indicates whether the scanner device can report statistics
	//--------------------------------
	public boolean getCapStatisticsReporting() throws JposException
	{
	    if (bOpened) {
	        return bCapStatsReporting;
	    } else {
	        throw new JposException(JPOS_E_CLOSED, "Service is not open");
	    }
	}

	//--------------------------------
	// CapUpdateFirmware property
	//   indicates whether the device can load firmware updates
	//--------------------------------
	public boolean getCapUpdateFirmware() throws JposException
	{
	    if (bOpened) {
	        return bCapUpdateFW;
	    } else {
	        throw new JposException(JPOS_E_CLOSED, "Service is not open");
	    }
	}

	//--------------------------------
	// CapUpdateStatistics property
	//   indicates whether the device statistics can be updated
	//--------------------------------
	public boolean getCapUpdateStatistics() throws JposException
	{
	    if (bOpened) {
	        return bCapUpdateStats;
	    } else {
	        throw new JposException(JPOS_E_CLOSED, "Service is not open");
	    }
	}

	//--------------------------------
	// CheckHealthText property
	//   text returned from the CheckHealth method
	//--------------------------------
	public String getCheckHealthText() throws JposException
	{
	    if (bOpened) {
	        return strHealthText;
	    } else {
	        throw new JposException(JPOS_E_CLOSED, "Service is not open");
	    }
	}

	//--------------------------------
	// Claimed property
	//   true if the device is claimed
	//--------------------------------
	public boolean getClaimed() throws JposException 
	{
		if (bOpened) {
			// bClaimed is static, so this reports true for every instance while any instance owns
			// the device, not just for the owner.
			return bClaimed;
		} else{
			  throw new JposException(JPOS_E_CLOSED, "Service is not open");
		}
	}

	//--------------------------------
	// DataCount property
	//   contains the number of data items that are currently in the input buffer and ready to be read
	//--------------------------------
	public int getDataCount() throws JposException 
	{
		if (bOpened) {
			// Unlike the other getters, this returns 0 rather than throwing when the service is
			// closed.
			return seqEvents.iDataEvents;
		} else{
			  return 0;
		}
	}

	//--------------------------------
	// DataEventEnabled property
	//   enables or disables the delivery of data events
	//--------------------------------
	public boolean getDataEventEnabled() throws JposException 
	{
		if (bOpened) {
			return seqEvents.bDataEventEnabled;
		} else{
			  throw new JposException(JPOS_E_CLOSED, "Service is not open");
		}
	}

	public void setDataEventEnabled(boolean dataEventEnabled) throws JposException
	{
		
		if (!bOpened) {throw new JposException(JPOS_E_CLOSED, "Service is not open");}
		
		synchronized(seqEvents)
		{
			// Only a real change touches the queue. Enabling wakes the event thread only if data
			// events are waiting and delivery is not frozen.
			if (dataEventEnabled != seqEvents.bDataEventEnabled) 
			{
				seqEvents.bDataEventEnabled = dataEventEnabled;
				// Wake the event thread if data events are pending
				//  and events are not frozen.
				if (dataEventEnabled && ! seqEvents.bFreezeEvents && (seqEvents.iDataEvents > 0)) {
					
					seqEvents.notify();
					}
				}
			}
	}

    //--------------------------------
	// DecodeData property
	//   whether scan data is decoded into label data and type
    //--------------------------------
	public boolean getDecodeData() throws JposException
	{
		if (bOpened) {
			return bDecodeData;
		} else{
			  throw new JposException(JPOS_E_CLOSED, "Service is not open");
		}
	}

    public void setDecodeData(boolean decodeData) throws JposException
    {
    	// Set and pass on to the device:
		if (bOpened) {
			bDecodeData = decodeData;
			// The flag is stored, and forwarded to the device once claimed (claim hands on the
			// stored value), so handleScanEvent and the device agree on whether label data is
			// produced.
			if (scnDvc != null) {
				scnDvc.decodeData(decodeData);
			}
		} else{ 
			throw new JposException(JPOS_E_CLOSED, "Service is not open");
		}
    }
    
    //--------------------------------
	// DeviceEnabled property
	//   this property controls whether the device is ready for input.
    //--------------------------------
    public boolean getDeviceEnabled() throws JposException
    {
    	if (bOpened) {
    		return seqEvents.bEnabled;
    	} else{
    		throw new JposException(JPOS_E_CLOSED, "Service is not open");
    	}
    }

	public void setDeviceEnabled(boolean deviceEnabled) throws JposException
	{
		if (bOpened) {
			// Only the owning instance may enable. Otherwise the static bClaimed picks the error:
			// NOTCLAIMED when nobody owns the device, CLAIMED when another instance does.
			if (bDeviceOwner)
			{
				synchronized(seqEvents)
				{
					// Java monitors are reentrant, so close() and release() can call this while
					// already holding seqEvents.
					if (deviceEnabled != seqEvents.bEnabled)
					{
						seqEvents.bEnabled = deviceEnabled;
						if (scnDvc != null)  {
							scnDvc.setEnabled(deviceEnabled);
						}
  					}	
				}
			} else{
				if (! bClaimed) {
					throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
				} else{ 
					throw new JposException(JPOS_E_CLAIMED, "Device is already claimed by another control instance");
				}
			}
		} else{
			throw new JposException(JPOS_E_CLOSED, "Service is not open");
		}
	}

	public String getDeviceServiceDescription() throws JposException
	{
	    if (bOpened) {
	    	return strServiceDesc; 
	    } else{
	    	throw new JposException(JPOS_E_CLOSED, "Service is not open");
	    }
	}
	
	public int getDeviceServiceVersion() throws JposException
	{
	    if (bOpened) {
	    	// Under the JavaPOS rule major*1000000 + minor*1000 + build, 1013000 reads as 1.13.0,
	    	// matching ScannerService113.
	    	return iServiceVer; 
	    } else{
	    	throw new JposException(JPOS_E_CLOSED, "Service is not open");
	    }
	}

	//--------------------------------
	// FreezeEvents property
	//   this property can be set by the application to temporarily stop event delivery to the application.
	//--------------------------------
	public boolean getFreezeEvents() throws JposException
	{
		if (bOpened) {
			return seqEvents.bFreezeEvents;
		} else{
			throw new JposException(JPOS_E_CLOSED, "Service is not open");
	    }
	}
    
    public void setFreezeEvents(boolean freezeEvents) throws JposException
    {
		if (bOpened) {
			synchronized(seqEvents)
			{
				// Does freeze value change?
		    	if (freezeEvents != seqEvents.bFreezeEvents)
				{
					// Any change wakes the event thread so it re-checks whether it may deliver.
					// Unfreezing resumes delivery of queued events.
					seqEvents.bFreezeEvents = freezeEvents;
	    			// Notify the event thread of the change
					seqEvents.notify();
				}
			}
		} else{
			  throw new JposException(JPOS_E_CLOSED, "Service is not open");
		}
    }

	//--------------------------------
	// PhysicalDeviceDescription property
	//--------------------------------
	public String getPhysicalDeviceDescription() throws JposException
	{
	    if (bOpened) {
	        return strPhysicalDesc;
	    } else{
	        throw new JposException(JPOS_E_CLOSED, "Service is not open");
	    }
	}

	//--------------------------------
	// PhysicalDeviceName property
	//--------------------------------
	public String getPhysicalDeviceName() throws JposException
	{
	    if (bOpened) {
	        return strPhysicalName;
	    } else {
	        throw new JposException(JPOS_E_CLOSED, "Service is not open");
	    }
	}

	//--------------------------------
	// PowerNotify property
	//   This property allows power notification to be enabled or disabled.
	//--------------------------------
	public int getPowerNotify() throws JposException
	{
	    if (bOpened) {
	        return iPowerNotify;
	    } else {
	        throw new JposException(JPOS_E_CLOSED, "Service is not open");
	    }
	}

	public void setPowerNotify(int powerNotify) throws JposException
	{
		if (bOpened) {
			// PowerNotify can only change while the device is disabled.
			if (seqEvents.bEnabled) {
				throw new JposException(JPOS_E_ILLEGAL, "Device is already enabled");
			} else{
				// Reporting power?
				if ((iCapPowerReporting == JPOS_PR_NONE)
						&& (powerNotify != JPOS_PN_DISABLED)) {
					throw new JposException(JPOS_E_ILLEGAL, "Service does not support power notifications");
				} else{
					iPowerNotify = powerNotify;
				}
			}
		} else{
			throw new JposException(JPOS_E_CLOSED, "Service is not open");
		}
	}

	//--------------------------------
	// PowerState property
	//  specifies the state of the power to the device
	//--------------------------------
	public int getPowerState() throws JposException
	{
	    if (bOpened) {
	        return iPowerState;
	    } else {
	        throw new JposException(JPOS_E_CLOSED, "Service is not open");
	    }
	}

	
	//-----------------------------------------------------
	// JavaPOS Specific Properties
	//    These properties are defined by the Scanner specification.
	//-----------------------------------------------------
	//--------------------------------
	// ScanData property
	//--------------------------------
	public byte[] getScanData() throws JposException
	{
		// Logging runs before the open check. The caller receives the field's own array reference.
		logger.debug("getScanData,len:" + Integer.toString(abScanData.length));
		if (bOpened) {
	        return abScanData;
	    } else{
	        throw new JposException(JPOS_E_CLOSED, "Service is not open");
	    }
	}

	//--------------------------------
	// ScanDataLabel property
	//--------------------------------
	public byte[] getScanDataLabel() throws JposException
	{
		logger.debug("getScanDataLabel,len:" + Integer.toString(abScanDataLabel.length));
		if (bOpened) {
	        return abScanDataLabel;
	    } else{
	        throw new JposException(JPOS_E_CLOSED, "Service is not open");
	    }
	}

	//--------------------------------
	// ScanDataType property
	//    indicates the type of the scanned label.
	//--------------------------------
	public int getScanDataType() throws JposException
	{
		if (bOpened) {
		    return iScanDataType;
		} else{
		    throw new JposException(JPOS_E_CLOSED, "Service is not open");
		}
	}

	//--------------------------------
	// State property
	//   this property indicates the current state of the Device
	//--------------------------------
	public int getState() throws JposException
	{
	    // No open check needed.
		return iState;
	}

	//-----------------------------------------------------
	// Functions
	//   All Functions must be implemented, even if only
	//     to throw an exception.
	//--------------------------------
	// CheckHealth() function
	//   Performs a diagnostic on the device
	//--------------------------------
	public void checkHealth(int health) throws JposException
	{
		if (bOpened) {
			if (bDeviceOwner) {
				if (seqEvents.bEnabled) {
					// Only JPOS_CH_INTERNAL is accepted. It sets the text to "Successful" without
					// querying the device.
					if (health != JPOS_CH_INTERNAL) {
						throw new JposException(JPOS_E_ILLEGAL,	"Device only supports internal health checks");
					} else{
						strHealthText = "Successful";
					}
				} else
					throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
			} else{ 
				// Not the device owner.
				if (! bClaimed) {
					throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
				} else{ 
					throw new JposException(JPOS_E_CLAIMED, "Device is already claimed by another control instance");
				}
			}
		} else{
		     throw new JposException(JPOS_E_CLOSED, "Service is not open");
		}
	}


	//--------------------------------
	// Claim() function
	//--------------------------------
	public void claim(int timeout) throws JposException
	{
		// timeout -1 waits forever, 0 or more bounds the wait in milliseconds, and anything below
		// -1 is rejected before the lock is taken.
		logger.debug("claim");
		// Check out the input first!!!
		if (timeout < -1) {
			logger.info("Invalid timeout value");
			throw new JposException(JPOS_E_ILLEGAL, "Invalid timeout value");
		      }
		// Lock that single thread...
		synchronized(seqEvents)
		{
			// Are we open first?
			if (!bOpened) {
				logger.info("Service is not open");
				throw new JposException(JPOS_E_CLOSED,"Service is not open"); 
				}
		// Attempt to claim the device by looping.
			
		  long start = System.currentTimeMillis();
		  
		  // An instance that already owns the device skips the loop and returns without error.
		  while (!bDeviceOwner){
		    // Try to get the Device
		    ScannerImpl scanner = new ScannerImpl(scnCfg, seqEvents, ecbs.getEventSource());
		    
		    // The event source comes from the callbacks stored by open(), so open() must have run
		    // first, which the check above ensures.
		    if (scanner.open()) {
		         scnDvc = scanner;
		      
		        // We have the device...don't need to keep trying.
		        bClaimed = true;
		        bDeviceOwner = true;
		        scnDvc.decodeData(bDecodeData);
		        	        		        
		        break;  
		      }
		    scanner = null;
		        
		        // The deadline is checked only after a failed attempt. The call can therefore
		        // overrun the timeout by one 500 ms sleep plus one open attempt. With timeout 0
		        // there are usually one or two attempts.
		        if (timeout >= 0) {
		        	
		          if (System.currentTimeMillis() - start > timeout) { //already time for timeout, then just break
		              break;
		            }
		        }
		      
		      
		      // The lock on seqEvents is held for the whole wait, so other synchronized calls on
		      // this instance block until claim returns. An interrupt ends the wait as a timeout
		      // does.
		      try {
		        Thread.sleep(500);
		      } catch (InterruptedException ie) {
		        Thread.currentThread().interrupt();
		        break;
		      }
		    }

	}
		// Did we get it?
		if (! bDeviceOwner) {
			// One error code covers both a busy device and a missing one, because a failed open()
			// does not tell them apart.
			logger.info("Device is in use or does not exist");
			throw new JposException(JPOS_E_TIMEOUT, "Device is in use or does not exist");
	}
	}

	//--------------------------------
	// ClearInput() function
	//--------------------------------
	public void clearInput() throws JposException
	{
		if (bOpened) {
			// Only the owning instance has a device to clear.
			if (! bDeviceOwner) {
				if (! bClaimed) {
					throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
				} else{
					throw new JposException(JPOS_E_CLAIMED, "Device is already claimed by another control instance");
				}
			}
			// Delete the queue as clearing the input
			//   means throwing away the events, which
			//   would never get processed.
			seqEvents.Clear();
			// Queued events are dropped first, then the device discards its own buffered input.
			scnDvc.ClearInput();
		} else{
			// Not open
			throw new JposException(JPOS_E_CLOSED, "Service is not open");
		}
	}

	//--------------------------------
	// ClearInputProperties() function
	//   Clear all input properties
	//--------------------------------
	public void clearInputProperties() 
	throws JposException
	{
		if (bOpened) {
	        // Empty arrays and type 0 are the same values open() sets, so getters never return
	        // null after this.
	        abScanData = new byte[0];
	        abScanDataLabel = new byte[0];
	        iScanDataType = 0;
	    } else {
	        throw new JposException(JPOS_E_CLOSED, "Service is not open");
	    }
	}

	//--------------------------------
	// Close() function
	//--------------------------------
	public void close() throws JposException
	{
		logger.debug("close");
		if (bOpened) {
			synchronized(seqEvents)
			{
				// STOP THE THREAD!!!!
				seqEvents.bStopThread = true;
				// Make thread check something else
				seqEvents.notify();
				// Failures while disabling or releasing are ignored, so close always ends with the
				// service closed.
				try {
					// Try to release the device, but 
					// Careful...might not be owner.
					
					// Need to DISABLE the device first.
					if (seqEvents.bEnabled) {
						setDeviceEnabled(false);
					}

					// Must be claimed.
					if (bDeviceOwner) {
						// Only the owner releases. A non-owner closing must not clear the shared
						// static claim.
						release();
					}
				} catch(JposException e){}

				// Get rid of all events.
				seqEvents.Clear();

				// bOpened and iState change under the same lock as the stop flag, so other
				// synchronized calls see either fully open or fully closed.
				bOpened = false;
				iState = JPOS_S_CLOSED;
			}
		} else{
			throw new JposException(JPOS_E_CLOSED, "Service is not open");
		}
	}
	
	//--------------------------------
	// CompareFirmwareVersion() function
	//            throws JPOS_E_ILLEGAL
	//--------------------------------
	public void compareFirmwareVersion(String firmwareFileName,	int[] result) throws JposException 
	{
		throw new JposException(JPOS_E_ILLEGAL,
				"Method is not supported by this service");
	}
	
	//--------------------------------
	// directIO() function
	//--------------------------------
    public void directIO(int command, int[] data, Object object)
    throws JposException
	{
		throw new JposException(JPOS_E_ILLEGAL, "Method is not supported by this service");	
	}
    
    
	//--------------------------------
	// Open() function
	//   Every property is reset in the Open function.
	//--------------------------------
	public void open(String logicalName, EventCallbacks cb)	throws JposException
	{
		logger.debug("open");
		// Lock that single thread...
		synchronized(seqEvents)
		{
			// Check for possible errors
			//--
			if (bOpened) {
				logger.info("Service is already open");
			    throw new JposException(JPOS_E_ILLEGAL, "Service is already open");
			}
			
			// Look up the logical device in the registry
			//--
		    jpe = JposServiceLoader.getManager().getEntryRegistry().getJposEntry(logicalName);
		    // bOpened is still false here, so a failed lookup leaves the service closed and open()
		    // may be retried.
		    if (jpe == null){
		        logger.info("Logical device could not be found");
		        throw new JposException(JPOS_E_NOEXIST,"Logical device could not be found");
		    }
			
			ecbs = cb;
			
			// Initialize object properties, as objects
			//  may be re-used.
			
			//---------------------------------------------
			//    Object variables:
			//---------------------------------------------
			seqEvents.bEnabled = false;
			// Every field is reset because one service object may be opened again after close().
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
			iPowerState = JPOS_PS_UNKNOWN;
			iScanDataType = 0;
			
			//---------------------------------------------
	        // Get physical device description & name
			//---------------------------------------------
			strPhysicalDesc = "";

			JposEntry.Prop joProperty = jpe.getProp("productDescription");		//!< productDescription
			// A missing or empty registry value falls back to a built-in description. The same
			// applies to the name below.
			if (joProperty!=null){
				strPhysicalDesc = joProperty.getValueAsString();
			}
			if ("".equals(strPhysicalDesc)) {
				strPhysicalDesc = "Acme auto Serial/USB Scanner";
			}
			strPhysicalName = "";
			joProperty = jpe.getProp("productName");			//!< productName
			if (joProperty!=null){
				strPhysicalName = joProperty.getValueAsString();
			}
			if ("".equals(strPhysicalName)) {
				strPhysicalName = "Acme auto Scanner";
			}	

			joProperty = jpe.getProp("AddonInfo");			//!< AddonInfo
			if (joProperty!=null){
				scnCfg.strAddonInfo = joProperty.getValueAsString();
			}
			
			joProperty = jpe.getProp("AddonFunc");			//!< AddonFunc
			if (joProperty!=null){
				scnCfg.strAddonFunc = joProperty.getValueAsString();
			}
			
			// Missing or non-numeric registry values fall back to the given default.
			scnCfg.iSuffix = getIntProp("Suffix", 0); 		//!< Suffix
			scnCfg.ibMask = getIntProp("bMask", 0);			//!< bMask
			scnCfg.ibLatch = getIntProp("bLatch", 0);		//!< bLatch
			scnCfg.iCallAfterRead = getIntProp("CallAfterRead", 0);
			
			scnCfg.iSleepTime=getIntProp("SleepTime", 0);
			
			//---------------------------------------------
			// Port and communication type (1 = COM, 2 = USB, 3 = HID)
			//---------------------------------------------
			scnCfg.strPortName="";
			joProperty = jpe.getProp("port");
			if (joProperty!=null){
				scnCfg.strPortName = joProperty.getValueAsString();
			}
		    // An empty port value or "COM" selects type 1 and reads "portno" with default 1. "USB"
		    // gives 2, and both "HID" and "HID-POS" give 3. Any other value leaves icommtype as it
		    // was.
		    if(	scnCfg.strPortName.compareTo("")==0 || scnCfg.strPortName.compareTo("COM")==0){
		    	scnCfg.strPortName="COM";
		    	scnCfg.icommtype=1;
		    	scnCfg.iportNo=getIntProp("portno", 1);
		    }
		    else if(scnCfg.strPortName.compareTo("USB")==0){
		    	scnCfg.icommtype=2;
		    }
		    else if(scnCfg.strPortName.compareTo("HID")==0){
		    	scnCfg.icommtype=3;
		    }	
		    else if(scnCfg.strPortName.compareTo("HID-POS")==0){
		    	scnCfg.icommtype=3;
		    }
			scnCfg.iScannerType=getIntProp("ScannerType", 0);

			// Start the event-processing thread.
			seqEvents.bStopThread = false;
			// The event thread starts only after the configuration is complete. bOpened is set
			// last, so an exception above leaves the service closed.
			seqEvents.start();
			
			// Done!
			bOpened = true;
			iState = JPOS_S_IDLE;
		}
	}

	//--------------------------------
	// Release() function
	//--------------------------------
	public void release() throws JposException
	{
		logger.debug("release");
		if (bOpened) {
			// Might not be owner and thus able to release
			if (bDeviceOwner) {
				synchronized(seqEvents)
				{
					// The device is disabled before it is closed. JposExceptions from either step
					// are swallowed, so ownership is always dropped.
					try {
						if (seqEvents.bEnabled){
							setDeviceEnabled(false);    	
						}
						if(scnDvc!=null){
							scnDvc.close();
						}
					}catch(JposException e){}
					// The static bClaimed is cleared together with ownership, so other instances
					// may claim afterwards.
					bDeviceOwner = false;
					bClaimed = false;
				}
			} else{
				if (! bClaimed) {
					logger.info("Service is not claimed");
					throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
				} else{ 
					logger.info("Device is already claimed by another control instance");
					throw new JposException(JPOS_E_CLAIMED, "Device is already claimed by another control instance");
		      }
		    }
		} else {
			logger.info("Service is no open");
			throw new JposException(JPOS_E_CLOSED, "Service is not open");
		}
	}
	
	//--------------------------------
	// ResetStatistics() function
	//--------------------------------
	public void resetStatistics(String statisticsBuffer) throws JposException
	{
	    throw new JposException(JPOS_E_ILLEGAL, "Method is not supported by this service");
	}      

	//--------------------------------
	// RetrieveStatistics() function
	//--------------------------------
	public void retrieveStatistics(String[] statisticsBuffer) throws JposException
	{
	    throw new JposException(JPOS_E_ILLEGAL, "Method is not supported by this service");			
	}
	
	// UpdateFirmware() function
	public void updateFirmware(String firmwareFileName) throws JposException
	{
	    throw new JposException(JPOS_E_ILLEGAL, "Method is not supported by this service");	
	}
		
	//--------------------------------
	// UpdateStatistics() function
	//--------------------------------
    public void updateStatistics(String statisticsBuffer) throws JposException{
		throw new JposException(JPOS_E_ILLEGAL, "Method is not supported by this service");	    	
	}


	//------------------------------------------------------------------------------
	// Public Methods for the Service to call when there is something to process
	//   Standard JavaPOS Java API does not specify these, but they need to be 
	//   there in order for the device instance to be able to handle them.
	//------------------------------------------------------------------------------
    
    public void deleteInstance() throws JposException
	{
    	
	}
    
    
    /** Method called when data is received from the scanner.
     * 
     * Disables the device if the AutoDisable property is set.
     */
	
	public void receiveScanData() {
		// Check the AutoDisable property...
		if (bAutoDisable) {
			try {
				// Only the owner can disable. For a non-owner the exception is ignored and nothing
				// changes.
				setDeviceEnabled(false);
			} catch(JposException e){}
		}
	}   

  
	/** Handles the events from the internal queue for the scanner service.
	 * 
	 * This method delivers each queued event to the application
	 * through the event callbacks.
	 * 
	 */ 
	public void handleScanEvent(ScanEventQueueElem seqElem) {
		// A local copy is used so the callbacks cannot change between the null check and the fire
		// call. With no callbacks the event is dropped.
		EventCallbacks ecb = ecbs;
		
		if (ecb != null)
		{
			// Type codes: 0 data, 1 direct IO, 2 error, 3 status update. Any other code is
			// ignored.
			switch(seqElem.iEventType) {
			//---------------------------------------------
			case 2:		// error
					ecb.fireErrorEvent((ErrorEvent) seqElem.jpe);		
				break;
			case 3:		// status update
					ecb.fireStatusUpdateEvent((StatusUpdateEvent) seqElem.jpe);		
				break;
			//---------------------------------------------
			case 1:		// direct IO
					ecb.fireDirectIOEvent((DirectIOEvent) seqElem.jpe);
				break;
			//---------------------------------------------
				
			case 0:		// data
				// With DecodeData off, ScanDataType is 0 and ScanDataLabel is empty, whatever the
				// element carries.
				if (bDecodeData){
					iScanDataType = seqElem.iScanType;
					//--
					// Create the byte array; has to be allocated to set data
					int nDataLen = seqElem.abScanDataLabel.length;
					abScanDataLabel = new byte[nDataLen];
					for (int iN = 0; iN < nDataLen; iN ++) {
						abScanDataLabel[iN] = seqElem.abScanDataLabel[iN];
					}
				} else{
					// Setting to UNKNOWN; no label data
					iScanDataType = 0;
					abScanDataLabel = new byte[0];
					}
				//--
				// Create the byte array; has to be allocated to set data
				// The properties are copied before the event fires, so an application reading
				// ScanData inside its data handler sees this event's bytes.
				int nabScanDataLen = seqElem.abScanData.length;
				abScanData = new byte[nabScanDataLen];
				for (int iN = 0; iN < nabScanDataLen; iN ++) {
					abScanData[iN] = seqElem.abScanData[iN];
				}
				//--
				// Deliver that data...!
				ecb.fireDataEvent((DataEvent) seqElem.jpe);		
				break;
			}
		}
	}
   
		
	//------------------------------------------------------------------------------
    // Private method to convert config property (standard string values) 
    //    into integers.
    //------------------------------------------------------------------------------

    
	private int getIntProp(String propName, int defValue) {
		int ii = defValue;
		JposEntry.Prop joProperty = jpe.getProp(propName);

		if (joProperty != null) {
			try {
				// For example, "12" gives 12, while "abc" or a blank value gives defValue.
				ii = Integer.parseInt(joProperty.getValueAsString());
			} catch (Exception ee) {
				ii = defValue;
			}	
		}
		return ii;
	}
		
}
