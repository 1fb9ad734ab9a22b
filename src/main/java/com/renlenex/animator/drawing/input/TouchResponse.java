/*
 * Verdict from TouchHandler.handleTouch: accept, reject, or not yet decided.
 */
package com.renlenex.animator.drawing.input;

public enum TouchResponse {
    ACCEPT,REJECT,UNDEFINED
}
