package com.glide.kmf.commons.util;

import com.glide.kmf.commons.exceptions.KMFRestEndPointException;
import com.glide.util.GlideProperties;
import com.glide.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

/**
 * Class provides helper functions for handling HTTP requests to a REST end point.
 */
public class KMFRestHelper {

    /**
     * System property that determines if the system should verify host names of HTTPS endpoints.  If this value
     * is true then production mode is set and host name verification is performed.  If this value is
     * set to false, then host name verification is disabled.  The default behavior for this class
     * will be production mode.
     */
    public static final String KMF_PRODUCTION_MODE = "kmf.production.mode";

    /**
     * Variable used for determining the mode for the KMFRestHelper to run.  If this value is true
     * then the default HTTP client with host name verification is used.  If this value is false, then
     * a client that accepts any host name is used.
     */
    public static boolean fIsProductionMode = GlideProperties.getBoolean(KMF_PRODUCTION_MODE, true);

    /**
     * The message to display when an HTTP exception occurs
     */
    public static final String ERROR_KMF_HTTP_REST = "Could not make HTTP request";

    /**
     * Display the HTTP method that was passed in that has no method found
     */
    public static final String ERROR_INVALID_HTTP_METHOD = "Invalid HTTP method used: ";

    public static final int HTTP_STATUS_200 = 200;

    public static final int HTTP_STATUS_300 = 300;

    public static final int HTTP_STATUS_400 = 400;

    /**
     * Private constructor
     */
    private KMFRestHelper() {
    }

    /**
     * Returns a new instance of the KMFRestHelper class
     *
     * @return A new instance of KMFRestHelper
     */
    public static KMFRestHelper newInstance() {
        return new KMFRestHelper();
    }

    /**
     * Submits a GET request to the specified endpoint using the passed in headers.
     *
     * @param endpoint GET request endpoint
     * @param header   Passed in headers added to the GET request
     * @return the response in the KMFRestResponse Object
     * @throws KMFRestEndPointException when generalized rest error is detected
     */
    public KMFRestResponse httpGET(String endpoint, HashMap<String, String> header) throws KMFRestEndPointException {
        return sendHttpRequest(endpoint, KMFHttpMethod.GET, header, null);
    }

    /**
     * Submits a POST request to the specified endpoint using the passed in headers.
     *
     * @param endpoint POST request endpoint
     * @param header   Passed in headers added to the POST request
     * @param body     message body
     * @return the response in the KMFRestResponse Object
     * @throws KMFRestEndPointException when generalized rest error is detected
     */
    public KMFRestResponse httpPOST(String endpoint, HashMap<String, String> header, HttpEntity body) throws KMFRestEndPointException {
        return sendHttpRequest(endpoint, KMFHttpMethod.POST, header, body);
    }

    /**
     * Submits a PUT request to the specified endpoint using the passed in headers.
     *
     * @param endpoint PUT request endpoint
     * @param header   Passed in headers added to the PUT request
     * @param body     message body
     * @return the response in the KMFRestResponse Object
     * @throws KMFRestEndPointException when generalized rest error is detected
     */
    public KMFRestResponse httpPUT(String endpoint, HashMap<String, String> header, HttpEntity body) throws KMFRestEndPointException {
        return sendHttpRequest(endpoint, KMFHttpMethod.PUT, header, body);
    }

    /**
     * Submits a PATCH request to the specified endpoint using the passed in headers.
     *
     * @param endpoint PATCH request endpoint
     * @param header   Passed in headers added to the PATCH request
     * @param body     message body
     * @return the response in the KMFRestResponse Object
     * @throws KMFRestEndPointException when generalized rest error is detected
     */
    public KMFRestResponse httpPATCH(String endpoint, HashMap<String, String> header, HttpEntity body) throws KMFRestEndPointException {
        return sendHttpRequest(endpoint, KMFHttpMethod.PATCH, header, body);
    }

    /**
     * Submits a DELETE request to the specified endpoint using the passed in headers.
     *
     * @param endpoint DELETE request endpoint
     * @param header   Passed in headers added to the DELETE request
     * @return the response in the KMFRestResponse Object
     * @throws KMFRestEndPointException when generalized rest error is detected
     */
    public KMFRestResponse httpDELETE(String endpoint, HashMap<String, String> header) throws KMFRestEndPointException {
        return sendHttpRequest(endpoint, KMFHttpMethod.DELETE, header, null);
    }

    /**
     * Helper method builds the specific HTTP request type (GET, POST, DELETE, PUT, PATCH) for the method
     * being called and sends the request
     *
     * @param endPoint   end point of request as a string
     * @param method     KMF HTTP method enum (ie. GET, POST, PUT, PATCH and DELETE)
     * @param header     the set of header name/value pairs.
     * @param httpEntity the message body of the request.
     * @return the response in the KMFRestResponse Object
     * @throws KMFRestEndPointException when generalized rest error is detected
     */
    private KMFRestResponse sendHttpRequest(String endPoint,
                                            KMFHttpMethod method,
                                            HashMap<String, String> header,
                                            HttpEntity httpEntity) throws KMFRestEndPointException {

        try {
            HttpRequestBase request;

            switch (method) {
                case GET:
                    request = new HttpGet(endPoint);
                    break;
                case PUT:
                    request = new HttpPut(endPoint);
                    if (httpEntity != null) {
                        ((HttpPut) request).setEntity(httpEntity);
                    }
                    break;
                case POST:
                    request = new HttpPost(endPoint);
                    if (httpEntity != null) {
                        ((HttpPost) request).setEntity(httpEntity);
                    }
                    break;
                case DELETE:
                    request = new HttpDelete(endPoint);
                    break;
                case PATCH:
                    request = new HttpPatch(endPoint);
                    if (httpEntity != null) {
                        ((HttpPatch) request).setEntity(httpEntity);
                    }
                    break;
                default:
                    throw new KMFRestEndPointException(ERROR_INVALID_HTTP_METHOD + method);
            }

            CloseableHttpClient client;

            if (!fIsProductionMode) {
                client = HttpClients.custom()
                        .setHostnameVerifier(SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER).build();
            } else {
                client = HttpClientBuilder.create().build();
            }

           /* Apply headers to the request */
            if (header != null) {
                for (String key : header.keySet()) {
                    request.setHeader(key, header.get(key));
                }
            }

           /* Initiate the request and get the response */
            final HttpResponse httpResponse;
            final String messageBody;
            try {
                httpResponse = client.execute(request);
                messageBody = readMessageBody(httpResponse);
            } finally {
                client.close();
            }
            final int resultCode = httpResponse.getStatusLine().getStatusCode();

            if ((resultCode < HTTP_STATUS_200) || (resultCode >= HTTP_STATUS_300)) {
                Log.info(String.format("%s (%d: %s)", ERROR_KMF_HTTP_REST, resultCode, httpResponse.getStatusLine().getReasonPhrase()));
            }

            return new KMFRestResponse()
                    .setStatusCode(resultCode)
                    .setBody(messageBody);

        } catch (IOException ex) {
            throw new KMFRestEndPointException(String.format("%s: %s", ERROR_KMF_HTTP_REST, ex.toString()));
        }
    }

    /**
     * Reads through the response message body and appends to the message body.
     *
     * @param httpResponse HttpResponse object as a response from the client request.
     * @return a string containing the response message body.
     * @throws IOException when the response body cannot be read
     */
    private String readMessageBody(HttpResponse httpResponse) throws IOException {
        final HttpEntity entity = httpResponse.getEntity();
        if (entity == null) {
            return "";
        }
        try (InputStream inputStream = entity.getContent()) {
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
                final StringBuilder result = new StringBuilder();

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    result.append(line);
                }

                return result.toString();
            }
        }
    }
}
