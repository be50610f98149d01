/*
 * Holds a single shared SOAP client on top of RemoteApiBase, and caches the user's maximum file
 * size after the first positive answer.
 */
package com.lanvilor.common;

import java.io.IOException;

import org.ksoap2.transport.AndroidHttpTransport;
import org.ksoap2.transport.Transport;
import org.xmlpull.v1.XmlPullParserException;

public class RemoteApi extends RemoteApiBase {
	
	private static RemoteApi service = null;
	
	long mMaxFileSize;
	
	/**
	 * Creates the client on the first call. Later calls only replace the credentials, so a
	 * different serviceUrl is ignored until destroy() clears the instance.
	 */
	public static RemoteApi getService(String serviceUrl, String login, String password) {
		if (service == null) {
			service = new RemoteApi(serviceUrl, login, password); 
		} else { 
			service._login = login;
			service._password = password;
		}
		return (service); 
	}
	
	/**
	 * Returns null before the first getService call with arguments or after destroy().
	 */
	public static RemoteApi getService() {
		return service;
	}
	
	/**
	 * Destroys instance of RemoteApi 
	 */
	public static void destroy() {
		service = null;
	}
	
	private RemoteApi(String serviceUrl, String login, String password) {
		super(serviceUrl, login, password);
	}
	
	@Override
	public Transport getHttpTransport() {
		Transport transport = new AndroidHttpTransport(SERVICE_URL);
		transport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// With debug on, ksoap2 keeps the raw request and response text on the transport.
		transport.debug = true;
		return transport;
	}
	
	/**
	 * 
	 * @return max file size limit for the user
	 * @throws IOException
	 * @throws XmlPullParserException 
	 */
	@Override
	public long getMaxFileSize() throws IOException, XmlPullParserException {
		// Only a positive value is cached, so a zero or negative answer is fetched again on the
		// next call.
		if (mMaxFileSize > 0) {
			return mMaxFileSize;
		}
		mMaxFileSize = super.getMaxFileSize();
		return mMaxFileSize;
	}

}
