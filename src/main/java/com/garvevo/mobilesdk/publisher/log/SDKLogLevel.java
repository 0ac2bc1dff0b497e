/*
 * Ranks the logger's severity thresholds by integer, from A at 0 up to OFF at 6, so a lower rank
 * lets more messages through.
 */
package com.garvevo.mobilesdk.publisher.log;

public enum SDKLogLevel
{
    A(0),
    V(1),
    D(2),
    I(3),
    W(4),
    E(5),
    OFF(6);

    private int level;

    public int getLevel()
    {
        return level;
    }

    private SDKLogLevel(int l)
    {
        level = l;
    }
}
