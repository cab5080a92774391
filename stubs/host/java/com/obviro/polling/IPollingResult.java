// Stand-in for the host platform: the result of polling one target.
package com.obviro.polling;

public interface IPollingResult {
    void setAvailable();

    void setNotAvailableError(String reason);

    void setDeltaPending();

    void addAttributeValue(String attribute, Object value);
}
