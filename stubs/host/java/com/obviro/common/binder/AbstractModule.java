// Stand-in for the host platform: base of the modules whose configure() binds types to classes or providers.
package com.obviro.common.binder;

import java.util.Map;

public abstract class AbstractModule implements IModule {
    private Map<Key, Object> bindings;

    protected abstract void configure();

    public void load(Map<Key, Object> bindings) {
        this.bindings = bindings;
        configure();
    }

    protected <T> Binding bind(Class<T> type) {
        return new Binding(type, null);
    }

    public class Binding {
        private final Class<?> type;
        private final Object name;

        Binding(Class<?> type, Object name) {
            this.type = type;
            this.name = name;
        }

        public Binding as(Object name) {
            return new Binding(type, name);
        }

        public void to(Class<?> target) {
            bindings.put(Key.get(type, name), target);
        }

        public void toProvider(Class<? extends IProvider<?>> provider) {
            bindings.put(Key.get(type, name), provider);
        }
    }
}
