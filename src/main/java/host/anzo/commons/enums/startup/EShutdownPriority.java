package host.anzo.commons.enums.startup;

/**
 * Shutdown order, first to last.
 */
public enum EShutdownPriority {
    MAJOR,
    MINOR
}
