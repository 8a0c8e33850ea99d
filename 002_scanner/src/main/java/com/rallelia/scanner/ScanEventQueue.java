package com.rallelia.scanner;

/**
 * Doubly linked FIFO of scanner events, drained by its own thread. Every list and counter change
 * happens under this object's monitor.
 */
class ScanEventQueue extends Thread
{
    private ScanEventQueueElem seqeHead;         // Head of linked list of ScanEventQueueElems
    private ScanEventQueueElem seqeTail;         // Tail of linked list
    private ScanEventPool ses;                   // event parent
    protected int iNumEvents;                   // # items in linked list
    protected int iDataEvents;                  // # of Data-Events in linked list
    protected int iErrorEvents;                 // # of Error-Events in linked list
    protected boolean bStopThread;               // flag indicating that thread should stop
    protected boolean bEnabled;                  // receiving data
    protected boolean bDataEventEnabled;         // event enabled
    protected boolean bFreezeEvents;             // do not fire events

    protected ScanEventQueue(ScanEventPool sePool)
    {
        ses = sePool;
        seqeHead = null;
        seqeTail = null;
        iNumEvents = 0;
        iDataEvents = 0;
        iErrorEvents = 0;

        // The run loop exits at once unless this is set to false before start().
        bStopThread = true;
        bEnabled = false;
        bDataEventEnabled = false;
        bFreezeEvents = false;
    }

    /**
     * Delivers at most one event per wakeup. Data (type 0) and error (type 2) events wait until
     * bDataEventEnabled is true, and delivering one clears it, so the owner must re-arm it for
     * each. Other types go out whenever the queue is not frozen.
     */
    public void run()
    {
        synchronized(this)
        {
            try
            {
                int nSleepTime = 1000;
                while(!bStopThread)
                {
                    // wait releases the monitor, so addTail can append while this thread sleeps.
                    wait(nSleepTime);    // wait until notified about new data or timeout
                    nSleepTime = 1000;

                    if(bStopThread) break;
                    if(bFreezeEvents) continue;
                    ScanEventQueueElem seqe = seqeHead;
                    if(seqe == null) continue;

                    int iType = seqe.iEventType;
                    if( (iType == 0) || (iType == 2) )    // data or error event
                    {
                        if(!bDataEventEnabled) continue;
                        bDataEventEnabled = false;
                    }

                    // removeHead locks the same monitor again, which Java allows for the owning
                    // thread.
                    removeHead(); // get rid of head
                    try
                    {
                        ses.handleScanEvent(seqe);
                    }
                    catch (RuntimeException e)
                    {
                        // A failing handler loses its own event, not the thread: report it and go on.
                        getUncaughtExceptionHandler().uncaughtException(this, e);
                    }
                    seqe = null; // give to gc

                    // If more events are queued and the next one may go out (data events were
                    // re-armed during handling, or it is neither a data nor an error event), poll
                    // again after 1 ms instead of 1000 ms.
                    if(!bFreezeEvents)    // go as fast as possible when events are not frozen
                    {
                        if( bDataEventEnabled || ((seqeHead != null) && (seqeHead.iEventType != 0) && (seqeHead.iEventType != 2)) )
                        {
                            if(seqeHead != null) nSleepTime = 1;
                        }
                    }
                }
            }
            catch (InterruptedException e)
            {
            }
            catch (Exception e)
            {
            }
        }
    }
    
	protected void change_powerstate(int nState)
	{
		ses.change_powerstate(nState);
	}

    /**
     * Data events are dropped while bEnabled is false, and receiveScanData runs before the lock is
     * taken. Other types are always queued. While frozen there is no notify, so the thread picks
     * up the event at its next timeout, at most 1000 ms after unfreezing.
     */
    protected void addTail(ScanEventQueueElem seqeToAdd)
    {
        if(seqeToAdd == null) return;

        if( seqeToAdd.iEventType == 0)    // data event
        {
            if( !bEnabled) return;    // we are not enabled - we must not handle any incoming data
            ses.receiveScanData();
        }

        synchronized(this)
        {
            seqeToAdd.seqeNext = null;
            seqeToAdd.seqePrev = seqeTail;
            if(seqeTail != null) seqeTail.seqeNext = seqeToAdd;
            else seqeHead = seqeToAdd;

            seqeTail = seqeToAdd;

            iNumEvents++;        // one more item in linked list

            if( seqeToAdd.iEventType == 0 ) iDataEvents++;
            else if( seqeToAdd.iEventType == 2 ) iErrorEvents++;

            if(!bFreezeEvents) notify();        // wake up the event thread if waiting
        }
    }

    /**
     * Returns null on an empty list. Counters change only when an element is actually removed.
     */
    protected ScanEventQueueElem removeHead()
    {
        ScanEventQueueElem seqeRet;
        synchronized(this)
        {
            seqeRet = seqeHead;
            if(seqeHead != null)
            {
                seqeHead = seqeRet.seqeNext;    // the next in list is null in case of Tail / empty list
                seqeRet.seqeNext = null;
                seqeRet.seqePrev = null;
                if(seqeHead == null) seqeTail = null;    // was last item in list
                else seqeHead.seqePrev = null;

                iNumEvents--;                    // remove item from linked list

                if( seqeRet.iEventType == 0 )
                    iDataEvents--;        // we just removed a data event
                else if( seqeRet.iEventType == 2 )
                    iErrorEvents--;        // we just removed an error event
            }
        }
        return seqeRet;
    }

    /**
     * Relinks survivors in their original order. With bClearAll false, only status events (type 3)
     * survive. Only iNumEvents is recounted, because survivors are never data or error events.
     */
    private void ClearAll(boolean bClearAll)
    {
        synchronized(this)
        {
            ScanEventQueueElem seqeKeep = seqeHead;
            ScanEventQueueElem seqeNext = null;

            seqeHead = null;
            seqeTail = null;

            iNumEvents = 0;
            iDataEvents = 0;
            iErrorEvents = 0;

            while(seqeKeep != null)
            {
                seqeNext = seqeKeep.seqeNext;    // move on
                seqeKeep.seqeNext = null;        // give to gc
                seqeKeep.seqePrev = null;

                if((!bClearAll) && ( seqeKeep.iEventType == 3))    // keep status events
                {
                    seqeKeep.seqePrev = seqeTail;
                    if(seqeTail != null) seqeTail.seqeNext = seqeKeep;
                    else seqeHead = seqeKeep;

                    seqeTail = seqeKeep;
                    iNumEvents++;        // add to linked list
                }    // else completely give to gc

                seqeKeep = seqeNext;
            }
        }
    }

    protected void Clear()    // clear all events
    {
        ClearAll(true);
    }

    protected void ClearInput()    // clear all but status events
    {
        ClearAll(false);
    }
}
