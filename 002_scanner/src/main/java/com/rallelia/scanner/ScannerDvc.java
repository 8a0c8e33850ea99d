/*
 * Declares the operations a scanner device offers: open, close, enable, toggle data decoding and
 * clear input; only setEnabled declares JposException.
 */
package com.rallelia.scanner;

import jpos.JposException;

public interface ScannerDvc {

	public abstract boolean open();

	public abstract void close();

	public abstract void setEnabled(boolean enable) throws JposException;

	public abstract void decodeData(boolean decode);

	public boolean getEnabled();

	public void ClearInput() ;

}
