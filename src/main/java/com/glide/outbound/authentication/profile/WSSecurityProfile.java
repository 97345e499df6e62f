/*
 * Base holder for a WS-Security profile's name and sys id, extended by the username and X.509
 * profiles.
 */
package com.glide.outbound.authentication.profile;

public class WSSecurityProfile {
    private String fName;
    private String fSysId;

    public String getName() {
        return fName;
    }

    public void setName(String name) {
        this.fName = name;
    }

    public String getSysId() {
        return fSysId;
    }

    public void setSysId(String sysId) {
        this.fSysId = sysId;
    }

    @Override
    public String toString(){
        // Emits only a tab-indented name line for subclasses to append to; the sys id is left out.
        StringBuilder sb = new StringBuilder(1024);
        sb.append("\tProfile name: ").append(fName).append("\n");
        return sb.toString();
    }
}
