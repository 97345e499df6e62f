/*
 * Checks the WS-Security header of an incoming SOAP envelope. verifySignedRequest runs the WSS4J
 * engine with the supplied crypto proxy and returns true only when processing succeeds and
 * produces a signature result. Otherwise it records an error text and a fault QName for
 * getLastError and getLastErrorQName. The engine results are kept on the instance, so
 * getPrincipals must be called after verification; it reads them back and also sets the
 * certificate returned by getCertificate. The engine itself is static and shared by every
 * verifier.
 */
package com.glide.communications.soap;

import com.glide.util.Log;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.x500.X500Principal;
import javax.xml.namespace.QName;

import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.common.principal.WSUsernameTokenPrincipalImpl;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.engine.WSSConfig;
import org.apache.wss4j.dom.engine.WSSecurityEngine;
import org.apache.wss4j.dom.engine.WSSecurityEngineResult;
import org.apache.wss4j.dom.handler.RequestData;
import org.apache.wss4j.dom.handler.WSHandlerResult;
import org.apache.wss4j.dom.util.WSSecurityUtil;
import org.apache.wss4j.dom.validate.NoOpValidator;
import org.apache.xml.security.Init;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Verify WS-Security contents for incoming SOAP requests.
 *
 */
public class SOAPVerifier implements IWSSecurityErrors {
    /**
     * Shared engine; each verify call replaces its configuration before processing.
     */
    private static WSSecurityEngine fSecEngine;
    private SOAPCryptoProxy fCryptoProxy;
    private X500Principal fX500Principal;
    private WSUsernameTokenPrincipalImpl fUsernameTokenPrincipal;
    private X509Certificate fCert;
    private WSHandlerResult fResults;
    private String fLastError;
    private QName fLastErrorQName;

    static {
        // Apache XML Security must be initialized before the engine processes any signature.
        Init.init();

        fSecEngine = new WSSecurityEngine();
    }

    public SOAPVerifier(SOAPCryptoProxy proxy) {
        this.fCryptoProxy = proxy;
    }

    public X500Principal getX500Principal() {
        return this.fX500Principal;
    }

    public WSUsernameTokenPrincipalImpl getUsernameTokenPrincipal() {
        return this.fUsernameTokenPrincipal;
    }

    public X509Certificate getCertificate() {
        return this.fCert;
    }

    public String getLastError() {
        return this.fLastError;
    }

    public QName getLastErrorQName() {
        return this.fLastErrorQName;
    }

    /**
     * Verify the signature of the specified envelope.
     *
     * @param envelope A valid WS-Security envelope
     * @return Whether or not the signature is verified.
     */
    public boolean verifySignedRequest(Document envelope) {
        CallbackHandler cb = new DummyCallbackHandler();

        WSSConfig wssConfig = WSSConfig.getNewInstance();
        // Username tokens get a no-op validator, so their passwords are not checked here; only the
        // signature decides the result.
        wssConfig.setValidator(WSConstants.USERNAME_TOKEN, new NoOpValidator());
        fSecEngine.setWssConfig(wssConfig);

        // An empty actor selects the security header addressed to no particular actor.
        String actor = "";
        RequestData data = new RequestData();
        data.setActor(actor);
        data.setWssConfig(fSecEngine.getWssConfig());
        // One proxy serves both decryption and signature verification.
        data.setDecCrypto(fCryptoProxy);
        data.setSigVerCrypto(fCryptoProxy);
        data.setCallbackHandler(cb);
        data.setDisableBSPEnforcement(true);
        try {
            // Reset so that a failed lookup or an exception leaves no results from an earlier
            // envelope for getPrincipals.
            fResults = null;
            Element securityHeader = WSSecurityUtil.getSecurityHeader(envelope, actor);
            if (securityHeader != null) {
                fResults = fSecEngine.processSecurityHeader(securityHeader, data);
            }
        }
        catch (WSSecurityException wse) {
            fLastError = wse.getMessage();
            fLastErrorQName = wse.getFaultCode();
            // When the exception carries no fault code, a QName made from a fixed message string
            // is used instead.
            fLastErrorQName = (fLastErrorQName != null ? fLastErrorQName
                    : QName.valueOf("An error was discovered processing the WS-Security header"));
            Log.warn(wse.getMessage());
            return false;
        }

        // Null here means no security header was found for the actor.
        if (fResults == null) {
            fLastErrorQName = QName.valueOf("InvalidSecurity");
            fLastError = "WSSecurityEngine did not return any results - no SOAP Header element in incoming request?";
            return false;
        }

        boolean signed = false;
        if (fResults.getResults() != null) {
            for (WSSecurityEngineResult r : fResults.getResults()) {
                // Any result whose action tag equals WSConstants.SIGN counts. For example, a
                // header holding a timestamp and a signature yields two results, one of them SIGN,
                // so the call returns true.
                if (Integer.valueOf(WSConstants.SIGN).equals(r.get(WSSecurityEngineResult.TAG_ACTION))) {
                    signed = true;
                }
            }
        }
        if (!signed) {
            fLastErrorQName = QName.valueOf("InvalidSecurity");
            fLastError = "No signature found in WS-Security header of incoming request";
            return false;
        }

        return true;
    }

    /**
     * Returns null before any engine run has produced results. Otherwise it returns every
     * "principal" entry across all results, in result order, after logging each entry's key and
     * value.
     */
    public Principal[] getPrincipals() {
        if (fResults != null && fResults.getResults() != null) {
            ArrayList<Object> principals = new ArrayList<Object>();
            for (int i = 0; i < fResults.getResults().size(); i++) {
                WSSecurityEngineResult eResult = fResults.getResults().get(i);
                Set entries = eResult.entrySet();
                Iterator it = entries.iterator();
                Log.info("++++++ WSSecurityEngineResult ++++++");
                while (it.hasNext()) {
                    Map.Entry e = (Map.Entry) it.next();
                    Log.info(e.getKey().toString() + "=" + e.getValue());
                    if (e.getKey().equals("principal")) {
                        principals.add(e.getValue());
                    }
                    if (e.getKey().equals("x509-certificate")) {
                        // With several certificate entries, the last one read is kept.
                        this.fCert = (X509Certificate) e.getValue();
                    }
                }
            }
            Principal[] p = new Principal[principals.size()];
            for (int i = 0; i < principals.size(); i++) {
                p[i] = (Principal) principals.get(i);
            }
            return p;
        } else
            return null;
    }

    /**
     * Supplies nothing to WSS4J; each callback it receives is only logged by class name.
     */
    public class DummyCallbackHandler implements CallbackHandler {
        @Override
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
            for (int i = 0; i < callbacks.length; i++) {
                Callback cb = callbacks[i];
                Log.info("Got unexpected callback from WSS4J: " + cb.getClass().getName());
            }
        }
    }
}
