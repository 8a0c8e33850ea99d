/*
 * JavaPOS loader factory that creates the scanner service by reflection, so this class has no
 * compile-time reference to ScannerSvc.
 */
package com.rallelia.scanner;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public class ScannerSvcInstanceFactory implements JposServiceInstanceFactory
{

	/**
	 * Loads ScannerSvc by name and ignores logicalName and entry. Each reflection failure
	 * becomes JPOS_E_NOSERVICE with the cause attached.
	 */
	@Override
	public JposServiceInstance createInstance(final String logicalName, final JposEntry entry) throws JposException
	{ 
		JposServiceInstance instance = null;
		try
		{
			// Uses the fully qualified name; renaming or moving ScannerSvc surfaces only at run
			// time, as JPOS_E_NOSERVICE.
			final Class<?> sc = Class.forName("com.rallelia.scanner.ScannerSvc"); 
			// Needs a no-argument constructor the factory can access. If ScannerSvc is not a
			// JposServiceInstance, the cast throws ClassCastException, which is not converted.
			instance = (JposServiceInstance) sc.newInstance();
			
		} catch (final ClassNotFoundException e)
		{
			throw new JposException(jpos.JposConst.JPOS_E_NOSERVICE, "ScannerSvc does not exist!", e);
		} catch (final InstantiationException e)
		{
			throw new JposException(jpos.JposConst.JPOS_E_NOSERVICE, "ScannerSvc could not be instantiated!", e);
		} catch (final IllegalAccessException e)
		{
			throw new JposException(jpos.JposConst.JPOS_E_NOSERVICE, "ScannerSvc creation failed!", e);
		}
		return instance;
	}
}
