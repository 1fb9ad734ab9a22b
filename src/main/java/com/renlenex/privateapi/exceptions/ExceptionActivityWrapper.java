/*
 * A marker type with no members; it bounds the class accepted by ExceptionHandler.register.
 */
package com.renlenex.privateapi.exceptions;

public interface ExceptionActivityWrapper {

}
