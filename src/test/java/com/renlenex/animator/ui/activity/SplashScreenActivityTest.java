/*
 * Robolectric tests of the splash screen's storage permission flow. They cover the explanation
 * screen shown before asking, the request sent from its button, the moving and creating of folders
 * after a grant, and the dialogs that follow a denial. Permission answers are delivered by calling
 * onRequestPermissionsResult directly, with the request code the splash used. Each test starts
 * from freshStorage and ends with MainScreenSteps.awaitReplies.
 */
package com.renlenex.animator.ui.activity;

import static com.renlenex.animator.ui.activity.MainScreenSteps.app;
import static com.renlenex.animator.ui.activity.MainScreenSteps.freshStorage;
import static com.renlenex.animator.ui.activity.MainScreenSteps.idle;
import static com.renlenex.animator.ui.activity.MainScreenSteps.launchSplash;
import static com.renlenex.animator.ui.activity.MainScreenSteps.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.renlenex.animator.AnimatorConstants;
import com.renlenex.px.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @After
    public void awaitReplies() {
        MainScreenSteps.awaitReplies();
    }

    /**
     * The only permission reported in the results the tests deliver; the grant and both denials
     * use this array.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void setUp() {
        freshStorage();
    }

    @Test
    public void firstStartAsksForStorageMovesOldFoldersPreparesFoldersAndOpensMainScreen() {
        // a project left by an older version in the old folder
        File oldProject = new File(AnimatorConstants.animatorDir + "/projects/project_1");
        // Created before the splash starts, so the first start finds a project in the old folder
        // and has to move it.
        oldProject.mkdirs();

        SplashScreenActivity splash = launchSplash().get();
        View permissionScreen = splash.findViewById(R.id.permission_layout_container);
        assertEquals(View.VISIBLE, permissionScreen.getVisibility());
        // Nothing has been started while the explanation shows: the main screen waits for the
        // answer to the request.
        assertNull(MainScreenSteps.nextStartedNow(splash));

        splash.findViewById(R.id.activity_splash_got_it_btn).performClick();
        assertEquals(View.GONE, permissionScreen.getVisibility());
        // The splash made its request with code 208, and the same code is used to feed the answer
        // back.
        assertEquals(208, shadowOf(splash).getLastRequestedPermission().requestCode);
        // The grant is also recorded on the application, in case the splash checks the permission
        // itself rather than relying only on the result array.
        shadowOf(app()).grantPermissions(STORAGE);
        splash.onRequestPermissionsResult(208, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent main = nextStarted(splash);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // After the grant the old project sits under projectsDir and animatorDir is gone, so the
        // move also removed the old folder.
        assertTrue(new File(AnimatorConstants.projectsDir + "/project_1").isDirectory());
        assertFalse(new File(AnimatorConstants.animatorDir).exists());
        assertTrue(new File(AnimatorConstants.animatorProjectDir).isDirectory());
        assertTrue(new File(AnimatorConstants.tempBackgroundsDir).isDirectory());
    }

    @Test
    public void deniedStorageOffersSettingsOrAnotherRequest() {
        SplashScreenActivity splash = launchSplash().get();
        splash.findViewById(R.id.activity_splash_got_it_btn).performClick();

        // denied for good: Settings opens the app's details, Cancel closes the splash
        splash.onRequestPermissionsResult(208, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        // With no rationale flag set, the denial is treated as final, and the dialog offers
        // Settings and Cancel.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Settings leads to the app's details screen, which is checked through the action of the
        // next started intent.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, MainScreenSteps.nextStartedNow(splash).getAction());
        // The negative button of the same dialog then closes the splash.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(splash.isFinishing());

        // denied once: Yes asks again
        splash = launchSplash().get();
        // With the rationale flag on, the denial is treated as a first refusal, and the dialog's
        // positive button asks again.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        splash.onRequestPermissionsResult(208, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Yes sends a new request with the same code, and the splash stays open without starting
        // anything.
        assertEquals(208, shadowOf(splash).getLastRequestedPermission().requestCode);
        assertFalse(splash.isFinishing());
        assertNull(MainScreenSteps.nextStartedNow(splash));
    }
}
