/*
 * Runs tick on a dedicated thread, then sleeps intervalMs, repeating until stop; stop clears
 * worker, interrupts the thread and waits for run to end.
 */
package com.longtailvideo.jwplayer.vr.analytics;

public abstract class PeriodicTask implements Runnable {

    private Thread worker;

    private final int intervalMs;

    public PeriodicTask(int intervalMs) {
        this.intervalMs = intervalMs;
    }

    public void start() {
        // A second start while running does nothing; after stop, start creates a new thread.
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
        }
    }

    /**
     * Interrupts the worker and blocks until run() has finished, unless it already has. It is a
     * no-op if the task never started.
     */
    public synchronized void stop() {
        if (worker != null) {
            Thread stopped = worker;
            worker.interrupt();
            worker = null;
            try {
                while (stopped.isAlive()) {
                    wait(10);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        try {
            // stop nulls worker, so an interrupt arriving during tick rather than sleep still ends
            // the loop at this check.
            while (worker != null) {
                tick();
                try {
                    Thread.sleep(intervalMs);
                } catch (InterruptedException e) {
                    return;
                }
            }
        } finally {
            synchronized (this) {
                notifyAll();
            }
        }
    }

    protected abstract void tick();
}
