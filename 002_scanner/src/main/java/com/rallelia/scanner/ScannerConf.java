/*
 * Holds the port and device settings that ScannerImpl.open passes to the native layer. The
 * constructor sets the port name and number and starts the other fields at zero or empty strings.
 */
package com.rallelia.scanner;

class ScannerConf{ 
    
		protected String strPortName;
		protected int iScannerType;  
		protected int iportNo;  
		protected int icommtype;  
		protected int iSuffix;   
		protected String strAddonInfo;
		protected String strAddonFunc;
		protected int  ibMask; 
		protected int  ibLatch;   
		protected int  iCallAfterRead; 
		protected int  iSleepTime; 
		protected int  baudrate;
		protected int  jpos113compatlayer;
		protected int  enableStatistics;
   		
		/**
		 * baudrate, jpos113compatlayer and enableStatistics are not assigned here, so they keep
		 * Java's default of 0 until set elsewhere.
		 */
		protected ScannerConf(String _strPortName, int portNo)
		{
			strPortName = _strPortName;
			iportNo = portNo;
			iScannerType = 0;
			icommtype = 0; 
			iSuffix = 0;							
			strAddonInfo = "";
			strAddonFunc = "";
			ibMask = 0; 
			ibLatch = 0; 
			iCallAfterRead = 0;
			iSleepTime = 0;
		}
	 
}
