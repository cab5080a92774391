// Stand-in for the host platform: common base of the record builders, written from the plug-in's calls.
package com.obviro.rest.nfv.api.builders;

import java.lang.reflect.Field;

/** Edits one record in place (records expose only getters); build() returns that record. */
public abstract class RecordBuilder<R, B extends RecordBuilder<R, B>> {
    private final R record;

    protected RecordBuilder(R record) {
        this.record = record;
    }

    @SuppressWarnings("unchecked")
    protected B set(String field, Object value) {
        for (Class<?> c = record.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                f.set(record, value);
                return (B) this;
            } catch (NoSuchFieldException e) {
                // declared in a superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field " + field + " in " + record.getClass().getName());
    }

    public R build() {
        return record;
    }
}
