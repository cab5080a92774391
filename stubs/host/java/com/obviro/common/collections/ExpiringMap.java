// Stand-in for the host platform: its expiring map, handing on to net.jodah:expiringmap.
package com.obviro.common.collections;

import com.google.common.collect.ForwardingMap;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ExpiringMap<K, V> extends ForwardingMap<K, V> {
    public enum ExpirationPolicy {
        CREATED, ACCESSED
    }

    private final Map<K, V> map;

    private ExpiringMap(Map<K, V> map) {
        this.map = map;
    }

    @Override
    protected Map<K, V> delegate() {
        return map;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final net.jodah.expiringmap.ExpiringMap.Builder<Object, Object> builder = net.jodah.expiringmap.ExpiringMap.builder();

        public Builder expiration(long duration, TimeUnit unit) {
            builder.expiration(duration, unit);
            return this;
        }

        public Builder expirationPolicy(ExpirationPolicy policy) {
            builder.expirationPolicy(net.jodah.expiringmap.ExpirationPolicy.valueOf(policy.name()));
            return this;
        }

        /** Raw, as the host's callers assign or cast it to the map type they keep. */
        @SuppressWarnings({"rawtypes", "unchecked"})
        public ExpiringMap build() {
            return new ExpiringMap(builder.build());
        }
    }
}
