/*
 * Abstract subclass of ExceptionActivity that adds no members of its own.
 */
package com.renlenex.animator.ui.activity;

public abstract class SimpleExceptionActivity extends ExceptionActivity {
}
