// Stand-in for the host platform: an enum with a value, and the resolver from value to constant.
package com.obviro.common.pattern;

public interface IValueEnum<T> {
    T value();

    final class Resolver {
        private Resolver() {
        }

        public static <E extends Enum<E> & IValueEnum<?>> E resolve(Class<E> enumClass, Object value) {
            for (E constant : enumClass.getEnumConstants()) {
                if (constant.value().equals(value)) {
                    return constant;
                }
            }
            return null;
        }
    }
}
