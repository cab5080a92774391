/*
 * Holds one Heat parameter constraint. Jackson maps the snake_case keys allowed_pattern and
 * custom_constraint onto the camel-case fields. min and max are primitive ints, so they read as 0
 * when never set. For the same reason toString always prints them, while omitNullValues drops
 * whichever string fields are null.
 */
package com.obviro.openstack.heat.template.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

public class HeatConstraint {
    private String description;
    
    @JsonProperty("allowed_pattern")
    private String allowedPattern;

    @JsonProperty("custom_constraint")
    private String customConstraint;

    private int min;       
    private int max;

    public String getDescription() {
        return description;
    }

    public String getAllowedPattern() {
        return allowedPattern;
    }

    public String getCustomConstraint() {
        return customConstraint;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAllowedPattern(String allowedPattern) {
        this.allowedPattern = allowedPattern;
    }

    public void setCustomConstraint(String customConstraint) {
        this.customConstraint = customConstraint;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public String toString() {
        return Objects.toStringHelper(this)
                .omitNullValues()
                .add("description", description)
                .add("custom_constraint", customConstraint)
                .add("allowed_pattern", allowedPattern)
                .add("min", min)
                .add("max", max)
                .toString();
    }
}
