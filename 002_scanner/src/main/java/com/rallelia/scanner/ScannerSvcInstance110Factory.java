/*
 * Creates the scanner service for the JavaPOS loader by loading ScannerSvc110 by name and calling
 * its no-argument constructor.
 */
package com.rallelia.scanner;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public class ScannerSvcInstance110Factory implements JposServiceInstanceFactory {
    @Override
    public JposServiceInstance createInstance(String deviceName, JposEntry entry)
            throws JposException {
        Class<?> instanceClass;
        JposServiceInstance newInstance = null;
        try {
            // Each of the three reflective failures below is reported as JPOS_E_NOSERVICE with the
            // cause attached, so the loader sees one error code.
            instanceClass = Class.forName("com.rallelia.scanner.ScannerSvc110");
            newInstance = (JposServiceInstance) instanceClass.newInstance();
        } catch (ClassNotFoundException e) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE,
                "ScannerSvc110 does not exist!",
                e);
        } catch (InstantiationException e) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE,
                "ScannerSvc110 could not be instantiated!",
                e);
        } catch (IllegalAccessException e) {
            throw new JposException(
                    JposConst.JPOS_E_NOSERVICE,
                    "ScannerSvc110 creation failed!", e);
        }
        return newInstance;
    }
}
