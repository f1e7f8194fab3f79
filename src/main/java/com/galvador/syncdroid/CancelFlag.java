/*
 * Holds a cancel flag, volatile so a cancel from one thread is seen by others.
 */
package com.galvador.syncdroid;

public class CancelFlag {

    private volatile boolean cancelled;
    public CancelFlag(boolean b) {
        cancelled = b;
    }
    public boolean isCancelled(){
        return cancelled;
    }
    public void cancel(){
        cancelled = true;
    }
}
