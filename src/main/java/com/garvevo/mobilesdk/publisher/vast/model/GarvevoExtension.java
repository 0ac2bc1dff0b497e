/*
 * Serializable holder for two int settings, a mid-roll start time and a linear skip time, each
 * holding -1 until set. Both fields are volatile, so a value written by one thread is visible to a
 * later read on another thread. equals and hashCode compare only these two values.
 */
package com.garvevo.mobilesdk.publisher.vast.model;

import java.io.Serializable;

public class GarvevoExtension implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * -1 marks a value whose setter has not been called; callers can compare against these
     * constants to detect an unset value.
     */
    public static final int MID_ROLL_START_TIME_DEFAULT_VALUE = -1;
    public static final int LINEAR_SKIP_TIME_DEFAULT_VALUE = -1;

    private volatile int midRollStartTime = MID_ROLL_START_TIME_DEFAULT_VALUE;
    private volatile int linearSkipTime = LINEAR_SKIP_TIME_DEFAULT_VALUE;

    public int getMidRollStartTime() {
        return midRollStartTime;
    }

    public void setMidRollStartTime(int midRollStartTime) {
        this.midRollStartTime = midRollStartTime;
    }

    public void setLinearSkipTime(int linearSkipTime) {
        this.linearSkipTime = linearSkipTime;
    }

    public int getLinearSkipTime() {
        return linearSkipTime;
    }

    @Override
    public String toString() {
        return "GarvevoExtension [midRollStartTime=" + midRollStartTime + ", linearSkipTime=" + linearSkipTime
                + ", midRollStartTime=" + midRollStartTime + ", linearSkipTime=" + linearSkipTime + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        GarvevoExtension that = (GarvevoExtension) o;

        if (midRollStartTime != that.midRollStartTime)
            return false;
        return linearSkipTime == that.linearSkipTime;

    }

    @Override
    public int hashCode() {
        // Example: a midRollStartTime of 10 and a linearSkipTime of 5 give 31*10+5 = 315, and two
        // unset fields give 31*-1 + -1 = -32.
        int result = midRollStartTime;
        result = 31 * result + linearSkipTime;
        return result;
    }
}
