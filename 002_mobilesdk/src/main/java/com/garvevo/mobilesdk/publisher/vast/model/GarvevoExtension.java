/*
 * Holds two time values from a VAST extension as "hours:minutes:seconds" strings, each paired with
 * a millisecond value that is parsed lazily and then cached. A cached value of -1 means "not
 * parsed yet", and each setter resets it so the next read parses the new string.
 */
package com.garvevo.mobilesdk.publisher.vast.model;

import java.util.StringTokenizer;

public class GarvevoExtension {
    private String midRollStartTime;
    private String linearSkipTime;
    private volatile Long longMidRollStartTime = -1L;
    private volatile Long longLinearSkipTime = -1L;
    public String getMidRollStartTime() {
        return midRollStartTime;
    }
    public void setMidRollStartTime(String midRollStartTime) {
    	this.longMidRollStartTime = -1L;
        this.midRollStartTime = midRollStartTime;
    }
    public void setLinearSkipTime(String linearSkipTime){
    	this.longLinearSkipTime = -1L;
    	this.linearSkipTime = linearSkipTime;
    }
    public String getLinearSkipTime() {
		return linearSkipTime;
	}
	/**
	 * Reads exactly the first three colon-separated integers; extra tokens are ignored and fewer
	 * throw. For example, "01:02:03" gives 3*1000 + 2*60000 + 1*3600000 = 3723000.
	 */
	private long getTimeInMillis(String value) {
		StringTokenizer st = new StringTokenizer(value, ":");
		Integer hours = Integer.parseInt(st.nextToken());
		Integer minutes = Integer.parseInt(st.nextToken());
		Integer seconds = Integer.parseInt(st.nextToken());
		long longValue = 0;
		longValue = seconds * 1000l + minutes * 60 * 1000L
				+ hours * 60 * 60 * 1000l;
		return longValue;
	}
	public long getLongLinearSkipTime(){
		try {
			// A null string is never parsed, so -1 is returned.
			if (longLinearSkipTime < 0 && linearSkipTime != null)
				longLinearSkipTime = getTimeInMillis(linearSkipTime);
			return longLinearSkipTime;
		} catch (Exception e) {
			// A failed parse caches nothing, so every later call tries again.
			return 0;
		}
	}
	public long getLongMidrollStartTime() {
		try {
		if (longMidRollStartTime < 0 && midRollStartTime != null){
			longMidRollStartTime = getTimeInMillis(midRollStartTime);
		}
		return longMidRollStartTime;
		} catch (Exception e) {
			// The failure result matches the "unset" value -1, unlike the skip time, which falls
			// back to 0.
			return -1;
		}
	}
	@Override
	public String toString() {
		return "GarvevoExtension [midRollStartTime=" + midRollStartTime
				+ ", linearSkipTime=" + linearSkipTime
				+ ", longMidRollStartTime=" + longMidRollStartTime
				+ ", longLinearSkipTime=" + longLinearSkipTime + "]";
	}
}
