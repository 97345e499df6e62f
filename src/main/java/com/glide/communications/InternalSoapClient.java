/*
 * Script-callable SOAP client built on HTTPRequest. The constructor tags each request with the
 * internal user-agent and a UTF-8 XML content type. postRequest or sendRequest sends through the
 * inherited send, and handleResponse copies the status, body and method into fields that the
 * getters read afterwards. Until a response arrives, the body is null and the status is 0.
 */
package com.glide.communications;

import com.glide.script.api.GlideScriptable;
import com.glide.util.XMLUtil;

import java.io.UnsupportedEncodingException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.w3c.dom.Document;

@GlideScriptable(name = "GlideInternalSoapClient")
public class InternalSoapClient extends HTTPRequest implements IHTTPConstants {

    protected String fResponseXML;
    private int fHttpStatus;
    private String fSOAPAction;
    private org.apache.commons.httpclient.HttpMethod fMethod;

    @GlideScriptable
    public InternalSoapClient(String url) {
        super(url);
        addHeader("user-agent", InternalAgentHeader.INTERNAL_SOAP_CLIENT.toString());
        setContentType("text/xml; charset=UTF-8");
    }

    @GlideScriptable
    public InternalSoapClient(String url, String authUser, String authPasswd) {
        this(url);
        setBasicAuth(authUser, authPasswd);
    }

    @GlideScriptable
    public int postRequest(String requestXML) {
        PostMethod post = new PostMethod(getURL());
        // The header is added only when setSOAPAction was called before this post.
        if (fSOAPAction != null)
            post.setRequestHeader("SoapAction", fSOAPAction); // NON-NLS-1$

        // The body is encoded as UTF-8; if encoding fails, the error is recorded with setError and
        // the post is still sent without an entity.
        try {
            post.setRequestEntity(new StringRequestEntity(requestXML, null, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            setError(e);
        }
        // A null response leaves the previous status and body in place, so the returned status can
        // belong to an earlier request.
        handleResponse(send(post));
        return fHttpStatus;
    }

    public void sendRequest(org.apache.commons.httpclient.HttpMethod method) {
        handleResponse(send(method));       
    }

    private void handleResponse(HTTPResponse response) {
        if(response != null){            
            fMethod = response.getHttpMethod();
            fHttpStatus = response.getStatusCode();
            fResponseXML = response.getBody();
        }
    }

    public String getResponseHeader(String headerName) {
        // Null before any handled response, and also when the named header is absent.
        if(fMethod!=null) {
            Header respHeader = fMethod.getResponseHeader(headerName);
            return respHeader != null ? respHeader.getValue() : null;
        }    
        return null;
    }
    public Document getResponseDocument() {
        // Parses the latest body again on every call.
        return XMLUtil.parse(fResponseXML);
    }

    @GlideScriptable
    public String getResponseXML() {
        return fResponseXML;
    }

    public boolean hasError() {
        // Any status other than 200 counts as an error, including other 2xx codes and the initial
        // 0.
        return HttpStatus.SC_OK != fHttpStatus;
    }

    public String getSOAPAction() {
        return fSOAPAction;
    }

    @GlideScriptable
    public void setSOAPAction(String action) {
        fSOAPAction = action;
    }

    @GlideScriptable
    public int getHTTPStatus() {
        return fHttpStatus;
    }
}
