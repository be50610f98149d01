/*
 * Checked exception carrying the remote service's error text as its message.
 */
package com.lanvilor.common;

public class RemoteApiException extends Exception {
	private static final long serialVersionUID = 7737669672630123997L;

	public RemoteApiException() {
		
	}
	
	public RemoteApiException(String msg) {
		super(msg);
	}
}
