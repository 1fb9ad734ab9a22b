/*
 * Names the four kinds of tutorial.
 */
package com.renlenex.animator.onboard;

public enum TutorialEnum {
    EMOJI,
    CREATE_FLOW,
    SELECTION,
    TRACKING
}
