package com.draritra.commons.eccprobe;

import com.glide.communications.HTTPRequest;
import com.glide.communications.HTTPResponse;
import com.glide.util.GlideProperties;
import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;

/**
 * Class to represent an AWS REST probe which can be used to retrieve information about AWS resources.
 */
public class AWSRESTProbe extends RESTProbe {
	
	private final static String SIGNING_SCRIPT_INCLUDE = "AWSRequestSigner";
	private final static String MAX_RETRY_PROPERTY_NAME = "glide.eccprobe.awsrestprobe.max_retries";
	private final static String MAX_WAIT_PROPERTY_NAME = "glide.eccprobe.awsrestprobe.max_wait";
	/**
	 * Upper limit for the retry property. A negative value, or one above this limit, is replaced
	 * by this limit, not by the default.
	 */
	private final static int MAX_ALLOWABLE_RETRIES = 10;
	/**
	 * Upper limit, in seconds, for the wait property; values out of range are replaced by this
	 * limit.
	 */
	private final static int MAX_ALLOWABLE_WAIT = 2046;
	private final static String ERRORRESPONSE = "ErrorResponse";
	private final static String ERROR = "Error";
	private final static String CODE = "Code";
	private final static String MESSAGE = "Message";
	private final static String RATE_EXCEEDED = "Rate exceeded";

	/**
	 * Defines the various AWS error responses in cases of failures.
	 *
	 */
	public enum AWS_RESPONSE_ERROR_CODE {
		THROTTLING;	//Defines the error code when AWS API rate limit is exceeded.
	}
	
	/**
	 * Creates a new AWS REST Probe
	 * 
	 * @param proxy proxy object for the probe 
	 */
	public AWSRESTProbe(IECCProbeProxy proxy) {
		super(proxy);
	}

	@Override
	public void preProcess() {
		// The signing script runs once, before the request methods are used.
		this.preExecuteScript(SIGNING_SCRIPT_INCLUDE);
	}
	
	/* Makes the HTTP request to AWS and returns the response. In case of rate limit exceeded, the call is retried 
	 * until it is no longer throttled or max retry count or max wait time has been reached.
	*/
	@Override
	protected HTTPResponse makeHttpRequest(HTTPRequest request, String url, InputStream fileInputStream) {
		// With the defaults (4 retries, 30 s), a request that is always throttled is sent 5 times.
		// The sleeps are 1, 2, 4, 8 and 16 s, 31 s in total, and the 16 s sleep follows the last
		// attempt. With maxRetries 0, one request is sent.
		int retries = 0;
		int maxRetries = GlideProperties.getInt(MAX_RETRY_PROPERTY_NAME, 4);
		//Ensuring that the maximum allowable number of retries are not crossed
		if(maxRetries < 0 || maxRetries > MAX_ALLOWABLE_RETRIES) {
			maxRetries = MAX_ALLOWABLE_RETRIES;
		}	
		
		int totalWait = 0;
		int maxWait = GlideProperties.getInt(MAX_WAIT_PROPERTY_NAME, 30);
		//Ensuring that the maximum allowable wait time is not crossed
		if(maxWait < 0 || maxWait > MAX_ALLOWABLE_WAIT) {
			maxWait = MAX_ALLOWABLE_WAIT;
		}	
		
		// The body is read once, so that each attempt sends all of it
		byte[] body;
		try {
			body = fileInputStream == null ? null : IOUtils.toByteArray(fileInputStream);
		} catch (IOException e) {
			Log.warn("Unable to read the request body", e);
			return null;
		}

		HTTPResponse response = null;
		while(retries <= maxRetries && totalWait <= maxWait) {
			response = super.makeHttpRequest(request, url, body == null ? null : new ByteArrayInputStream(body));
			if(!isRateLimitExceeded(response)) {
				break;
			}
			// Backoff doubles from 1 s: the wait is 2^retries seconds.
			int thisWait = (int) Math.pow(2, retries);
			try {
				Thread.sleep(thisWait * 1000L);
			} catch (InterruptedException e) {
				// Restores the interrupt flag. Later sleeps then throw at once, so any remaining
				// retries run without waiting.
				Thread.currentThread().interrupt();
			}
			retries++;
			totalWait += thisWait;
		}
		
		// Returns the last response, which is still the throttled one when the limits are reached.
		return response;
	}
	
	/*Checks for any Http Error status code received from AWS throttling*/
	private boolean isRateLimitExceeded(HTTPResponse response) {
		
		// Only a 400 response counts as throttled, and only when its Code is Throttling and its
		// Message is "Rate exceeded", both compared case-insensitively.
		if (null != response && response.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
			Document d = XMLUtil.parse(response.getBody());
			String err = XMLUtil.getText(d, "//"+ERRORRESPONSE+"/"+ERROR+"/"+CODE);
			String errMessage = XMLUtil.getText(d, "//"+ERRORRESPONSE+"/"+ERROR+"/"+MESSAGE);
			if(StringUtil.notNil(err) && err.equalsIgnoreCase(AWS_RESPONSE_ERROR_CODE.THROTTLING.name()) && errMessage.equalsIgnoreCase(RATE_EXCEEDED)) {
				return true;
			}
		} 
		
		return false;
	}
	
}
