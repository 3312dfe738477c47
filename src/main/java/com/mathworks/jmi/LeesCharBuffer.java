package com.mathworks.jmi;

import com.mathworks.util.CharBuffer;

public class LeesCharBuffer extends CharBuffer
{
    private static final int UNLOCK = 0;
    private static final int LOCK = 1;
    private static final int CLOCK = 2;
    private int fLocked = UNLOCK;

    public LeesCharBuffer(int bytes, int align) 
    {
        super(bytes, align);
    }

    /**
     * Blocks only while the state is LOCK. A CLOCK state is taken over at once. If interrupted, it
     * keeps waiting for the lock and sets the interrupt again once it holds it.
     */
    public synchronized void lock() 
    {
        boolean interrupted = false;
        while (fLocked == LOCK) {
            try {
                wait();
            } 
            catch (InterruptedException e) {
                interrupted = true;
            }
        }
        fLocked = LOCK;
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    public synchronized void unlock() 
    {
        fLocked = UNLOCK;
        notifyAll();
    }

    private synchronized void clock() 
    {
        fLocked = CLOCK;
        notifyAll();
    }

    /**
     * Takes the lock if it is free. Otherwise it wakes waiters and reports that it was held.
     */
    private synchronized boolean isLocked()
    {
        boolean result = (fLocked != UNLOCK);
        if (fLocked == UNLOCK) {
            fLocked = LOCK;
        }
        else {
            notifyAll();
        }
        return result;
    }

    /**
     * Gives out the array only in the LOCK state. UNLOCK and CLOCK yield null.
     */
    public synchronized char[] getRawBuf() 
    {
        if (fLocked == LOCK)
            return super.getRawBuf();
        else
            return null;
    }

    public char[] getChars() 
    {
        lock();
        return getRawBuf();
    }

    public synchronized void releaseChars() 
    {
        // The buffer is emptied before the lock is released.
        setSize(0, false);
        unlock();
    }

}
