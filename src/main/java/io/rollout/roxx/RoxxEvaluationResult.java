/*
 * Wraps a raw expression value and converts it to the kind requested, returning null when the
 * value's kind does not match.
 */
package io.rollout.roxx;

import java.math.BigDecimal;

public class RoxxEvaluationResult {
    final private Object value;

    public RoxxEvaluationResult(Object value) {
        this.value = value;
    }

    public Boolean boolValue() {
        // A null value reads as false, not null, so a BOOL variable gets false rather than its
        // default.
        if (value == null){
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return null;
    }

    public Integer integerValue() {
        // Only BigDecimal converts, and intValue truncates: 2.9 gives 2.
        if (value instanceof BigDecimal)
            return ((BigDecimal) value).intValue();
        return null;
    }

    public Double doubleValue() {
        if (value instanceof BigDecimal)
            return ((BigDecimal) value).doubleValue();
        return null;
    }

    public String stringValue() {
        if (value instanceof String)
            return (String) value;
        // Booleans become "true" or "false".
        if (value instanceof Boolean)
            return value.toString();

        return null;
    }

    @Override
    public String toString(){
        return value.toString();
    }
}
