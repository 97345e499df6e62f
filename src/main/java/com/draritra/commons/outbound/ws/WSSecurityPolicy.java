/*
 * Pairs a username profile and an X.509 profile as one WS security policy. Both are set only by
 * the constructor and then only read through the getters.
 */
package com.draritra.commons.outbound.ws;

import com.glide.outbound.authentication.profile.WSSecurityUsernameProfile;
import com.glide.outbound.authentication.profile.WSSecurityX509Profile;

public class WSSecurityPolicy {
		
	private WSSecurityUsernameProfile fWSSecurityUsernameProfile;
							
	private WSSecurityX509Profile fWSSecurityX509Profile;
	
	/**
	 * Both profiles are stored exactly as given, with no null check.
	 */
	public WSSecurityPolicy(WSSecurityUsernameProfile wSSecurityUsernameProfile, WSSecurityX509Profile wSSecurityX509Profile) {
		this.fWSSecurityUsernameProfile = wSSecurityUsernameProfile;
		this.fWSSecurityX509Profile = wSSecurityX509Profile;
	}

	public WSSecurityUsernameProfile getWSSecurityUsernameProfile() {
		return fWSSecurityUsernameProfile;
	}

	public WSSecurityX509Profile getWSSecurityX509Profile() {
		return fWSSecurityX509Profile;
	}
	
}
