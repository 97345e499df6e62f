/*
 * Applies an outbound WS-Security policy to a SOAP document in place: a username token first, then
 * a signature, with each step skipped when its profile is absent.
 */
package com.glide.communications.soap;

import com.glide.outbound.authentication.profile.WSSecurityUsernameProfile;
import com.glide.outbound.authentication.profile.WSSecurityX509Profile;
import com.draritra.commons.outbound.ws.WSPolicyException;
import com.draritra.commons.outbound.ws.WSSecurityPolicy;

import org.apache.wss4j.common.ext.WSSecurityException;
import org.w3c.dom.Document;

public class SOAPWSUtil {

    /**
     * Static-only holder; the throwing constructor blocks instantiation, even through reflection.
     */
    private SOAPWSUtil() {
        throw new AssertionError();
    }

    /**
     * Apply the WSPolicies to the envelope and create a signature if needed.
     */
    public static void applyWSPolicy(Document request,
            WSSecurityPolicy policy) throws WSSecurityException {
        applyUsernameToken(request, policy.getWSSecurityUsernameProfile());
        signEnvelope(request, policy.getWSSecurityX509Profile());
    }

    public static void signEnvelope(Document request,
            WSSecurityX509Profile wsSecurityX509Profile) {
        if (wsSecurityX509Profile != null) {
            // A new signer is made per call from the profile's key and certificate PEM strings, so
            // the default timestamp and its 300-second lifetime apply.
            SOAPSigner soapSigner = new SOAPSigner(
                    wsSecurityX509Profile.getKeyPEM(),
                    wsSecurityX509Profile.getCertPEM());
            try {
                // The return value is dropped because the signature is added to request itself;
                // any failure surfaces as WSPolicyException with the cause kept.
                soapSigner.signDocument(request);
            } catch (Exception e) {
                throw new WSPolicyException("Error signing SOAP envelope", e);
            }
        }
    }

    public static void applyUsernameToken(Document request,
            WSSecurityUsernameProfile usernameProfile) throws WSSecurityException {
        if (usernameProfile != null) {
            SOAPUsernameToken userNameToken = new SOAPUsernameToken(
                    usernameProfile.getUsername(),
                    usernameProfile.getPassword());
            // The one-argument form lets the token create the security header for the document.
            userNameToken.addToRequestHeader(request);
        }
    }

}
