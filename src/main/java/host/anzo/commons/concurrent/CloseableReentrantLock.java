package host.anzo.commons.concurrent;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A ReentrantLock for try-with-resources: {@code try (var lock = locker.open()) { ... }}.
 */
public class CloseableReentrantLock extends ReentrantLock implements AutoCloseable {

    public CloseableReentrantLock open() {
        lock();
        return this;
    }

    @Override
    public void close() {
        unlock();
    }
}
