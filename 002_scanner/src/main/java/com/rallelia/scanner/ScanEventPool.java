/*
 * Callbacks the event queue invokes on data arrival, power change and dispatch.
 */
package com.rallelia.scanner;

interface ScanEventPool
{
    void receiveScanData();
    void change_powerstate(int nState);
    void handleScanEvent(ScanEventQueueElem etoHandle);
}
