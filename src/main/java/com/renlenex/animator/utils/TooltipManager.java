/*
 * Holds the tutorial state for the whole process in static fields, so every screen reads and
 * changes the same values without passing an instance around. The static initializer loads the
 * saved flags once, when the class is first touched. After that the setters change memory, and
 * only saveShowTooltips, setCreateTutorialActive and setCreateStep write to the default
 * preferences. Each tutorial check starts from isActive(), so switching tooltips off or disabling
 * the session hides every tutorial without touching its step.
 */
package com.renlenex.animator.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.PopupWindow;

import com.renlenex.animator.AnimatorApplication;
import com.renlenex.common.tooltip.Tooltip;
import com.renlenex.common.tooltip.TooltipBuilder;
import com.renlenex.privateapi.PABaseApplicationInstance;
import com.renlenex.privateapi.model.Settings;

import java.util.UUID;

/**
 * State of the first-run tutorials and factory of their tooltips.
 *
 * Tooltips are shown to users who installed the app (showTooltips, saved in the default
 * preferences). Two tutorials run on top of that flag:
 * - the edit tutorial, which opens a sample draft and walks through EditAction in order
 *   (open the draft, watch it play, add a frame, play it, continue). It lasts for the run in
 *   which the app was installed;
 * - the create tutorial, which guides the first own project through numbered steps (0 is the
 *   intro overlay, 5 is done). Its state is saved, so it carries over to later runs until it ends.
 *
 * A tooltip session belongs to one project. setEnabled(false) switches tooltips off when the
 * editor of the project is left; a new session (setSessionId) switches them on again.
 */
public class TooltipManager {

    /**
     * Preference keys; the values saved under them outlive the process, so renaming a key loses
     * what users already stored.
     */
    private static final String KEY_SHOW_TOOLTIPS = "tooltips.show";
    private static final String KEY_CREATE_TUTORIAL_ACTIVE = "tooltips.create.active";
    private static final String KEY_CREATE_STEP = "tooltips.create.step";

    /**
     * Times the preview plays by itself in the edit tutorial, when the settings give none.
     */
    private static final int DEFAULT_PLAY_COUNT = 2;

    private static boolean showTooltips;
    private static boolean enabled = true;
    private static String sessionId;

    /**
     * The edit tutorial lives in memory only, so a new process starts it inactive with no pending
     * step unless setShowTooltips(true) runs.
     */
    private static boolean editTutorialActive = false;
    private static EditAction editAction = EditAction.NONE;

    private static boolean createTutorialActive;
    private static int createStep;

    /**
     * Plays left in the PLAY_PREVIEW step of the edit tutorial. The editor counts it down after
     * each play and moves on when it reaches 0.
     */
    public static int playCount = DEFAULT_PLAY_COUNT;

    static {
        // AnimatorApplication.getAppContext() must already return a context when this class is
        // first used, because the initializer reads preferences through it.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AnimatorApplication.getAppContext());
        showTooltips = preferences.getBoolean(KEY_SHOW_TOOLTIPS, false);
        // A user who gets tooltips and has not finished the create tutorial still has it ahead.
        createTutorialActive = preferences.getBoolean(KEY_CREATE_TUTORIAL_ACTIVE, showTooltips);
        // The saved step is read even when the tutorial is inactive; isLayersTooltipActive checks
        // both the step and the flag.
        createStep = preferences.getInt(KEY_CREATE_STEP, 0);
    }

    /**
     * Steps of the edit tutorial. NONE means no step is pending.
     */
    public enum EditAction {
        NONE,
        OPEN_DRAFT,
        PLAY_PREVIEW,
        ADD_FRAME,
        TAP_TO_PLAY,
        TAP_TO_CONTINUE;

        /**
         * The step after this one. The last step and NONE are followed by NONE.
         */
        public EditAction next() {
            // Relies on the declaration order of the constants: OPEN_DRAFT.next() is PLAY_PREVIEW
            // and ADD_FRAME.next() is TAP_TO_PLAY, so inserting a constant changes the sequence.
            if (this == NONE || this == TAP_TO_CONTINUE) {
                return NONE;
            }
            return values()[ordinal() + 1];
        }
    }

    /**
     * Switches tooltips on or off for this run. Switching them on starts both tutorials from their
     * beginning: the edit tutorial waits for the sample draft to be opened.
     */
    public static void setShowTooltips(boolean show) {
        showTooltips = show;
        // Switching off keeps the tutorials' state, which is then hidden by isActive() rather than
        // reset. The create step and flag are reset in memory here but are not written to
        // preferences.
        if (show) {
            editTutorialActive = true;
            editAction = EditAction.OPEN_DRAFT;
            createTutorialActive = true;
            createStep = 0;
        }
    }

    public static void saveShowTooltips(boolean show, Context context) {
        // apply() writes in the background; the in-memory flag is changed only by setShowTooltips.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_SHOW_TOOLTIPS, show)
                .apply();
    }

    /**
     * True while tooltips are shown to this user and the current session has not switched them off.
     */
    public static boolean isActive() {
        return showTooltips && enabled;
    }

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public static String createSessionId(Context context) {
        return UUID.randomUUID().toString();
    }

    /**
     * Starts a new tooltip session, which switches tooltips on again.
     */
    public static void setSessionId(String id) {
        // Re-enabling here undoes a setEnabled(false) left over from the previous project, so
        // tooltips return for whichever project starts a session next.
        sessionId = id;
        enabled = true;
    }

    // ---------------------
    // EDIT TUTORIAL
    // ---------------------

    public static boolean isEditTutorialActive() {
        return isActive() && editTutorialActive;
    }

    public static void setEditTutorialActive(boolean active) {
        editTutorialActive = active;
    }

    public static EditAction getEditAction() {
        return editAction;
    }

    /**
     * Entering PLAY_PREVIEW refills playCount from the settings.
     */
    public static void setEditAction(EditAction action) {
        editAction = action;
        // Only this step touches playCount, and setting PLAY_PREVIEW again while it is current
        // refills the count anew. With no settings object it becomes DEFAULT_PLAY_COUNT, 2.
        if (action == EditAction.PLAY_PREVIEW) {
            Settings settings = PABaseApplicationInstance.getInstance().getSettings();
            playCount = settings != null ? settings.getOnBoardingPlayCount() : DEFAULT_PLAY_COUNT;
        }
    }

    /**
     * getCurrentAction and setCurrentAction are plain aliases of the edit-step accessors, so the
     * PLAY_PREVIEW refill also happens through setCurrentAction.
     */
    public static EditAction getCurrentAction() {
        return getEditAction();
    }

    public static void setCurrentAction(EditAction action) {
        setEditAction(action);
    }

    /**
     * True while the editor's own tutorial tooltips (edit tutorial) may be on screen.
     */
    public static boolean isEditorTooltipActive() {
        // After the last step, next() gives NONE: the tutorial is then still flagged active but
        // has nothing left to show.
        return isEditTutorialActive() && editAction != EditAction.NONE;
    }

    // ---------------------
    // CREATE TUTORIAL
    // ---------------------

    public static boolean isCreateTutorialActive() {
        return isActive() && createTutorialActive;
    }

    public static void setCreateTutorialActive(boolean active, Context context) {
        // Unlike setShowTooltips, this writes the flag through to preferences, so the static
        // initializer finds it in the next run.
        createTutorialActive = active;
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_CREATE_TUTORIAL_ACTIVE, active)
                .apply();
    }

    public static int getCreateStep() {
        return createStep;
    }

    public static void setCreateStep(Context context, int step) {
        // The step is stored as given with no range check; any value of 5 or more counts as done
        // for isLayersTooltipActive.
        createStep = step;
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(KEY_CREATE_STEP, step)
                .apply();
    }

    /**
     * True while the create tutorial's tooltips on the frames of the layer may be on screen
     * (steps 1 to 4).
     */
    public static boolean isLayersTooltipActive() {
        return isCreateTutorialActive() && createStep > 0 && createStep < 5;
    }

    // ---------------------
    // TOOLTIPS
    // ---------------------

    /**
     * A tooltip with the given text on the given side of the anchor. Nothing is shown until
     * show() is called on the result.
     */
    public static Builder createTooltip(Context context, View anchor, int gravity, int textResId) {
        // The text is resolved from resources right away, so context must be able to load
        // textResId.
        return new Builder(new TooltipBuilder(anchor)
                .setGravity(gravity)
                .setText(context.getString(textResId)));
    }

    /**
     * Alias of createTooltip.
     */
    public static Builder create(Context context, View anchor, int gravity, int textResId) {
        return createTooltip(context, anchor, gravity, textResId);
    }

    /**
     * The settings callers give a tutorial tooltip, on top of TooltipBuilder.
     */
    public static final class Builder {

        /**
         * The wrapped builder; every setter forwards to it and returns this, so calls can be
         * chained.
         */
        private final TooltipBuilder builder;

        private Builder(TooltipBuilder builder) {
            this.builder = builder;
        }

        /**
         * Gap between the anchor and the tooltip; a negative gap moves the tooltip over the anchor.
         */
        public Builder setOffset(float offset) {
            builder.setMargin(offset);
            return this;
        }

        /**
         * A dismissible tooltip goes away when it is tapped.
         */
        public Builder setDismissible(boolean dismissible) {
            builder.setDismissOnClick(dismissible);
            return this;
        }

        public Builder setOnDismissListener(PopupWindow.OnDismissListener listener) {
            builder.setOnDismissListener(listener);
            return this;
        }

        /**
         * build() returns the Tooltip without showing it, while show() returns the tooltip that
         * TooltipBuilder shows.
         */
        public Tooltip build() {
            return builder.build();
        }

        public Tooltip show() {
            return builder.show();
        }
    }
}
