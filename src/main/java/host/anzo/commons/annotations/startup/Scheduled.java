package host.anzo.commons.annotations.startup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * Marks a no-argument method of a startup component that runs every period.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Scheduled {

    long period();

    TimeUnit timeUnit() default TimeUnit.MILLISECONDS;

    /**
     * When true, the method is scheduled only once every startup component is started.
     */
    boolean runAfterServerStart() default false;
}
