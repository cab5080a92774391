// Stand-in for the host platform: an attribute a poller measures.
package com.obviro.polling;

public class PollingAttributeDef implements IPollingAttributeDef {
    private final String name;
    private final String label;
    private final String description;
    private final int dataType;
    private final int metricType;

    public PollingAttributeDef(String name, String label, String description, int dataType, int metricType) {
        this.name = name;
        this.label = label;
        this.description = description;
        this.dataType = dataType;
        this.metricType = metricType;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public int getDataType() {
        return dataType;
    }

    @Override
    public int getMetricType() {
        return metricType;
    }
}
