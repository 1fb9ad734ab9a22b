/*
 * Orders the steps of the sticker onboarding flow; next returns the following step and wraps from
 * CREATE_ANOTHER back to DRAFT.
 */
package com.renlenex.animator.onboard;

public enum StickersOnBoardEnum {
    DRAFT,
    STICKER,
    TRACK_CLICK,
    TRACK,
    TRACK_DONE,
    TRIM_DONE,
    SAVE_ANIMATION,
    CREATE_ANOTHER;

    /**
     * Cached because values() returns a new array on every call.
     */
    private static StickersOnBoardEnum[] vals = values();

    public StickersOnBoardEnum next() {
        return vals[(this.ordinal() + 1) % vals.length];
    }
}
