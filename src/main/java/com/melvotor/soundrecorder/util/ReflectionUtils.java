package com.melvotor.soundrecorder.util;

import java.lang.reflect.Method;

/**
 * Reaches hidden framework classes and methods. Every lookup or call that fails gives null, so
 * callers test the result instead of catching.
 */
public class ReflectionUtils {
    private static final String TAG = ReflectionUtils.class.getSimpleName();

    public static Class<?> findClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            Logger.error(TAG, "findClass failed : " + className);
            return null;
        }
    }

    /**
     * With no parameter types given and no such method without parameters, the first method of
     * that name is taken, whatever its parameters.
     */
    public static Method getMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        if (clazz == null) {
            return null;
        }
        try {
            Method method = clazz.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException | RuntimeException e) {
            if (parameterTypes.length == 0) {
                for (Method method : clazz.getDeclaredMethods()) {
                    if (method.getName().equals(name)) {
                        method.setAccessible(true);
                        return method;
                    }
                }
            }
            Logger.error(TAG, "getMethod failed : " + name);
            return null;
        }
    }

    public static Object invoke(Object receiver, Method method, Object... args) {
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(receiver, args);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Logger.error(TAG, "invoke failed : " + method.getName() + " " + e);
            return null;
        }
    }
}
