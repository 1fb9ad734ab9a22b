/*
 * Keeps two onboarding flags in the app's default shared preferences: whether the skip option must
 * be shown, and whether onboarding was skipped. Both read as false until they are written. Writes
 * use apply, which updates memory at once and writes to disk in the background.
 */
package com.renlenex.animator.onboard;

import android.content.Context;
import android.preference.PreferenceManager;

public class OnboardingPrefs {

    private static final String MUST_SHOW_SKIP = "must_show_skip";
    private static final String ONBOARDING_SKIPPED = "onboarding_skipped";

    public static void setMustShowSkip(Context context, boolean mustShow) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(MUST_SHOW_SKIP, mustShow)
                .apply();
    }

    public static boolean getMustShowSkip(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(MUST_SHOW_SKIP, false);
    }

    public static boolean getOnboardingSkipped(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(ONBOARDING_SKIPPED, false);
    }

    /**
     * Only ever sets this flag to true, whereas setMustShowSkip writes its flag either way.
     */
    public static void markOnboardingSkipped(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(ONBOARDING_SKIPPED, true)
                .apply();
    }

}
