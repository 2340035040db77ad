/*
 * Checked exception carrying a user-facing message for network and TLS setup failures.
 */
package org.dratevan.common;

/**
 * TransceiverException Exception
 */
public class TransceiverException extends Exception {
    public TransceiverException(String detailMessage) {
        super(detailMessage);
    }
}
