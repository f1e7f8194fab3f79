// Stand-in for the Dropbox Core SDK v1, which no registry serves: only the members this app calls.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
	public DropboxException(String message) {
		super(message);
	}
}
