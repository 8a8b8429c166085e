/*
 * Wraps a runnable that reads its result from mData, so mData must hold the response before run is
 * called; run does nothing while no runnable is set.
 */
package eu.valtavik.sapporo.data_services;

public class DataRunnable<T> implements Runnable {
    private Runnable r;
    public T mData;
    final boolean stopExecutionAfterRun;

    public DataRunnable() {
        stopExecutionAfterRun = false;
    }

    DataRunnable(boolean ser) {
        stopExecutionAfterRun = ser;
    }

    public DataRunnable(Runnable r) {
        stopExecutionAfterRun = false;
        this.r = r;
    }

    public void setRunnable(Runnable r) {
        this.r = r;
    }

    @Override
    public void run() {
        if (r != null)
            r.run();
    }
}
