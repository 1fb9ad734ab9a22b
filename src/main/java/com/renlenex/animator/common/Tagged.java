package com.renlenex.animator.common;

/**
 * Marker interface.
 */
public interface Tagged {
}
