/*
 * Checked exception that carries only a caller-supplied message, with no cause attached.
 */
package com.renlenex.animator.photo.exception;

public class InvalidIndexFileException extends Exception {

	private static final long serialVersionUID = 10448574702362684L;

	public InvalidIndexFileException(String msg) {
		super(msg);
	}

}
