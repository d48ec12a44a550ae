package host.anzo.core.service;

import host.anzo.commons.annotations.startup.StartupComponent;
import host.anzo.commons.enums.startup.EShutdownPriority;
import host.anzo.commons.interfaces.startup.IShutdownable;
import host.anzo.commons.objectpool.IObjectPool;
import host.anzo.commons.objectpool.IPoolObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jctools.queues.MpmcArrayQueue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Slf4j
@Getter
@StartupComponent(value = "Service", shutdownPriority = EShutdownPriority.MINOR)
public class ObjectPoolService implements IShutdownable {
    @Getter(lazy = true)
    private static final ObjectPoolService instance = new ObjectPoolService();

    private final Map<String, IObjectPool<?>> pools = new ConcurrentHashMap<>();

    private ObjectPoolService() {
    }

    public <T> IObjectPool<T> createPool(String poolName, Supplier<T> supplier, int[] params) {
        final IObjectPool<T> pool = new ObjectPool<>(poolName, supplier, params);
        this.pools.put(poolName, pool);
        return pool;
    }

    @Override
    public void onShutdown() {
        for(IObjectPool<?> pool : this.pools.values()) {
            if(pool != null)
                pool.onShutdown();
        }
        this.pools.clear();
    }

    @Slf4j
    private static class ObjectPool<T> implements IObjectPool<T> {
        private final AtomicBoolean shutdown = new AtomicBoolean(false);

        private final String poolName;
        private final MpmcArrayQueue<T> internalPool;
        private final Supplier<T> supplier;

        private final AtomicLong created = new AtomicLong(0);
        private final AtomicLong destroyed = new AtomicLong(0);
        private final AtomicLong borrowed = new AtomicLong(0);
        private final AtomicLong returned = new AtomicLong(0);
        private final AtomicLong cleared = new AtomicLong(0);
        private final AtomicLong empty = new AtomicLong(0);
        private final AtomicLong errored = new AtomicLong(0);

        // params[0] is the queue capacity, params[1] the number of objects created up front
        private ObjectPool(String poolName, Supplier<T> supplier, int @NotNull [] params) {
            this.poolName = poolName;
            this.internalPool = new MpmcArrayQueue<>(params[0]);
            this.supplier = supplier;
            for(int i = 0; i < params[1]; i++) {
                this.internalPool.offer(supplier.get());
                this.created.incrementAndGet();
            }

            log.info("Object pool {} created.", poolName);
        }

        @Override
        @Nullable
        public T borrowObject() {
            if(this.shutdown.get())
                return null;

            try {
                T object = this.internalPool.relaxedPoll();
                if(object == null) {
                    this.empty.incrementAndGet();
                    object = this.supplier.get();
                    this.created.incrementAndGet();
                }
                this.borrowed.incrementAndGet();
                return object;
            }
            catch(Exception e) {
                log.error("Error borrowing object from pool {}.", this.poolName, e);
                this.errored.incrementAndGet();
                return null;
            }
        }

        @Override
        public void returnObject(T object) {
            if(this.shutdown.get()) return;

            if(object == null) return;

            try {
                if(object instanceof IPoolObject poolObject) {
                    poolObject.beforeReturn();
                    this.cleared.incrementAndGet();
                }

                if(this.internalPool.relaxedOffer(object))
                    this.returned.incrementAndGet();
                else if(object instanceof IPoolObject poolObject) {
                    poolObject.onDestroy();
                    this.destroyed.incrementAndGet();
                }
            } catch(Exception e) {
                log.warn("Error returning object to pool {}.", this.poolName, e);
                this.errored.incrementAndGet();
            }


        }

        @Override
        public void onShutdown() {
            if(this.shutdown.compareAndSet(false, true)) {
                while(!this.internalPool.isEmpty()) {
                    final T object = this.internalPool.poll();
                    if(object instanceof IPoolObject poolObject) {
                        poolObject.onDestroy();
                        this.destroyed.incrementAndGet();
                    }
                }
            }
        }

        @Override
        public String getName() {
            return this.poolName;
        }

        @Override
        @NotNull
        public String toString() {
            return "ObjectPool{" + this.poolName
                    + ",created=" + this.created.get()
                    + ",destroyed=" + this.destroyed.get()
                    + ",borrowed=" + this.borrowed.get()
                    + ",returned=" + this.returned.get()
                    + ",cleared=" + this.cleared.get()
                    + ",empty=" + this.empty.get()
                    + ",errored=" + this.errored.get()
                    + "}";
        }
    }
}
