// Stand-in for the host platform: makes polling results.
package com.obviro.polling;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PollingResultFactory {
    private PollingResultFactory() {
    }

    public static IPollingResult createResult(IPollingTarget target) {
        return new Result(target);
    }

    public static class Result implements IPollingResult {
        private final IPollingTarget target;
        private boolean available;
        private String notAvailableReason;
        private boolean deltaPending;
        private final Map<String, Object> values = new LinkedHashMap<>();

        Result(IPollingTarget target) {
            this.target = target;
        }

        public IPollingTarget getTarget() {
            return target;
        }

        @Override
        public void setAvailable() {
            available = true;
        }

        public boolean isAvailable() {
            return available;
        }

        @Override
        public void setNotAvailableError(String reason) {
            available = false;
            notAvailableReason = reason;
        }

        @Override
        public void setDeltaPending() {
            deltaPending = true;
        }

        public boolean isDeltaPending() {
            return deltaPending;
        }

        @Override
        public void addAttributeValue(String attribute, Object value) {
            values.put(attribute, value);
        }

        public Map<String, Object> getValues() {
            return values;
        }
    }
}
