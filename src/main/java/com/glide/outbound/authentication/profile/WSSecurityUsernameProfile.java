/*
 * Adds a username and password, fixed at construction, to a WS-Security profile; toString lists
 * them under the base name line without revealing the password.
 */
package com.glide.outbound.authentication.profile;

import com.glide.util.StringUtil;

public class WSSecurityUsernameProfile extends WSSecurityProfile {
    private String fUsername;
    private String fPassword;

    public WSSecurityUsernameProfile(String username, String password){
        this.fUsername = username;
        this.fPassword = password;
    }

    public String getUsername() {
        return fUsername;
    }

    public String getPassword() {
        return fPassword;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(1024);
        sb.append(super.toString());
        sb.append("\tUsername: ").append(fUsername).append("\n");
        // Writes a fixed mask or "<empty>", chosen by StringUtil.nil, and never the password
        // itself.
        sb.append("\tPassword: ").append(StringUtil.nil(fPassword) ? "<empty>" : "********").append("\n");
        return sb.toString();
    }
}
