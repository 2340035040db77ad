package com.rendavio.library;

/**
 * Called when the sync process with MI6 server is complete.
 */
public interface OnSyncListener {

    /**
     * Called when the sync with MI6 server is complete.
     */
    void onSyncComplete();

}
