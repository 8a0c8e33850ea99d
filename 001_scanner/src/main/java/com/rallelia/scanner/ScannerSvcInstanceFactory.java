/*
 * Builds the scanner service for the JavaPOS loader by loading ScannerSvc by name and reporting
 * any lookup, construction or access failure as a JPOS_E_NOSERVICE JposException.
 */
package com.rallelia.scanner;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public class ScannerSvcInstanceFactory implements JposServiceInstanceFactory {

	@Override
	public JposServiceInstance createInstance(String cfgname, JposEntry posEntry) throws JposException {
		JposServiceInstance jposInstance = null;
		
		try {
		    Class<?> clazz = Class.forName("com.rallelia.scanner.ScannerSvc");
		    // newInstance runs ScannerSvc's public no-argument constructor, which creates the
		    // event queue and a default COM port 1 config.
		    jposInstance = (JposServiceInstance) clazz.newInstance();
			
		} catch(final ClassNotFoundException e){
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "ScannerSvc does not exist!", e);
		}catch(final InstantiationException e){
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "ScannerSvc could not be instantiated!", e);
		}catch(final IllegalAccessException e){
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "ScannerSvc creation failed!", e);
		}
		
		return jposInstance;
		}

}
