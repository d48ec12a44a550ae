package host.anzo.commons.annotations.startup;

import host.anzo.commons.enums.startup.EShutdownPriority;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;

/**
 * Marks a singleton (static getInstance()) that the start creates at its level: Threading, Service,
 * Diagnostic, then AfterStart.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@IndexAnnotated
public @interface StartupComponent {

    /**
     * Start level name.
     */
    String value();

    /**
     * Components that other components use while they stop take MINOR, which stops last.
     */
    EShutdownPriority shutdownPriority() default EShutdownPriority.MAJOR;
}
