/*
 * Implemented by startup components that StartupManager stops when the JVM exits.
 */
package host.anzo.commons.interfaces.startup;

public interface IShutdownable {

    void onShutdown();
}
