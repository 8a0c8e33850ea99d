/*
 * Loads the native scanner library that matches the operating system and the JVM architecture when
 * the class initializes, and declares the native calls ScannerImpl uses. Each instance keeps a
 * reference to its ScannerImpl.
 */
package com.rallelia.scanner;

public class ScannerJni
{
    static
    {
        String  name= System.getProperty("os.name").toLowerCase(),
                arch= System.getProperty("os.arch").toLowerCase();
  
    	// Strips non-alphanumerics first, so a value like x86_64 becomes x8664 and matches the
    	// 64-bit pattern.
    	arch=arch.replaceAll("[^a-z0-9]+","");
    	boolean is_x64=arch.matches("^(x8664|x64|amd64|ia32e|em64t)$");
    	          
    	// If the OS name matches neither branch, no library loads, and the first native call fails
    	// with UnsatisfiedLinkError.
    	if(name.contains("win"))
    	{
    	    if(!is_x64)
    	    	System.loadLibrary("ScannerJni");
    	    else
    	    	System.loadLibrary("ScannerJni64");
    	} 
    	else if(name.contains("nux") || name.contains("nix") || name.contains("aix"))
    	{
    		if(!is_x64)
    	    	System.loadLibrary("ScannerJni32");
    	    else
    	    	System.loadLibrary("ScannerJni64");
    	}	
    }		

    protected native int Open3(int scannertype, int commtype, int portNo,int baudrate, int jpos113compatlayer,int enableStatistics);

    protected native int Close();    

    protected native int ClaimDevice(int nTimeout);    

    protected native int ClearInput();    

    protected native byte[] GetPropertyData(int propidx);    
  
    protected native String GetInfo(int nLevel);    
    
    protected native int Action(int act, int value);

    private ScannerImpl scannerimpl;
    
    
    public ScannerJni( ScannerImpl _scannerimpl )
    {
        scannerimpl = _scannerimpl;
    }
}
