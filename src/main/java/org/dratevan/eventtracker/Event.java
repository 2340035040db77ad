package org.dratevan.eventtracker;

/**
 * A manual-reset event: once notified it stays signalled, releasing every waiter, until reset()
 * clears it. It starts out not signalled. Used to park the EventRunner thread until an event is
 * queued or the network comes back.
 */
class Event {

    private boolean signalled = false;

    /**
     * Sets the event and wakes every thread waiting for it.
     */
    synchronized void notifyEvent() {
        signalled = true;
        notifyAll();
    }

    /**
     * Clears the event, so the next waitForEvent blocks until the next notifyEvent.
     */
    synchronized void reset() {
        signalled = false;
    }

    /**
     * Blocks until the event is set; returns at once when it already is. The event stays set.
     * An interrupt does not end the wait; the thread's interrupt status is restored on return.
     */
    synchronized void waitForEvent() {
        boolean interrupted = false;
        while (!signalled) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
