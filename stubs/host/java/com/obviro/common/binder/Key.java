// Stand-in for the host platform: a binding key, a type and an optional name.
package com.obviro.common.binder;

import java.util.Objects;

public final class Key {
    private final Class<?> type;
    private final Object name;

    private Key(Class<?> type, Object name) {
        this.type = type;
        this.name = name;
    }

    public static Key get(Class<?> type) {
        return new Key(type, null);
    }

    public static Key get(Class<?> type, Object name) {
        return new Key(type, name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Key && type.equals(((Key) o).type) && Objects.equals(name, ((Key) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name);
    }
}
