// Stand-in for Bukkit's scheduler: not Bukkit's code. Asynchronous tasks run on other threads;
// timers run when the host's tick count reaches them; awaitIdle waits until no task is left.
package org.bukkit.scheduler;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final PrintStream out;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Craft Scheduler Thread");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Timer> timers = new CopyOnWriteArrayList<>();
    private int pending;
    private long currentTick;

    public BukkitScheduler(PrintStream out) {
        this.out = out;
    }

    private final class Timer implements BukkitTask {
        final Plugin plugin;
        final Runnable task;
        final long period;
        long next;

        Timer(Plugin plugin, Runnable task, long delay, long period) {
            this.plugin = plugin;
            this.task = task;
            this.period = period;
            this.next = currentTick + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            timers.remove(this);
        }
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        synchronized (this) {
            pending++;
        }
        pool.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                out.println("[" + plugin.getName() + "] WARNING: asynchronous task threw " + e);
            } finally {
                synchronized (this) {
                    pending--;
                    notifyAll();
                }
            }
        });
        // Cancelling this task does nothing, unlike Bukkit, where a task not yet started would be
        // stopped.
        return () -> {
        };
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        Timer timer = new Timer(plugin, task, delay, period);
        timers.add(timer);
        return timer;
    }

    public void cancelTasks(Plugin plugin) {
        timers.removeIf(timer -> timer.plugin == plugin);
    }

    /** Lets n ticks pass, running each timer that falls due and waiting for it. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            currentTick++;
            for (Timer timer : timers) {
                if (timer.next == currentTick) {
                    timer.next += timer.period;
                    runTaskAsynchronously(timer.plugin, timer.task);
                    // Each due timer is waited for before the tick goes on, whereas on a Bukkit
                    // server asynchronous tasks do not hold up the tick.
                    awaitIdle();
                }
            }
        }
    }

    public synchronized void awaitIdle() {
        while (pending > 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public void shutdown() {
        pool.shutdown();
    }
}
