/*
 * Records one field's previous and current value for an update; either may be null and both are
 * kept exactly as given.
 */
package com.calvodex.sdpod.v3api;

/**
 * A field's value before and after an update.
 */
public class FieldDiff {

    private final Object previousValue;
    private final Object currentValue;

    public FieldDiff(Object previousValue, Object currentValue) {
        this.previousValue = previousValue;
        this.currentValue = currentValue;
    }

    public Object getPreviousValue() {
        return previousValue;
    }

    public Object getCurrentValue() {
        return currentValue;
    }
}
