package host.anzo.commons.objectpool;

/**
 * A pooled object that clears itself on return and frees itself when the pool drops it.
 */
public interface IPoolObject {

    void beforeReturn();

    void onDestroy();
}
