/*
 * Stand-in for the VK client library's KException: the error the VK service answers with. The
 * library is served by no registry; see Api.java and the README.
 */
package com.perm.kate.api;

public class KException extends Exception {

	public KException(String message) {
		super(message);
	}
}
