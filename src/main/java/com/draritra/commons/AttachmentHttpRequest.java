package com.draritra.commons;

import com.glide.communications.HTTPRequest;
import com.glide.communications.HTTPResponse;
import com.glide.communications.ProxyHostConfig;
import com.glide.util.StringUtil;

import java.io.InputStream;

/**
 * Encapsulates operations against the attachment API
 * 
 */
public class AttachmentHttpRequest {
	private static final String TABLE_SYS_ID = "table_sys_id";
	private static final String TABLE_NAME = "table_name";
	private static final String FILE_NAME = "file_name";
	private static final String ATTACHMENT_API = "/api/now/v1/attachment";
	/**
	 * %s takes the attachment sys_id, so "abc" gives "/api/now/v1/attachment/abc/file".
	 */
	private static final String ATTACHMENT_DOWNLOAD_PATH = ATTACHMENT_API + "/%s/file";
	private static final String ATTACHMENT_UPLOAD_PATH =  ATTACHMENT_API + "/file";

	private String fbaseUrl;
	private String username;
	private String password;
	private String fErrorMessage;

	private ProxyHostConfig fProxyHostConfig;

	public AttachmentHttpRequest(String baseUrl, String username, String password){
		fbaseUrl = StringUtil.stripSuffix(baseUrl, "/");
		this.username = username;
		this.password = password;
	}

	/**
	 * upload attachment to the ServiceNow instance
	 * 
	 * @return an encapsulated response object
	 */
	public HTTPResponse uploadAttachment(AttachmentMetadata attachmentMetadata, InputStream attachmentStream) {
		String attachmentEndPoint = fbaseUrl + ATTACHMENT_UPLOAD_PATH;
		HTTPRequest request = new HTTPRequest(attachmentEndPoint);
		// The body is sent in chunks, so the stream's length need not be known before posting.
		request.enableContentChunked();
		request.setBasicAuth(username, password);
		request.setupProxy(fProxyHostConfig);

		// create parameters
		request.addParameter(FILE_NAME, attachmentMetadata.getFilename());
		request.addParameter(TABLE_NAME, attachmentMetadata.getTableName());
		request.addParameter(TABLE_SYS_ID, attachmentMetadata.getRecordSysId());

		String contentType = attachmentMetadata.getContentType();
		// A missing content type falls back to the same octet-stream type the body is sent as.
		if (contentType == null) {
			contentType = "application/octet-stream";
		}

		// The attachment's own type goes in this header, because Content-Type below always
		// describes the raw body as octet-stream.
		request.addHeader("x-attachment-content-type", contentType) ;

		request.addHeader("Content-Type", "application/octet-stream") ;

		HTTPResponse httpResponse = request.post(attachmentStream);
		checkError(request, httpResponse);
		return httpResponse;
	}

	/**
	 * A request-level error takes precedence, and the response is only checked when the request
	 * reported none. The message is cleared first, so it reflects only the latest request.
	 */
	private void checkError(HTTPRequest request, HTTPResponse httpResponse) {
		fErrorMessage = null;
		// check request response
		if ( request.haveError() ){
			fErrorMessage = request.getErrorMessage();
		} else {
			if ( httpResponse.haveError()){
				fErrorMessage = httpResponse.getErrorMessage() ;
			}
		}
	}

	/**
	 * Download attachment given the sysId
	 */

	public HTTPResponse getAttachment(String attachmentId) {
		String attachmentEndPoint = fbaseUrl + String.format(ATTACHMENT_DOWNLOAD_PATH, attachmentId);
		HTTPRequest request = new HTTPRequest(attachmentEndPoint);
		request.setupProxy(fProxyHostConfig);
		request.setBasicAuth(username, password);

		HTTPResponse httpResponse = request.get();
		checkError(request, httpResponse);
		return httpResponse;
	}

	public String getErrorMessage() {
		return fErrorMessage;
	}

	/**
	 *
	 * @return true if the httpRequest have an error
	 */
	public boolean haveError() {
		// A null or blank message counts as no error.
		return StringUtil.notNil(fErrorMessage);
	}

	/**
	 * Proxy configuration used to reach the ServiceNow instance
	 */

	public void setProxyHostConfig(ProxyHostConfig config) {
		fProxyHostConfig = config;
	}
}
