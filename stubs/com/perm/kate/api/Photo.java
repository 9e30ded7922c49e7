/*
 * Stand-in for the VK client library's Photo: a photo saved on the VK service. The library is
 * served by no registry; see Api.java and the README.
 */
package com.perm.kate.api;

public class Photo {

	/**
	 * Only pid here; the library's Photo has more fields.
	 */
	public long pid;
}
