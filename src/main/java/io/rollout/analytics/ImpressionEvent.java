/*
 * Immutable record of one flag impression: a distinct id, a time in milliseconds, a flag and its
 * value, tagged with the IMPRESSION type that is passed to the base event. Instances come only
 * from the builder. The builder requires the id, flag and value, and it fills in the current time
 * when none was set. equals and hashCode both cover all four fields.
 */
package io.rollout.analytics;

import java.util.Objects;

public class ImpressionEvent extends AnalyticsEvent {

    public static final String TYPE = "IMPRESSION";

    /**
     * Exposed as public final fields and through getters; both return the same value.
     */
    public final String distinctId;
    public final long time;
    public final String value;
    public final String flag;

    private ImpressionEvent(String distinctId, long time, String flag, String value) {
        super(TYPE);

        this.distinctId = distinctId;
        this.time = time;
        this.value = value;
        this.flag = flag;
    }

    public String getDistinctId() {
        return distinctId;
    }

    public long getTime() {
        return time;
    }

    public String getFlag() {
        return flag;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((distinctId == null) ? 0 : distinctId.hashCode());
        result = prime * result + ((flag == null) ? 0 : flag.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        // Folds the 64-bit time into an int by XOR-ing its high and low halves. For example, time
        // 0x100000001 gives 1 ^ 1 = 0, and time 0x100000000 gives 1.
        result = prime * result + (int) (time ^ (time >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Uses instanceof, so a subclass instance with the same four fields compares equal in this
        // direction.
        if (!(obj instanceof ImpressionEvent)) return false;
        ImpressionEvent other = (ImpressionEvent) obj;

        if (distinctId == null) {
            if (other.distinctId != null)
                return false;
        } else if (!distinctId.equals(other.distinctId))
            return false;
        if (value == null) {
            if (other.value != null)
                return false;
        } else if (!value.equals(other.value))
            return false;
        if (flag == null) {
            if (other.flag != null)
                return false;
        } else if (!flag.equals(other.flag))
            return false;
        if (time != other.time)
            return false;
        return true;
    }

    public static class Builder {

        public String distinctId;
        /**
         * Zero means "not set": build replaces it with the current time, so withTime(0) cannot
         * produce an event stamped zero.
         */
        public long time = 0;
        public String value;
        public String flag;

        public Builder withDistinctId(String distinctId) {
            this.distinctId = distinctId;
            return this;
        }

        public Builder withTime(long time) {
            this.time = time;
            return this;
        }

        public Builder withFlag(String flag) {
            this.flag = flag;
            return this;
        }

        public Builder withValue(String value) {
            this.value = value;
            return this;
        }

        /**
         * Copies an existing event, including its time, so an event rebuilt from it keeps the
         * original timestamp rather than taking a new one.
         */
        public Builder like(ImpressionEvent impressionEvent) {
            this.distinctId = impressionEvent.getDistinctId();
            this.time = impressionEvent.getTime();
            this.value = impressionEvent.getValue();
            this.flag = impressionEvent.getFlag();
            return this;
        }

        public ImpressionEvent build() {
            Objects.requireNonNull(distinctId, "Distinct id shouldn't be null");
            Objects.requireNonNull(value, "Value shouldn't be null");
            Objects.requireNonNull(flag, "Flag shouldn't be null");

            // The current time is stored back into the builder, so a second build from the same
            // builder reuses this timestamp instead of reading the clock again.
            if (time == 0) {
                this.time = System.currentTimeMillis();
            }

            return new ImpressionEvent(distinctId, time, flag, value);
        }

    }
}
