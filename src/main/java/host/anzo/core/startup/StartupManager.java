/*
 * start() walks the index of @StartupComponent classes once per level in LEVELS order, records
 * each created instance in components and schedules its @Scheduled methods right away, except
 * those that ask to wait, which are scheduled once every level is done. A shutdown hook then calls
 * shutdown(), which walks components backwards. Both methods share the components map and are
 * synchronized, so a hook that fires during start waits for it to finish.
 */
package host.anzo.core.startup;

import host.anzo.commons.annotations.startup.Scheduled;
import host.anzo.commons.annotations.startup.StartupComponent;
import host.anzo.commons.enums.startup.EShutdownPriority;
import host.anzo.commons.interfaces.startup.IShutdownable;
import host.anzo.commons.utils.ClassUtils;
import host.anzo.core.service.ThreadPoolService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.atteo.classindex.ClassIndex;

/**
 * The library's start: creates every @StartupComponent level by level, schedules their @Scheduled
 * methods, and stops the IShutdownable ones when the JVM exits.
 */
@Slf4j
public class StartupManager {

    /**
     * A component whose level name is not in this list is never created.
     */
    private static final List<String> LEVELS = List.of("Threading", "Service", "Diagnostic", "AfterStart");

    /**
     * Components in the order they were started.
     */
    private static final Map<Class<?>, Object> components = new LinkedHashMap<>();
    /**
     * Set by the first shutdown() call, so a manual call plus the hook still stop each component
     * once.
     */
    private static final AtomicBoolean shutdown = new AtomicBoolean();

    public static synchronized void start() {
        Iterable<Class<?>> annotated = ClassIndex.getAnnotated(StartupComponent.class);
        for (String level : LEVELS) {
            // The index is walked once per level, so classes of one level start in the order the
            // index yields them.
            for (Class<?> clazz : annotated) {
                if (level.equals(clazz.getAnnotation(StartupComponent.class).value())) {
                    components.put(clazz, ClassUtils.singletonInstance(clazz));
                    // Methods without runAfterServerStart are scheduled here, before later levels
                    // exist.
                    schedule(clazz, false);
                }
            }
        }
        // Second pass over every started component, in start order, for the methods that wait for
        // the whole start.
        for (Class<?> clazz : components.keySet()) {
            schedule(clazz, true);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(StartupManager::shutdown, "Shutdown"));
        log.info("Started [{}] components.", components.size());
    }

    private static void schedule(Class<?> clazz, boolean afterServerStart) {
        for (Method method : ClassUtils.getMethodsAnnotatedWith(clazz, Scheduled.class)) {
            Scheduled scheduled = method.getAnnotation(Scheduled.class);
            if (scheduled.runAfterServerStart() == afterServerStart) {
                // The period is also the initial delay: period 5 with SECONDS calls first 5
                // seconds after scheduling, then every 5. The task is named Class.method.
                ThreadPoolService.getInstance().scheduleAtFixedRate(() -> ClassUtils.singletonInstanceMethod(clazz, method),
                        scheduled.period(), scheduled.period(), scheduled.timeUnit(), clazz.getSimpleName() + "." + method.getName());
            }
        }
    }

    /**
     * Calls onShutdown() once on each IShutdownable component: by priority (MINOR last), and within
     * a priority in the reverse order of their start.
     */
    public static synchronized void shutdown() {
        if (!shutdown.compareAndSet(false, true)) {
            return;
        }
        // A reversed copy: components started A, B, C are visited C, B, A.
        List<Class<?>> reversed = new ArrayList<>(components.keySet()).reversed();
        // values() runs MAJOR then MINOR, so with A marked MINOR the order becomes C, B, then A.
        for (EShutdownPriority priority : EShutdownPriority.values()) {
            for (Class<?> clazz : reversed) {
                // Components that do not implement IShutdownable are passed over.
                if (components.get(clazz) instanceof IShutdownable shutdownable && clazz.getAnnotation(StartupComponent.class).shutdownPriority() == priority) {
                    log.info("Shutting down [{}]", clazz.getSimpleName());
                    shutdownable.onShutdown();
                }
            }
        }
    }
}
