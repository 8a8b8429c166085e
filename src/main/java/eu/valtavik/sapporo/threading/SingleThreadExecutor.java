package eu.valtavik.sapporo.threading;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Executes tasks in serial (FIFO) order.
 * Tasks can be queued even before the execution was enabled (setRunning(true)).
 */
public class SingleThreadExecutor {

    /**
     * One worker thread, so submitted tasks run one at a time in submission order.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final List<Runnable> queue = new ArrayList<>();
    private boolean running;

    public SingleThreadExecutor(boolean running) {
        this.running = running;
    }

    public SingleThreadExecutor() {
        this(false);
    }

    synchronized public void queue(Runnable runnable) {
        if (running) {
            executorService.submit(runnable);
            return;
        }
        // While stopped, tasks wait here and keep their order until setRunning(true).
        queue.add(runnable);
    }

    synchronized public void setRunning(boolean running) {
        // Repeating the current state does nothing, so the queue is neither flushed twice nor
        // cleared.
        if (this.running == running)
            return;
        this.running = running;
        if (running) {
            for (Runnable runnable : queue) {
                executorService.submit(runnable);
            }
        }
        // Also runs when stopping, but the queue is empty then because tasks only queue while
        // stopped.
        queue.clear();
    }

    /**
     * Finishes with the specified runnable. The runnable is submitted, the executor stops
     * running and all queued tasks are discarded.
     */
    synchronized public void finishWith(Runnable runnable) {
        // Submitted even while stopped. Tasks already handed to the executor still run before it.
        executorService.submit(runnable);
        running = false;
        queue.clear();
    }
}
