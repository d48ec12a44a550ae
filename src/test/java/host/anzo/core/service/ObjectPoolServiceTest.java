/*
 * Checks one pool from the pool service through its whole life: prefilling on creation, creating
 * when empty, reusing returned objects, destroying returns beyond capacity, and destroying
 * everything on shutdown.
 */
package host.anzo.core.service;

import host.anzo.commons.objectpool.IObjectPool;
import host.anzo.commons.objectpool.IPoolObject;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ObjectPoolServiceTest {

    /**
     * Records the pool's callbacks: returns counts beforeReturn calls, and destroyed is set by
     * onDestroy.
     */
    static class Pooled implements IPoolObject {
        int returns;
        boolean destroyed;

        @Override
        public void beforeReturn() {
            returns++;
        }

        @Override
        public void onDestroy() {
            destroyed = true;
        }
    }

    @Test
    void borrowReturnAndShutdown() {
        AtomicInteger created = new AtomicInteger();
        IObjectPool<Pooled> pool = ObjectPoolService.getInstance().createPool("test", () -> {
            created.incrementAndGet();
            return new Pooled();
        }, new int[]{2, 2});
        assertEquals(2, created.get(), "prefilled");
        assertSame(pool, ObjectPoolService.getInstance().getPools().get("test"));

        Pooled first = pool.borrowObject(), second = pool.borrowObject();
        assertEquals(2, created.get());
        Pooled third = pool.borrowObject();
        assertEquals(3, created.get(), "an empty pool creates");

        pool.returnObject(first);
        assertEquals(1, first.returns);
        assertSame(first, pool.borrowObject(), "a returned object is reused");
        pool.returnObject(first);
        pool.returnObject(second);
        pool.returnObject(third);
        // first and second fill the two places, so third, returned last, is destroyed instead of
        // kept.
        assertTrue(third.destroyed, "a full pool destroys the returned object");
        assertFalse(first.destroyed || second.destroyed);

        // Shutdown destroys the idle objects and drops the pool, after which borrowing gives null.
        ObjectPoolService.getInstance().onShutdown();
        assertTrue(first.destroyed && second.destroyed);
        assertNull(pool.borrowObject());
        assertTrue(ObjectPoolService.getInstance().getPools().isEmpty());
    }
}
