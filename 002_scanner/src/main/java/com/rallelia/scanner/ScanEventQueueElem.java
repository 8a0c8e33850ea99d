package com.rallelia.scanner;

import jpos.events.JposEvent;

/**
 * One queued event. seqeNext and seqePrev belong to ScanEventQueue, which resets them whenever it
 * links or unlinks the element.
 */
class ScanEventQueueElem
{
    protected int iEventType;    // event type
    protected int iDataLength;   // length of data
    protected int iDataLabelLength;
    protected int iTypeLength;
    protected int iScanType;
    protected boolean bIsBCD;
    protected byte[] abScanData = null;
    protected byte[] abScanDataLabel = null;
    protected JposEvent jpe;
    protected ScanEventQueueElem seqeNext = null; // double linked list to next and previous items
    protected ScanEventQueueElem seqePrev = null; // double linked list to next and previous items

    protected ScanEventQueueElem(JposEvent _jpe, int evType)
    {
        iDataLength = 0;
        iDataLabelLength = 0;
        // -1 until set. The scanner thread sets 1 for data events.
        iTypeLength = -1;
        bIsBCD = false;
        jpe = _jpe;
        iEventType = evType;
        iScanType = 0;
    }

}
