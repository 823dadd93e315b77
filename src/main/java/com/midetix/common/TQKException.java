/*
 * Checked exception that carries either a message or a wrapped cause.
 */
package com.midetix.common;

public class TQKException extends Exception {
	private static final long serialVersionUID = -7633784874397894127L;

	public TQKException(String msg) {
		super(msg);
	}
	
	public TQKException(Exception e) {
		super(e);
	}

}
