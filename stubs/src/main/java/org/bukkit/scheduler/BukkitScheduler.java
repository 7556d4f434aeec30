// Stand-in for the Bukkit API: the server's scheduler, 20 ticks a second; sync tasks run in tick(), async ones on a thread of their own.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService async = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;
    private int lastId;

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask bukkitTask = new BukkitTask(plugin, task, currentTick + delay, period);
        tasks.add(bukkitTask);
        return bukkitTask;
    }

    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        runTaskTimer(plugin, task, delay, -1);
        // This id only counts calls and names no task, unlike Bukkit's.
        return ++lastId;
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // One thread runs these in order, where Bukkit uses a pool; cancelTasks never stops them
        // here.
        async.execute(() -> run(task));
        return new BukkitTask(plugin, task, currentTick, -1);
    }

    public void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.plugin == plugin).forEach(BukkitTask::cancel);
        tasks.removeIf(task -> task.cancelled);
    }

    /** One server tick: runs each sync task that is due. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : tasks) {
            if (!task.cancelled && task.nextRun <= currentTick) {
                run(task.task);
                if (task.period > 0) {
                    task.nextRun = currentTick + task.period;
                } else {
                    task.cancel();
                }
            }
            if (task.cancelled) {
                tasks.remove(task);
            }
        }
    }

    /** Waits until every async task handed in so far has run. */
    public void awaitAsync() throws InterruptedException, ExecutionException {
        async.submit(() -> { }).get();
    }

    private static void run(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
