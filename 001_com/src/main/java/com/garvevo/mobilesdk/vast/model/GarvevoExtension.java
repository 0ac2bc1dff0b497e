/*
 * Holds a mid-roll start time as an "hh:mm:ss" string and, through getDurationInLong, the same
 * time in milliseconds, parsed on first request and cached until setMidRollStartTime stores a new
 * string.
 */
package com.garvevo.mobilesdk.vast.model;

import java.util.StringTokenizer;

public class GarvevoExtension {

    private String midRollStartTime;
    private volatile Long longMidRollStartTime;
    
    public GarvevoExtension() {
        // Start with an invalid value
        longMidRollStartTime = -1L;
    }
    
    public long getDurationInLong() {
        if (longMidRollStartTime < 0 && midRollStartTime != null) {
            try {  
                StringTokenizer st = new StringTokenizer(midRollStartTime, ":");  
                Integer hours = Integer.parseInt(st.nextToken());
                Integer minutes = Integer.parseInt(st.nextToken());  
                Integer seconds = Integer.parseInt(st.nextToken());  
                // For example, "00:10:00" gives 0*1000 + 10*60*1000 + 0 = 600000 ms.
                longMidRollStartTime =  (seconds * 1000L) + (minutes * 60 * 1000L) + (hours * 60 * 60 * 1000L);  
            } catch (NumberFormatException ex) {
                // A part that is not an integer leaves -1, so callers see -1 and the next call
                // tries the parse again.
                longMidRollStartTime = -1L;
            }
        }
        
        return longMidRollStartTime;
        
    }
    
    public String getMidRollStartTime() {
        return midRollStartTime;
    }
    
    public void setMidRollStartTime(String midRollStartTime) {
        longMidRollStartTime = -1L;
        this.midRollStartTime = midRollStartTime;
    }
    
    

}
