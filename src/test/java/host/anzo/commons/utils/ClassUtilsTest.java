/*
 * Exercises the reflection helpers against small nested fixtures: a runtime-retained annotation on
 * an interface default, a base class with an overriding subclass, a singleton reached through a
 * static getInstance, and a holder of static constants. Later checks cover copying map values into
 * fields, constructor lookup by exact parameter types, quiet class lookup, enum listing, and
 * adding a folder to a new context class loader.
 */
package host.anzo.commons.utils;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ClassUtilsTest {

    @Retention(RetentionPolicy.RUNTIME)
    @interface Marked {
    }

    interface Marker {
        @Marked
        default void fromInterface() {
        }
    }

    public static class Base {
        @Marked
        public void shared() {
        }

        @Marked
        public void onlyBase() {
        }
    }

    public static class Single extends Base implements Marker {
        private static final Single INSTANCE = new Single();
        public static String STATIC_VALUE = "static";
        public int counter;

        public Single() {
        }

        /**
         * The name is not stored; this signature gives the int, String lookup below a match.
         */
        public Single(int counter, String name) {
            this.counter = counter;
        }

        public static Single getInstance() {
            return INSTANCE;
        }

        @Marked
        @Override
        public void shared() {
        }

        public int next() {
            return ++counter;
        }
    }

    static class Constants {
        static final int ONE = 1;
        static final String TWO = "two";
    }

    @Test
    void singletonsAndTheirMethods() throws Exception {
        assertSame(Single.getInstance(), ClassUtils.singletonInstance(Single.class));
        Method next = Single.class.getMethod("next");
        // The singleton is shared, so the counter is read first, and the expected result is that
        // value plus one because next pre-increments.
        int before = Single.getInstance().counter;
        assertEquals(before + 1, ClassUtils.singletonInstanceMethod(Single.class, next));
    }

    @Test
    void annotatedMethodsSubclassFirstAndDirectInterfaces() {
        var methods = ClassUtils.getMethodsAnnotatedWith(Single.class, Marked.class);
        Set<String> found = methods.stream().map(m -> m.getDeclaringClass().getSimpleName() + "." + m.getName()).collect(Collectors.toSet());
        // Base.shared is missing because Single overrides it and only the subclass declaration is
        // kept, while the inherited onlyBase and the direct interface default both appear.
        assertEquals(Set.of("Single.shared", "Base.onlyBase", "Marker.fromInterface"), found);
    }

    @Test
    void fieldsConstructorsAndLookups() {
        assertEquals(Map.of("ONE", 1, "TWO", "two"), ClassUtils.getFieldValues(Constants.class));

        Single target = new Single();
        // Keys that name no field, such as unknown, are skipped; a value of the wrong type for an
        // existing field throws IllegalArgumentException.
        ClassUtils.initFieldsFromMap(target, Map.of("counter", 5, "unknown", 1));
        assertEquals(5, target.counter);
        assertThrows(IllegalArgumentException.class, () -> ClassUtils.initFieldsFromMap(target, Map.of("counter", "text")));

        assertNotNull(ClassUtils.getConstructor(Single.class, int.class, String.class));
        // Parameter types must match exactly, so Integer does not match the int parameter.
        assertFalse(ClassUtils.hasConstructor(Single.class, Integer.class, String.class));
        assertTrue(ClassUtils.hasConstructor(Single.class));

        assertSame(String.class, ClassUtils.lookupClassQuietly("java.lang.String"));
        assertNull(ClassUtils.lookupClassQuietly("no.such.Type"));
        // Enum constants come back in declaration order, and a non-enum class throws
        // IllegalArgumentException.
        assertEquals(List.of(TimeUnit.values()), ClassUtils.getEnumValues(TimeUnit.class));
        assertThrows(IllegalArgumentException.class, () -> ClassUtils.getEnumValues(String.class));
    }

    @Test
    void addJarsMakesTheirResourcesLoadable(@TempDir Path folder) throws Exception {
        Files.writeString(folder.resolve("extra.txt"), "extra");
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try {
            // A plain folder is accepted, not only jars, and the returned loader becomes the
            // thread's context loader, which the finally puts back.
            ClassLoader loader = ClassUtils.addJars(List.of(new File(folder.toString())));
            assertNotNull(loader.getResource("extra.txt"));
            assertSame(loader, Thread.currentThread().getContextClassLoader());
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }
}
