package host.anzo.commons.objectpool;

public interface IObjectPool<T> {

    /**
     * A pooled object, or a new one when the pool is empty; null once the pool is shut down.
     */
    T borrowObject();

    void returnObject(T object);

    void onShutdown();

    String getName();
}
