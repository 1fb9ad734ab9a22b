/*
 * ACCEPT keeps a handler in GestureDispatcher's active set; REJECT removes it.
 */
package com.renlenex.animator.drawing.input.gesture;

public enum GestureResponse {
    ACCEPT, REJECT
}
