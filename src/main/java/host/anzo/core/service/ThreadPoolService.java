/*
 * Owns four thread pools and sends every task through them: a scheduled executor, a general
 * executor, a virtual-thread-per-task executor and a ForkJoin pool. Most public overloads pass
 * default arguments down to one full method per operation. That method may record a metric event
 * keyed by the task name or class, wraps the task and hands it to the chosen pool. It turns a
 * RejectedExecutionException into an error log, which stays silent once shutdown has begun, and
 * returns a RejectedFuture carrying a default value where a future is expected. The shared
 * _shutdown flag is set once by onShutdown, which stops all pools and then waits for each in turn.
 */
package host.anzo.core.service;

import de.mxro.metrics.jre.Metrics;

import delight.async.properties.PropertyNode;

import host.anzo.commons.annotations.startup.Scheduled;
import host.anzo.commons.annotations.startup.StartupComponent;
import host.anzo.commons.emergency.metric.IMetric;
import host.anzo.commons.emergency.metric.Metric;
import host.anzo.commons.emergency.metric.MetricGroupType;
import host.anzo.commons.emergency.metric.MetricResult;
import host.anzo.commons.enums.startup.EShutdownPriority;
import host.anzo.commons.interfaces.startup.IShutdownable;
import host.anzo.commons.threading.CallableWrapper;
import host.anzo.commons.threading.RunnableWrapper;
import host.anzo.commons.threading.ThreadPoolPriorityFactory;
import host.anzo.commons.utils.ConsoleUtils;
import host.anzo.core.config.ThreadPoolConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.text.TextStringBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static host.anzo.core.config.EmergencyConfig.ENABLE_METRICS;

@Slf4j
@Metric
@SuppressWarnings({"unused"})
@StartupComponent(value = "Threading", shutdownPriority = EShutdownPriority.MINOR)
public class ThreadPoolService implements IShutdownable, IMetric {
    // Lombok's lazy getter builds the single instance on the first call to the generated
    // getInstance(), so the pools and their prestarted threads come into being only then rather
    // than at class load.
    @Getter(lazy = true) private static final ThreadPoolService instance = new ThreadPoolService();

    // Used only by the ForkJoin thread factory, giving workers names from "[POOL]ForkJoin-1"
    // upward; it is never reset, so workers created later keep counting on.
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    // Threads
    private final ScheduledThreadPoolExecutor   SYSTEM_SCHEDULER;
    // Target of execute and submit calls made with the virtual flag false.
    private final ThreadPoolExecutor            SYSTEM_EXECUTOR;
    // Starts a fresh virtual thread for each task with no size limit; it is the target when
    // execute or submit is called with the virtual flag true.
    private final ExecutorService               VIRTUAL_EXECUTOR;
    private final ForkJoinPool                  FORK_JOIN_POOL;

    // Metrics
    private final PropertyNode SYSTEM_SCHEDULER_METRICS;
    // One metric node per pool; each records "happened" events keyed by task name, and the
    // scheduler node also records requested delays and periods in milliseconds, all rendered later
    // by getMetric.
    private final PropertyNode SYSTEM_EXECUTOR_METRICS;
    private final PropertyNode VIRTUAL_EXECUTOR_METRICS;
    private final PropertyNode FORK_JOIN_POOL_METRICS;

    // Flipped to true exactly once by onShutdown; every rejection handler reads it so that
    // rejections during and after shutdown are not reported as errors.
    private final AtomicBoolean _shutdown = new AtomicBoolean();

    // Create ThreadPools
    ThreadPoolService() {
        ConsoleUtils.printSection("ThreadPoolService Loading");

        VIRTUAL_EXECUTOR = Executors.newVirtualThreadPerTaskExecutor();
        // Index 0 of each pool config is the thread count, where any negative value means one
        // thread per available processor, and index 1 is the thread priority; for example a config
        // of {-1, 5} on an 8-processor machine yields 8 scheduler threads at priority 5.
        SYSTEM_SCHEDULER = new ScheduledThreadPoolExecutor(ThreadPoolConfig.SCHEDULED_THREAD_POOL_CONFIG[0] > -1 ? ThreadPoolConfig.SCHEDULED_THREAD_POOL_CONFIG[0] : Runtime.getRuntime().availableProcessors(),
                new ThreadPoolPriorityFactory("[POOL]Scheduled", ThreadPoolConfig.SCHEDULED_THREAD_POOL_CONFIG[1]));
        // Cancelled scheduled tasks leave the work queue at once instead of lingering until their
        // delay expires, keeping the ScheduledTasks figure in getStats close to live work.
        SYSTEM_SCHEDULER.setRemoveOnCancelPolicy(true);
        SYSTEM_SCHEDULER.prestartAllCoreThreads();
        // Delayed tasks still waiting when shutdown() is called are dropped rather than run, so
        // onShutdown's termination wait does not have to outlast long delays.
        SYSTEM_SCHEDULER.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);

        // With an unbounded LinkedBlockingQueue, tasks wait in the queue once every core thread is
        // busy instead of causing extra threads up to Integer.MAX_VALUE; the 1 ms keep-alive
        // applies only to threads above the core count.
        SYSTEM_EXECUTOR = new ThreadPoolExecutor(
                ThreadPoolConfig.THREAD_POOL_EXECUTOR_CONFIG[0] > -1 ? ThreadPoolConfig.THREAD_POOL_EXECUTOR_CONFIG[0] :
                        Runtime.getRuntime().availableProcessors(),
                Integer.MAX_VALUE,
                1L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                new ThreadPoolPriorityFactory("[POOL]Execute", ThreadPoolConfig.THREAD_POOL_EXECUTOR_CONFIG[1]));
        SYSTEM_EXECUTOR.prestartAllCoreThreads();

        // Workers come from the default factory but are renamed and given the configured priority;
        // the null handler keeps default uncaught-exception handling, and asyncMode true gives
        // FIFO order to forked tasks that are never joined.
        FORK_JOIN_POOL = new ForkJoinPool(
                ThreadPoolConfig.FORK_JOIN_POOL_CONFIG[0] > -1 ? ThreadPoolConfig.FORK_JOIN_POOL_CONFIG[0] : Runtime.getRuntime().availableProcessors(),
                pool -> {
                    final ForkJoinWorkerThread worker = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
                    worker.setName("[POOL]ForkJoin-" + threadNumber.getAndIncrement());
                    worker.setPriority(ThreadPoolConfig.FORK_JOIN_POOL_CONFIG[1]);
                    return worker;
                },
                null, true);

        // The metric nodes do not depend on the pools; every recording site checks ENABLE_METRICS
        // first, while getMetric renders them regardless.
        SYSTEM_SCHEDULER_METRICS  = Metrics.create();
        SYSTEM_EXECUTOR_METRICS   = Metrics.create();
        VIRTUAL_EXECUTOR_METRICS  = Metrics.create();
        FORK_JOIN_POOL_METRICS    = Metrics.create();
    }

    // Execute
    public void execute(@NotNull Runnable task) {
        execute(task, false);
    }

    public void execute(@NotNull Runnable task, String name) {
        execute(task, false, name);
    }

    public void execute(Runnable task, boolean isVirtual) {
        execute(task, isVirtual, null);
    }

    // Full form behind the other execute overloads: isVirtual picks both the executor and the
    // metric node, and the metric key falls back to the task's fully qualified class name when
    // name is null. A rejected task is dropped after logging, and the caller gets no signal of it.
    public void execute(@NotNull Runnable task, boolean isVirtual, String name) {
        try {
            if(ENABLE_METRICS) (isVirtual ? VIRTUAL_EXECUTOR_METRICS : SYSTEM_EXECUTOR_METRICS).record(Metrics.happened(name != null ? name : task.getClass().getName()));
            (isVirtual ? VIRTUAL_EXECUTOR : SYSTEM_EXECUTOR).execute(new RunnableWrapper(task, isVirtual, name));
        } catch (RejectedExecutionException e) {
            // Rejections are expected once shutdown has started, so only those before onShutdown
            // are logged with a stack dump.
            if(!isShutdown()) {
                log.error("Executor: Failed execute task!", e);
                Thread.dumpStack();
            }
        }
    }

    // Submit
    public @NotNull Future<?> submit(@NotNull Runnable r) {
        return submit(r, false);
    }

    public @NotNull Future<?> submit(@NotNull Runnable r, String name) {
        return submit(r, false, name);
    }

    public @NotNull Future<?> submit(@NotNull Runnable r, boolean virtual) {
        return submit(r, virtual, null);
    }

    // Unlike execute, the metric key falls back to the simple class name, so the same unnamed task
    // is counted under different keys depending on which method sent it. On rejection the caller
    // still gets a non-null future whose get returns null at once.
    public @NotNull Future<?> submit(@NotNull Runnable r, boolean virtual, String name) {
        try {
            if(ENABLE_METRICS) (virtual ? VIRTUAL_EXECUTOR_METRICS : SYSTEM_EXECUTOR_METRICS).record(Metrics.happened(name != null ? name : r.getClass().getSimpleName()));
            return (virtual ? VIRTUAL_EXECUTOR : SYSTEM_EXECUTOR).submit(new RunnableWrapper(r, virtual, name));
        } catch (RejectedExecutionException e) {
            if(!isShutdown()) {
                log.error("Executor: Failed submit task!", e);
                Thread.dumpStack();
            }
            return new RejectedFuture<>(null, e);
        }
    }

    public @NotNull <V> Future<V> submit(@NotNull Callable<V> c, V defaultValue) {
        return submit(c, defaultValue, false);
    }

    public @NotNull <V> Future<V> submit(@NotNull Callable<V> c, V defaultValue, String name) {
        return submit(c, defaultValue, false, name);
    }

    public @NotNull <V> Future<V> submit(@NotNull Callable<V> c, V defaultValue, boolean virtual) {
        return submit(c, defaultValue, virtual, null);
    }

    // Same routing as the Runnable form; defaultValue travels into the wrapper and, on rejection,
    // into the RejectedFuture, so calling get on a rejected submission yields defaultValue rather
    // than an exception.
    public @NotNull <V> Future<V> submit(@NotNull Callable<V> c, V defaultValue, boolean virtual, String name) {
        try {
            if(ENABLE_METRICS) (virtual ? VIRTUAL_EXECUTOR_METRICS : SYSTEM_EXECUTOR_METRICS).record(Metrics.happened(name != null ? name : c.getClass().getSimpleName()));
            return (virtual ? VIRTUAL_EXECUTOR : SYSTEM_EXECUTOR).submit(new CallableWrapper<>(c, defaultValue, virtual, name));
        } catch (RejectedExecutionException e) {
            if(!isShutdown()) {
                log.error("Executor: Failed submit task!", e);
                Thread.dumpStack();
            }
            return new RejectedFuture<>(defaultValue, e);
        }
    }

    public @NotNull ScheduledFuture<?> schedule(@NotNull Runnable task, long delay) {
        return schedule(task, delay, TimeUnit.MILLISECONDS);
    }

    public @NotNull ScheduledFuture<?> schedule(@NotNull Runnable task, long delay, TimeUnit unit) {
        return schedule(task, delay, unit, null);
    }

    // A null unit is treated as milliseconds, and any non-positive delay becomes an immediate 0 ms
    // run; for example a delay of -5 SECONDS becomes 0 MILLISECONDS. The metric value is the delay
    // in milliseconds, so 2 SECONDS records 2000 under "name[schedule delay]".
    public @NotNull ScheduledFuture<?> schedule(@NotNull Runnable task, long delay, TimeUnit unit, String name) {
        try {
            if(unit == null) unit = TimeUnit.MILLISECONDS;
            if(delay <= 0) {
                delay = 0;
                unit = TimeUnit.MILLISECONDS;
            }

            if(ENABLE_METRICS) {
                String metricName = name != null ? name : task.getClass().getName();
                SYSTEM_SCHEDULER_METRICS.record(Metrics.happened(metricName));
                SYSTEM_SCHEDULER_METRICS.record(Metrics.value(metricName + "[schedule delay]", TimeUnit.MILLISECONDS.convert(delay, unit)));
            }

            return SYSTEM_SCHEDULER.schedule(new RunnableWrapper(task, name), delay, unit);
        } catch (RejectedExecutionException e) {
            if (!isShutdown()) {
                log.error("Scheduler: Failed schedule task!", e);
                Thread.dumpStack();
            }
            return new RejectedFuture<>(null, e);
        }
    }

    public @NotNull ScheduledFuture<?> scheduleAtFixedRate(@NotNull Runnable task, long initialDelay, long period) {
        return scheduleAtFixedRate(task, initialDelay, period, TimeUnit.MILLISECONDS);
    }

    public @NotNull ScheduledFuture<?> scheduleAtFixedRate(@NotNull Runnable task, long initialDelay, long period, TimeUnit unit) {
        return scheduleAtFixedRate(task, initialDelay, period, unit, null);
    }

    // Both the initial delay and the period are raised to at least 1 unit, since
    // ScheduledThreadPoolExecutor throws on a period of zero or less; a period of 0 SECONDS
    // therefore runs every second. The metric records the period before this clamp, so that case
    // records 0 ms.
    public @NotNull ScheduledFuture<?> scheduleAtFixedRate(@NotNull Runnable task, long initialDelay, long period, TimeUnit unit, String name) {
        try {
            if(ENABLE_METRICS) {
                String metricName = name != null ? name : task.getClass().getName();
                SYSTEM_SCHEDULER_METRICS.record(Metrics.happened(metricName));
                SYSTEM_SCHEDULER_METRICS.record(Metrics.value(metricName + "[schedule fixed rate]", TimeUnit.MILLISECONDS.convert(period, unit)));
            }

            return SYSTEM_SCHEDULER.scheduleAtFixedRate(new RunnableWrapper(task, name), Math.max(1, initialDelay), Math.max(1, period), unit);
        } catch (RejectedExecutionException e) {
            if (!isShutdown()) {
                log.error("Scheduler: Failed schedule task!", e);
                Thread.dumpStack();
            }
            return new RejectedFuture<>(null, e);
        }
    }

    public ScheduledFuture<?> scheduleWithFixedDelay(@NotNull Runnable task, long initialDelay, long delay) {
        return scheduleWithFixedDelay(task, initialDelay, delay, TimeUnit.MILLISECONDS);
    }

    public @NotNull ScheduledFuture<?> scheduleWithFixedDelay(@NotNull Runnable task, long initialDelay, long delay, TimeUnit unit) {
        return scheduleWithFixedDelay(task, initialDelay, delay, unit, null);
    }

    // Like scheduleAtFixedRate, except the delay runs from the end of one execution to the start
    // of the next; both values are clamped to at least 1 unit, and the metric records the
    // unclamped delay in milliseconds.
    public @NotNull ScheduledFuture<?> scheduleWithFixedDelay(@NotNull Runnable task, long initialDelay, long delay, TimeUnit unit, String name) {
        try {
            if(ENABLE_METRICS) {
                String metricName = name != null ? name : task.getClass().getName();
                SYSTEM_SCHEDULER_METRICS.record(Metrics.happened(metricName));
                SYSTEM_SCHEDULER_METRICS.record(Metrics.value(metricName + "[schedule fixed delay]", TimeUnit.MILLISECONDS.convert(delay, unit)));
            }

            return SYSTEM_SCHEDULER.scheduleWithFixedDelay(new RunnableWrapper(task, name), Math.max(1, initialDelay), Math.max(1, delay), unit);
        } catch (RejectedExecutionException e) {
            if (!isShutdown()) {
                log.error("Scheduler: Failed schedule task!", e);
                Thread.dumpStack();
            }
            return new RejectedFuture<>(null, e);
        }
    }

    // ForkJoinPool
    public <U>CompletableFuture<U> supplyAsync(@NotNull Supplier<U> supplier) {
        // These two skip metrics, task wrapping and the rejection handling used elsewhere;
        // failures of the supplier or task surface through the returned CompletableFuture, and a
        // rejection reaches the caller as an exception.
        return CompletableFuture.supplyAsync(supplier, FORK_JOIN_POOL);
    }

    public CompletableFuture<Void> runAsync(@NotNull Runnable task) {
        return CompletableFuture.runAsync(task, FORK_JOIN_POOL);
    }

    public void executeForkJoin(@NotNull Runnable task) {
        executeForkJoin(task, null);
    }

    // Fire-and-forget path into the ForkJoin pool; a rejected task is logged and dropped.
    public void executeForkJoin(@NotNull Runnable task, String name) {
        try {
            if(ENABLE_METRICS) FORK_JOIN_POOL_METRICS.record(Metrics.happened(name != null ? name : task.getClass().getName()));
            FORK_JOIN_POOL.execute(new RunnableWrapper(task, name));
        } catch (RejectedExecutionException e) {
            if(!isShutdown()) {
                log.error("Executor: Failed execute task!", e);
                Thread.dumpStack();
            }
        }
    }

    // Blocks the caller until the task finishes. RejectedExecutionException has to be caught
    // before the general Exception clause because it is a subclass. Any other failure, including
    // the task's own ExecutionException, is logged, and an interruption restores the interrupt
    // flag for callers further up.
    public void submitForkJoinGet(@NotNull Runnable task, String name) {
        try {
            submitForkJoin(task, name).get();
        } catch (RejectedExecutionException e) {
            if(!isShutdown()) {
                log.error("Executor: Failed submit task!", e);
                Thread.dumpStack();
            }
        } catch (Exception e) {
            log.error("Executor: Failed submit task!", e);
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        }
    }

    // Records the metric under name exactly as given, with no class-name fallback, and lets a
    // rejection propagate to the caller instead of catching it.
    public ForkJoinTask<?> submitForkJoin(@NotNull Runnable task, String name) {
        if(ENABLE_METRICS) FORK_JOIN_POOL_METRICS.record(Metrics.happened(name));
        return FORK_JOIN_POOL.submit(new RunnableWrapper(task, name));
    }

    // Returns the task's result, or defaultValue when submission is rejected, the task fails or
    // the wait is interrupted.
    public <V> V submitForkJoinGet(@NotNull Callable<V> task, V defaultValue, String name) {
        try {
            return submitForkJoin(task, name).get();
        } catch (RejectedExecutionException e) {
            if(!isShutdown()) {
                log.error("Executor: Failed submit task!", e);
                Thread.dumpStack();
            }
        } catch (Exception e) {
            log.error("Executor: Failed submit task!", e);
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        }

        return defaultValue;
    }

    public <V> ForkJoinTask<V> submitForkJoin(@NotNull Callable<V> task, String name) {
        // Passes a null default into the wrapper.
        return submitForkJoin(task, null, name);
    }

    public <V> ForkJoinTask<V> submitForkJoin(@NotNull Callable<V> task, V defaultValue, String name) {
        if(ENABLE_METRICS) FORK_JOIN_POOL_METRICS.record(Metrics.happened(name));
        return FORK_JOIN_POOL.submit(new CallableWrapper<>(task, defaultValue, false, name));
    }

    // The Callable is wrapped and adapted into a ForkJoinTask so it can go through externalSubmit;
    // the result, or defaultValue after any caught failure, follows the same rules as
    // submitForkJoinGet.
    public <V> V submitExternalForkJoinGet(@NotNull Callable<V> task, V defaultValue, String name) {
        try {
            return submitExternalForkJoin(ForkJoinTask.adapt(new CallableWrapper<>(task, defaultValue, false, name)), name).get();
        } catch (RejectedExecutionException e) {
            if(!isShutdown()) {
                log.error("Executor: Failed submit task!", e);
                Thread.dumpStack();
            }
        } catch (Exception e) {
            log.error("Executor: Failed submit task!", e);
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        }

        return defaultValue;
    }


    public void submitExternalForkJoinGet(@NotNull Runnable task, String name) {
        try {
            submitExternalForkJoin(ForkJoinTask.adapt(new RunnableWrapper(task, false, name)), name).get();
        } catch (RejectedExecutionException e) {
            if(!isShutdown()) {
                log.error("Executor: Failed submit task!", e);
                Thread.dumpStack();
            }
        } catch (Exception e) {
            log.error("Executor: Failed submit task!", e);
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        }
    }

    // externalSubmit queues the task as if it came from outside the pool, even when the caller is
    // itself a pool worker, instead of pushing it onto that worker's local queue.
    public  @NotNull  <T> ForkJoinTask<T> submitExternalForkJoin(@NotNull ForkJoinTask<T> task, String name) {
        if(ENABLE_METRICS) FORK_JOIN_POOL_METRICS.record(Metrics.happened(name));
        return FORK_JOIN_POOL.externalSubmit(task);
    }

    // Virtual threads
    public @Nullable Thread toVT(@NotNull Runnable task) {
        try {
            if(ENABLE_METRICS) VIRTUAL_EXECUTOR_METRICS.record(Metrics.happened(task.getClass().getName()));
            // Starts an unnamed virtual thread directly rather than through VIRTUAL_EXECUTOR, so
            // onShutdown neither stops nor waits for it; the metric key is always the task's class
            // name, and null comes only from the rejection branch.
            return Thread.ofVirtual().start(task);
        } catch (RejectedExecutionException e) {
            if(!isShutdown()) {
                log.error("Executor: Failed virtualize task!", e);
                Thread.dumpStack();
            }
            return null;
        }
    }

    // Runs the task on a virtual thread and blocks until it ends; if toVT returned null, nothing
    // is awaited. On interruption the flag is restored and the method returns without waiting
    // further.
    public void toVTJoin(Runnable task) {
        try {
            var virtualThread = toVT(task);
            if(virtualThread != null) virtualThread.join();
        } catch (InterruptedException e) {
            log.error("Executor: Failed virtualize task!", e);
            Thread.currentThread().interrupt();
        }
    }

    // Getter
    public ScheduledExecutorService getScheduler() {
        // These getters hand out the underlying pools, so work submitted through them skips the
        // metrics, wrapping and rejection handling above.
        return SYSTEM_SCHEDULER;
    }

    public ExecutorService getExecutor() {
        return SYSTEM_EXECUTOR;
    }

    public ForkJoinPool getForkJoinPool() {
        return FORK_JOIN_POOL;
    }

    // Stats
    public @NotNull String getStats() {
        // Builds a multi-line snapshot of each pool's counters, read one after another without
        // locking, so the figures can come from slightly different moments; the system executor's
        // ScheduledTasks line counts tasks waiting in its queue.
        var builder = new TextStringBuilder();

        builder.appendln(" | ----------------");
        builder.appendln(" + SystemScheduler:");
        builder.appendln(" |- ActiveThreads:       " + SYSTEM_SCHEDULER.getActiveCount());
        builder.appendln(" |- CorePoolSize:        " + SYSTEM_SCHEDULER.getCorePoolSize());
        builder.appendln(" |- PoolSize:            " + SYSTEM_SCHEDULER.getPoolSize());
        builder.appendln(" |- MaximumPoolSize:     " + SYSTEM_SCHEDULER.getMaximumPoolSize());
        builder.appendln(" |- CompletedTasks:      " + SYSTEM_SCHEDULER.getCompletedTaskCount());
        builder.appendln(" |- ScheduledTasks:      " + SYSTEM_SCHEDULER.getQueue().size());
        builder.appendln(" | ----------------");
        builder.appendln(" + SystemExecutor:");
        builder.appendln(" |- ActiveThreads:       " + SYSTEM_EXECUTOR.getActiveCount());
        builder.appendln(" |- CorePoolSize:        " + SYSTEM_EXECUTOR.getCorePoolSize());
        builder.appendln(" |- PoolSize:            " + SYSTEM_EXECUTOR.getPoolSize());
        builder.appendln(" |- MaximumPoolSize:     " + SYSTEM_EXECUTOR.getMaximumPoolSize());
        builder.appendln(" |- CompletedTasks:      " + SYSTEM_EXECUTOR.getCompletedTaskCount());
        builder.appendln(" |- ScheduledTasks:      " + SYSTEM_EXECUTOR.getQueue().size());
        builder.appendln(" | ----------------");
        builder.appendln(" + ForkJoinPool:");
        builder.appendln(" |- ActiveThreads:       " + FORK_JOIN_POOL.getActiveThreadCount());
        builder.appendln(" |- PoolSize:            " + FORK_JOIN_POOL.getPoolSize());
        builder.appendln(" |- QueuedTasks:         " + FORK_JOIN_POOL.getQueuedTaskCount());
        builder.appendln(" |- RunningThreadCount:  " + FORK_JOIN_POOL.getRunningThreadCount());
        builder.appendln(" | ----------------");

        return builder.toString();
    }
    // Writes a header line, then splits getStats on newlines and logs each line as a separate
    // entry.
    public void printStats() {
        log.info("ThreadPoolService statistic:");
        for(String statsLine : getStats().split("\n")) {
            log.info(statsLine);
        }
    }

    @Override
    public @NotNull List<MetricResult> getMetric() {
        // Produces one THREADPOOL result per pool in a fixed order: SystemScheduler,
        // SystemExecutor, VirtualExecutor, then ForkJoinPool.
        List<MetricResult> metricResults = new ArrayList<>();
        MetricResult scheduleResult = new MetricResult();

        scheduleResult.setMetricGroupType(MetricGroupType.THREADPOOL);
        scheduleResult.setName("SystemScheduler");
        // Each metric node is rendered synchronously to its JSON text.
        scheduleResult.setData(SYSTEM_SCHEDULER_METRICS.render().get());
        metricResults.add(scheduleResult);

        var systemExecutorResult = new MetricResult();
        systemExecutorResult.setMetricGroupType(MetricGroupType.THREADPOOL);
        systemExecutorResult.setName("SystemExecutor");
        systemExecutorResult.setData(SYSTEM_EXECUTOR_METRICS.render().get());
        metricResults.add(systemExecutorResult);

        var virtualExecutorResult = new MetricResult();
        virtualExecutorResult.setMetricGroupType(MetricGroupType.THREADPOOL);
        virtualExecutorResult.setName("VirtualExecutor");
        virtualExecutorResult.setData(VIRTUAL_EXECUTOR_METRICS.render().get());
        metricResults.add(virtualExecutorResult);

        var forkJoinResult = new MetricResult();
        forkJoinResult.setMetricGroupType(MetricGroupType.THREADPOOL);
        forkJoinResult.setName("ForkJoinPool");
        forkJoinResult.setData(FORK_JOIN_POOL_METRICS.render().get());
        metricResults.add(forkJoinResult);

        return metricResults;
    }

    // Runs every 10 minutes once the server has started; purge removes cancelled Future tasks from
    // both executor queues, and then the stats report is logged.
    @Scheduled(period = 10L, timeUnit = TimeUnit.MINUTES, runAfterServerStart = true)
    public void purge() {
        SYSTEM_SCHEDULER.purge();
        SYSTEM_EXECUTOR.purge();
        printStats();
    }

    public boolean isShutdown() {
        return _shutdown.get();
    }

    @Override
    public void onShutdown() {
        // compareAndSet lets only the first caller run the sequence, and later calls return at
        // once. All four pools are told to shut down before any wait, so they drain together; each
        // then gets up to 10 seconds in turn, about 40 seconds at worst.
        if (_shutdown.compareAndSet(false, true)) {
            try {

                SYSTEM_SCHEDULER.shutdown();
                SYSTEM_EXECUTOR.shutdown();
                VIRTUAL_EXECUTOR.shutdown();
                FORK_JOIN_POOL.shutdown();

                boolean terminated = SYSTEM_SCHEDULER.awaitTermination(10, TimeUnit.SECONDS);
                logTerminationResult(SYSTEM_SCHEDULER, terminated);

                terminated = SYSTEM_EXECUTOR.awaitTermination(10, TimeUnit.SECONDS);
                logTerminationResult(SYSTEM_EXECUTOR, terminated);

                terminated = VIRTUAL_EXECUTOR.awaitTermination(10, TimeUnit.SECONDS);
                logTerminationResult(VIRTUAL_EXECUTOR, terminated);

                terminated = FORK_JOIN_POOL.awaitTermination(10, TimeUnit.SECONDS);
                logTerminationResult(FORK_JOIN_POOL, terminated);

                log.info("All ThreadPools are now stopped.");
            } catch (InterruptedException e) {
                log.error("Error while shutdown()", e);
                Thread.currentThread().interrupt();
            }
        }
    }

    // The executor's toString identifies the pool in the message.
    private void logTerminationResult(ExecutorService executor, boolean terminated) {
        if (terminated) {
            log.info("{} terminated successfully.", executor);
        } else {
            log.warn("{} did not terminate within the timeout.", executor);
        }
    }

    // Returned instead of a real future when a submission is rejected; implementing
    // ScheduledFuture lets the one type serve both submit and schedule results. It reports itself
    // done and cancelled from the start, and logs cause, when present, on every get.
    private record RejectedFuture<V>(V defaultValue, Throwable cause) implements ScheduledFuture<V> {
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Reports success, since nothing is running that could be stopped.
            return true;
        }

        @Override
        public boolean isCancelled() {
            return true;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public V get() {
            // Never blocks or throws; each call logs a warning and returns the default, which is
            // null for Runnable and scheduled submissions.
            if (cause != null) {
                log.warn("Try get from RejectedFuture. Return default value. Cause:", cause);
            } else {
                log.warn("Try get from RejectedFuture. Return default value.");
            }
            return defaultValue;
        }

        @Override
        public V get(long timeout, @NotNull TimeUnit unit) {
            // The timeout is ignored because the answer is already available.
            if (cause != null) {
                log.warn("Try get with timeout from RejectedFuture. Return default value immediately. Cause:", cause);
            } else {
                log.warn("Try get with timeout from RejectedFuture. Return default value immediately.");
            }
            return defaultValue;
        }

        @Override
        public long getDelay(@NotNull TimeUnit unit) {
            // A zero delay agrees with isDone reporting true.
            return 0;
        }

        @Override
        public int compareTo(@NotNull Delayed o) {
            // Compares equal to any Delayed, so it has no ordering of its own among delayed tasks.
            return 0;
        }
    }
}
