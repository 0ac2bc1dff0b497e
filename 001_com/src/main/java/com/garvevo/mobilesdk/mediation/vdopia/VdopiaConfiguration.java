/*
 * Holds the Vdopia settings that the Vdopia ad classes read: the key passed to Vdopia's
 * initialization and a flag that forces every load to fail.
 */
package com.garvevo.mobilesdk.mediation.vdopia;

public class VdopiaConfiguration {
    private boolean failLoad = false;
    private String vdopiaKey;

    public String getVdopiaKey() {
        return vdopiaKey;
    }

    public boolean isFailLoad() {
        return failLoad;
    }

    public void setFailLoad(boolean failLoad) {
        this.failLoad = failLoad;
    }

    public void setVdopiaKey(String vdopiaKey) {
        this.vdopiaKey = vdopiaKey;
    }
}
