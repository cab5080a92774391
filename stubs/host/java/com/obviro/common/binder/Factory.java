// Stand-in for the host platform: the binder that keeps the modules' bindings and builds what they name.
package com.obviro.common.binder;

import com.obviro.core.config.HostModule;
import com.obviro.rest.nfv.api.record.VIM;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Factory {
    private static final Map<Key, Object> BINDINGS = new ConcurrentHashMap<>();

    static {
        loadModules(new HostModule());
    }

    private Factory() {
    }

    public static void loadModules(IModule... modules) {
        for (IModule module : modules) {
            module.load(BINDINGS);
        }
    }

    public static Map<Key, Object> getBindings() {
        return Collections.unmodifiableMap(BINDINGS);
    }

    /** The unnamed binding of the type; a type bound only by name is resolved by the VIM's cloud type. */
    @SuppressWarnings("unchecked")
    public static <T> T getInstance(Class<T> type, Object... args) {
        Object bound = BINDINGS.get(Key.get(type));
        if (bound == null && args.length == 1 && args[0] instanceof VIM) {
            return getNamedInstance(type, ((VIM) args[0]).getType(), args);
        }
        return (T) build(type, bound, args);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getNamedInstance(Class<T> type, Object name, Object... args) {
        return (T) build(type, BINDINGS.get(Key.get(type, name)), args);
    }

    private static Object build(Class<?> type, Object bound, Object[] args) {
        if (bound == null) {
            throw new IllegalStateException("Nothing is bound to " + type.getName());
        }
        if (!(bound instanceof Class)) {
            return bound;
        }
        Class<?> cls = (Class<?>) bound;
        try {
            if (IProvider.class.isAssignableFrom(cls)) {
                Constructor<?> ctor = cls.getDeclaredConstructor();
                ctor.setAccessible(true);
                Object provider = ctor.newInstance();
                for (Method get : cls.getMethods()) {
                    if (get.getName().equals("get") && fits(get.getParameterTypes(), args)) {
                        get.setAccessible(true);
                        return get.invoke(provider, args);
                    }
                }
                throw new IllegalStateException(cls.getName() + " has no get() for these arguments");
            }
            for (Constructor<?> ctor : cls.getConstructors()) {
                if (ctor.isAnnotationPresent(Inject.class) && fits(ctor.getParameterTypes(), args)) {
                    return ctor.newInstance(args);
                }
            }
            return cls.getConstructor().newInstance();
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + cls.getName(), e);
        }
    }

    private static boolean fits(Class<?>[] params, Object[] args) {
        if (params.length != args.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            if (args[i] != null && !params[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
