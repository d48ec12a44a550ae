/*
 * Reflection helpers that reach singletons and annotated methods, read and write fields by name,
 * match constructors, list enum constants and load extra jars. singletonInstance underlies
 * singletonInstanceMethod and relies on each singleton declaring a static no-argument getInstance.
 * getMethodsAnnotatedWith gathers matches through collectMethodsAnnotatedWith into a map keyed by
 * method name. Several helpers return null or print failures instead of throwing, while the two
 * singleton helpers end the process on any failure.
 */
package host.anzo.commons.utils;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

/**
 * Miscellaneous utils for working with java classes
 */

@Slf4j
public class ClassUtils {

    public static Object singletonInstance(Class<?> clazz) {
        try {
            // getDeclaredMethod finds only a method declared on clazz itself, not an inherited
            // one, and invoke(null) needs that method to be static with no parameters.
            Method method = clazz.getDeclaredMethod("getInstance");
            return method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            // Any reflection failure exits the process with status 0; the throw only gives the
            // catch branch an end the compiler accepts.
            System.exit(0);
            throw null;
        }
    }

    /**
     * Executes singleton instance method
     * @param clazz Singleton class
     * @param method Singleton method
     * @return Method execution result
     */
    public static Object singletonInstanceMethod(Class<?> clazz, Method method) {
        try {
            Object singletonInstance = singletonInstance(clazz);
            if (singletonInstance == null) {
                return null;
            }
            // The method is called with no arguments on the instance that getInstance returned.
            return method.invoke(singletonInstance);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(0);
            return null;
        }
    }

    @NotNull
    public static Collection<Method> getMethodsAnnotatedWith(Class<?> type, Class<? extends Annotation> annotation) {
        Map<String, Method> methods = new HashMap<>();
        Class<?> currentClass = type;
        // Walks from type up through its superclasses, stopping before Object, then scans only the
        // interfaces that type itself declares; because subclasses are visited first, the first
        // method seen with a given name is kept.
        while (currentClass != Object.class) {
            collectMethodsAnnotatedWith(currentClass, type, annotation, methods);
            currentClass = currentClass.getSuperclass();
        }
        Class<?>[] classInterfaces = type.getInterfaces();
        for (Class<?> classInterface : classInterfaces) {
            collectMethodsAnnotatedWith(classInterface, type, annotation, methods);
        }
        return methods.values();
    }

    private static void collectMethodsAnnotatedWith(@NotNull Class<?> klass, Class<?> baseKlass,
                                                    Class<? extends Annotation> annotation, Map<String, Method> methods) {
        List<Method> allMethods = Arrays
            .stream(klass.getDeclaredMethods())
            .filter(method -> method.isAnnotationPresent(annotation))
            .toList();
        for (Method method : allMethods) {
            // Because the map is keyed by name, overloads and a superclass's overridden version
            // count as duplicates and are logged, not added; within one class, which overload wins
            // follows getDeclaredMethods order, which is not fixed.
            if (!methods.containsKey(method.getName())) {
                methods.put(method.getName(), method);
            } else {
                log.error("Class [{}] contains duplicate method [{}] (original class [{}])", klass.getName(),
                    method.getName(), baseKlass);
            }
        }
    }

    /**
     * Attempts to find a java-class
     * @param name Full name of class, e.g.: org.foobar.revelkin.runtimes.RuntimeFactory
     * @return Found java-class or null otherwise
     */
    @Nullable
    public static Class<?> lookupClassQuietly(String name) {
        try {
            // Uses the loader that loaded ClassUtils; any failure, such as an unknown name, yields
            // null.
            return ClassUtils.class.getClassLoader().loadClass(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Retrieves static fields value of a class
     * @param clazz Class to retrieve static values from
     * @return List of static fields and their values
     */
    @NotNull
    public static Map<String, Object> getFieldValues(@NotNull Class<?> clazz) {
        Map<String, Object> fieldValues = new HashMap<>();
        for (Field field : clazz.getDeclaredFields()) {
            try {
                // Every declared field is read as static; a non-public field fails with
                // IllegalAccessException and is left out of the map.
                fieldValues.put(field.getName(), field.get(null));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return fieldValues;
    }

    /**
     * Updates object's fields according to a map of field names and values
     * @param object Target object
     * @param fieldValues Fields and values
     */
    public static void initFieldsFromMap(Object object, @NotNull Map<String, Object> fieldValues) {
        for (var entry : fieldValues.entrySet()) {
            var fieldName = entry.getKey();
            Object fieldValue = entry.getValue();
            Field objectField;
            try {
                // getField sees only public fields, inherited ones included; names with no such
                // field are skipped silently.
                objectField = object.getClass().getField(fieldName);
                objectField.set(object, fieldValue);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException ignored) {
            }
        }
    }

    @Nullable
    public static <T> Constructor<T> getConstructor(@NotNull Class<T> clazz, Class<?>... parameterTypes) {
        for (Constructor<?> constructor : clazz.getConstructors()) {
            if (constructor.getParameterTypes().length == parameterTypes.length) {
                boolean paramsMatch = true;
                for (int paramIndex = 0; paramIndex < parameterTypes.length; paramIndex++) {
                    // Types must match exactly, so int does not match Integer and a subtype does
                    // not match its supertype; only public constructors are checked.
                    if (!constructor.getParameterTypes()[paramIndex].equals(parameterTypes[paramIndex])) {
                        paramsMatch = false;
                        break;
                    }
                }
                if (paramsMatch) {
                    return (Constructor<T>) constructor;
                }
            }
        }
        return null;
    }

    public static boolean hasConstructor(@NotNull Class<?> clazz, Class<?>... parameterTypes) {
        return getConstructor(clazz, parameterTypes) != null;
    }

    @NotNull
    public static ClassLoader addJars(@NotNull List<File> jarFiles) throws IOException {
        URL[] jarUrls = new URL[jarFiles.size()];
        for (int i = 0; i < jarFiles.size(); i++) {
            jarUrls[i] = jarFiles.get(i).toURI().toURL();
        }
        ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
        // When the system loader is not a URLClassLoader, the jars go into a new child loader,
        // which becomes this thread's context loader and is returned.
        if (!(systemClassLoader instanceof URLClassLoader)) {
            URLClassLoader urlClassLoader = new URLClassLoader(jarUrls, systemClassLoader);
            Thread.currentThread().setContextClassLoader(urlClassLoader);
            return urlClassLoader;
        } else {
            return systemClassLoader;
        }
    }

    @NotNull
    public static @Unmodifiable List<Enum<?>> getEnumValues(@NotNull Class<?> enumClass) {
        if (!enumClass.isEnum()) {
            throw new IllegalArgumentException("Provided class is not an enum: " + enumClass.getName());
        }
        // The isEnum check above guarantees the cast holds; List.of returns an unmodifiable list
        // with the constants in declaration order.
        return List.of(((Class<? extends Enum<?>>) enumClass).getEnumConstants());
    }
}
