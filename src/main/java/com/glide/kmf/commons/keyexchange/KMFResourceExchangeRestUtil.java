package com.glide.kmf.commons.keyexchange;

import com.glide.kmf.commons.exceptions.KMFRestEndPointException;
import com.glide.kmf.commons.util.KMFRestHelper;
import com.glide.kmf.commons.util.KMFRestResponse;
import com.glide.kmf.messages.payload.general.KMFRestBackendResult;
import com.glide.util.GlideProperties;
import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.HashMap;

import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;

public class KMFResourceExchangeRestUtil {

    private static final String HTTP = "http";
    private static final String HTTPS = "https";
    /**
     * The placeholders are filled in order with protocol, host, key spec id and
     * requesterInstanceId. No values are URL-encoded.
     */
    private static final String REQUEST_URL = "%s://%s/api/sn_kmf/keyexchange/request?keySpecId=%s&requesterInstanceId=%s";
    public static final String ERROR_KMF_HTTP_REST = "Could not make HTTP request";
    private static final String REST_ENDPOINT_RETURN_RESULT_FIELD = "result";
    private static final int UNDEFINED_PORT_IN_URI = -1;
    public static final String INSTANCE_NAME = "instance_name";
    public static final String PROPERTIES_INSTANCE_ID = "instance_id";

    private String fProtocol;

    public static final String DEV_INSTANCE_NAME = "glide_db_dump";

    /**
     * A nil protocol falls back to https.
     */
    public KMFResourceExchangeRestUtil(String protocol) {
        fProtocol = StringUtil.notNil(protocol) ? protocol : HTTPS;
    }

    /**
     * Sends the given body text to the destination instance with a REST "PUT" call.
     * @param keySpecSysId destination instance's key spec id.
     * @param targetInstanceId destination instance id.
     * @param targetInstanceHost destination instance host name.
     * @param sourceInstanceId id of the requesting instance.
     * @param requestBody The body to be transported to the destination instance.
     * @return KMFRestBackendResult parsed from the result returned by the destination instance.
     * @throws KMFRestEndPointException Thrown if any error occurs.
     */
    public KMFRestBackendResult sendUpdate(String keySpecSysId, String targetInstanceId,
            String targetInstanceHost, String sourceInstanceId, String requestBody) throws KMFRestEndPointException {

        // The URL names the source as requester, while the instance-id header below names the
        // target. sendNewRequest does the reverse.
        String requestUrl = String.format(REQUEST_URL, fProtocol, targetInstanceHost, keySpecSysId, sourceInstanceId);

        HashMap<String, String> header = new HashMap<>();
        // Sets the JSON Accept and Content-type headers and an instance-id header.
        formatHeader(header, targetInstanceId);

        // send request and receive response
        KMFRestResponse resp = sendPutRequest(requestUrl, header, requestBody);
        String resultPayload = validateAndParseReponsePayload(resp);

        return KMFRestBackendResult.parse(resultPayload);
    }

    private void formatHeader(HashMap<String, String> header, String destinationInstanceId) {
        header.put("Accept", "application/json");
        header.put("Content-type", "application/json");
        header.put("instance-id", destinationInstanceId);
    }

    public KMFRestBackendResult sendNewRequest(String keySpecSysId, String sourceInstanceHost,
            String sourceInstanceId, String targetInstanceId, String requestBody) throws KMFRestEndPointException {

        // Here the host is the source and the URL's requesterInstanceId is the target id, while
        // the header carries the source id.
        String requestUrl = String.format(REQUEST_URL, fProtocol, sourceInstanceHost, keySpecSysId, targetInstanceId);

        HashMap<String, String> header = new HashMap<>();
        formatHeader(header, sourceInstanceId);

        // send request and receive response
        KMFRestResponse resp = sendPostRequest(requestUrl, header, requestBody);
        String resultPayload = validateAndParseReponsePayload(resp);

        return KMFRestBackendResult.parse(resultPayload);
    }

    private KMFRestResponse sendPostRequest(String requestUrl, HashMap<String, String> header, String body)
            throws KMFRestEndPointException {
        KMFRestHelper restHelper = KMFRestHelper.newInstance();

        try {
            return restHelper.httpPOST(requestUrl, header, new StringEntity(body));
        } catch (UnsupportedEncodingException e) {
            throw new KMFRestEndPointException(String.format("%s: %s", ERROR_KMF_HTTP_REST, e.toString()));
        }
    }

    private KMFRestResponse sendPutRequest(String requestUrl, HashMap<String, String> header, String body)
            throws KMFRestEndPointException {
        KMFRestHelper restHelper = KMFRestHelper.newInstance();

        try {
            return restHelper.httpPUT(requestUrl, header, new StringEntity(body));
        } catch (UnsupportedEncodingException e) {
            throw new KMFRestEndPointException(String.format("%s: %s", ERROR_KMF_HTTP_REST, e.toString()));
        }
    }

    /**
     * Accepts a body only with status 200 or 400. Any other status fails before the body is read.
     */
    private String validateAndParseReponsePayload(KMFRestResponse response) throws KMFRestEndPointException {
        JsonParser responseParser = new JsonParser();

        if (response.getStatusCode() != 200 && response.getStatusCode() != 400) {
            throw new KMFRestEndPointException("Unaccepted status code for resource exchange rest end point.");
        }

        // The body must be a JSON object whose "result" member is itself an object. Only that
        // inner object is re-serialised and returned.
        JsonElement jsonTree = responseParser.parse(response.getBody());
        if (jsonTree.isJsonObject()) {
            JsonObject payloadObject = jsonTree.getAsJsonObject();
            if (payloadObject.isJsonObject()) {
                JsonElement resultTree = payloadObject.get(REST_ENDPOINT_RETURN_RESULT_FIELD);
                if (resultTree != null && resultTree.isJsonObject()) {
                    JsonObject resultObject = resultTree.getAsJsonObject();

                    return resultObject.toString();
                }
            }
        }

        // Reached when the body is not an object, or "result" is missing or not an object.
        throw new KMFRestEndPointException("Cannot parse json response payload correctly!");
    }

    public static String getInstanceId() {
        return GlideProperties.get(KMFResourceExchangeRestUtil.PROPERTIES_INSTANCE_ID);
    }

    /**
     * @return the host, with the port if one is set, of the proxy host or servlet URI property; null if none is set or it cannot be parsed
     */
    public static String getInstanceHostNameAndOptionalPort() {
        // The proxy host property wins over the servlet URI when both are set.
        String uri = getURIPropertyValue();
        // Don't even try to create a builder with a null string for the uri
        if (StringUtil.nil(uri)) {
            return null;
        }

        final URIBuilder uriBuilder;
        try {
            uriBuilder = new URIBuilder(uri);
        } catch (URISyntaxException e) {
            Log.error("Error while fetching the host of the URL : " + uri, e);
            return null;
        }
        if (uriBuilder.getHost() == null) {
            return null;
        }
        StringBuilder theHost = new StringBuilder(uriBuilder.getHost());
        int optionalPort = uriBuilder.getPort();
        // getPort returns -1 when the URI has no explicit port. So a host with no port gives just
        // the host, and port 8443 gives "host:8443".
        if (optionalPort == UNDEFINED_PORT_IN_URI) {
            return theHost.toString();
        } else {
            return theHost.append(":").append(optionalPort).toString();
        }

    }

    private static String getURIPropertyValue() {
        String uri = PropertyHandler.getProxyHost();
        if (StringUtil.notNil(uri)) {
            return uri;
        }
        return PropertyHandler.getServletUri();
    }

    /**
     * Developer mode uses plain http; everything else uses https.
     */
    public static String getNetworkProtocol(boolean isDeveloperMode) {
        String protocol = HTTPS;
        if (isDeveloperMode) {
            protocol = HTTP;
        }
        return protocol;
    }

    /**
     * This method is used for ease of unit testing as it is not possible to purely unit test the enclosing methods without mocking this call
     */
    @VisibleForTesting
    static class PropertyHandler {
        static String getProxyHost() {
            return GlideProperties.get("glide.proxy.host");
        }

        static String getServletUri() {
            return GlideProperties.get("glide.servlet.uri");
        }
    }

    public static String getInstanceHostName(boolean isDeveloperMode) {
        // instance_name.service-now.com, or the host from the URI properties for development
        String sourceInstanceName = GlideProperties.get(KMFResourceExchangeRestUtil.INSTANCE_NAME);
        String sourceInstanceHost;
        // The dump instance name forces the URI-based host even when developer mode is off. In
        // that branch the result may be null.
        if (DEV_INSTANCE_NAME.equals(sourceInstanceName) || isDeveloperMode) {
            // For development, the host is taken from glide.proxy.host or glide.servlet.uri
            sourceInstanceHost = extractHostFromURI();
        } else {
            // Otherwise the host is the instance_name property with the fixed domain suffix.
            sourceInstanceHost = sourceInstanceName + ".service-now.com";
        }
        return sourceInstanceHost;
    }

    public static String extractHostFromURI() {
        return getInstanceHostNameAndOptionalPort();
    }

}
