/*
 * Static helpers for the main screen tests. They reset the app's storage and singletons, launch it
 * through the splash, create activities from the intents other activities recorded, and wait on
 * background work by repeatedly idling the main looper. On top of those come synthetic touches and
 * fake photos served through a fake media store. Everything runs on the test thread while the
 * app's background work runs on real threads, so waitUntil, polling for up to 20 s, is the base of
 * every wait. Shared state lives in serviceStarted and in the ProjectManager, DraftProvider and
 * TooltipManager singletons, which outlive a single test.
 */
package com.renlenex.animator.ui.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.renlenex.analytics.PAanalytics;
import com.renlenex.analytics.event.AnalyticsEvent;
import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.onboard.OnboardingPrefs;
import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.ui.fab.FloatingActionsMenu;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.animator.utils.TooltipManager;
import com.renlenex.px.R;

import garteto.recycler.ActionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Steps shared by the main screen tests: a clean storage, the app started from its launcher
 * intent, waits on the app's background work, and taps.
 */
final class MainScreenSteps {

    private MainScreenSteps() {
    }

    static Application app() {
        // Returns the Robolectric application of the running test.
        return RuntimeEnvironment.getApplication();
    }

    /**
     * True once a test of this class loader has seen the analytics service start.
     */
    private static boolean serviceStarted;

    /**
     * The state of a newly started process. The app's folders are fixed when AnimatorConstants
     * loads, so each test empties them, the draft list kept by DraftProvider and the tutorial
     * state. The analytics service starts once per class loader and then sends the install
     * event, whose handler switches the tutorial on from a background thread; the first test
     * waits for it so that it cannot arrive in the middle of a test.
     */
    static void freshStorage() {
        // Only the first call in a class loader waits, for up to 10 s, polling every 10 ms. If the
        // install is still not handled after that, the flag is set anyway and setup continues.
        if (!serviceStarted) {
            long end = System.currentTimeMillis() + 10000;
            while (!installHandled() && System.currentTimeMillis() < end) {
                idle();
                sleepMs(10);
            }
            serviceStarted = true;
        }
        // The five folders are siblings of the data folder under one root, and deleting them is
        // the only way to reset storage whose paths are fixed.
        File root = new File(AnimatorConstants.animatorDataDir).getParentFile();
        for (String name : new String[]{".AnimatorData", ".Animator", ".AnimatorProject", ".tempRes", "Animator"}) {
            AppUtils.deleteRecursively(new File(root, name));
        }
        // The singletons keep their state between tests, so their lists and current project are
        // cleared too.
        DraftProvider.getInstance().getDrafts().clear();
        ProjectManager.getInstance().projectFile = null;
        ProjectManager.getInstance().draftMeta = null;
        // Tooltips start enabled with no edit action, so a test can check which action the
        // tutorial sets.
        TooltipManager.setEnabled(true);
        TooltipManager.setEditAction(TooltipManager.EditAction.NONE);
        // as on a device, Pictures and the other public folders are in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    private static boolean installHandled() {
        // The install event's handler sets this preference. When it is missing, it reads as false.
        return PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("tooltips.show", false);
    }

    /**
     * A first start after install: the analytics service's install event reaches the app.
     */
    static void firstRun() {
        // The install event is logged through the analytics singleton. Its background handler sets
        // the preference that waitUntil polls for.
        PAanalytics.INSTANCE.logEvent(new AnalyticsEvent("app_install"));
        waitUntil("the install event", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return installHandled();
            }
        });
    }

    /**
     * A user past the first run: onboarding skipped.
     */
    static void returningUser() {
        OnboardingPrefs.markOnboardingSkipped(app());
    }

    static void grantStorage() {
        // Storage is granted up front so the app's start does not stop at a permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    static ActivityController<SplashScreenActivity> launchSplash() {
        // Uses the package's own launch intent, as the launcher would send it. setup() then takes
        // the splash through creation to a resumed, visible state.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(SplashScreenActivity.class, intent).setup();
    }

    /**
     * Starts the app from its launcher intent with storage granted and returns the main screen
     * the splash opens, laid out.
     */
    static MainActivity startApp() {
        return startAppController().get();
    }

    static ActivityController<MainActivity> startAppController() {
        grantStorage();
        Activity splash = launchSplash().get();
        // The splash must start MainActivity within 20 s. openController fails if it starts
        // anything else.
        return openController(MainActivity.class, nextStarted(splash));
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return openController(type, intent).get();
    }

    /**
     * Creates the activity the intent names, as the system does for a started activity.
     */
    static <T extends Activity> ActivityController<T> openController(Class<T> type, Intent intent) {
        // A null intent means no start was recorded. A different class fails with both names in
        // the message.
        assertNotNull("no activity started", intent);
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            fail("started " + intent.getComponent().getClassName() + " instead of " + type.getName());
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Idling here runs the work posted during creation before the activity is returned.
        idle();
        return controller;
    }

    /**
     * Saves a project the way the editor's Save does: a new project from a white first frame,
     * frames drawn on layer 1, then ProjectManager.loadProjectAsync with the title. The draft list
     * is then dropped from memory, as a new start of the app finds it.
     */
    static DraftMeta saveUserDraft(String title, int width, int height, int frames) {
        DraftProvider.getInstance().getDrafts();
        Bitmap white = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        ProjectManager manager = ProjectManager.getInstance();
        // The white bitmap becomes frame 0 of the background layer.
        manager.createProject(white);
        for (int i = 0; i < frames; i++) {
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The green channel rises by 40 per frame so the frames differ: frames 0, 1 and 2 get
            // 10, 50 and 90.
            frame.eraseColor(Color.rgb(200, 10 + 40 * i, 30));
            sleepMs(2);
            manager.projectFile.initLayerItem(1, i, frame);
        }
        final String[] savedPath = new String[1];
        manager.loadProjectAsync(title, new ActionCallback() {
            @Override
            public void onActionAt(int position) {
            }

            @Override
            public void onActionNamed(String actionName) {
                savedPath[0] = actionName;
            }

            @Override
            public void onAction() {
            }
        });
        waitUntil("the draft to be saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return savedPath[0] != null;
            }
        });
        DraftMeta saved = DraftProvider.getInstance().findByName(savedPath[0]);
        // Clearing the singletons afterwards leaves the caller in the same state a new start of
        // the app would find.
        manager.projectFile = null;
        manager.draftMeta = null;
        DraftProvider.getInstance().getDrafts().clear();
        return saved;
    }

    static void sleepMs(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt is rethrown as an AssertionError so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    static void idle() {
        // Runs every task that is due on the main looper now, without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The pixel a palette cell shows in its middle, its ring drawn over the swatch.
     */
    static int shownColor(RecyclerView palette, int position) {
        // The cell is drawn into an off-screen bitmap of its own size, so the centre pixel
        // includes anything drawn over the swatch. A 48×48 cell, for example, is sampled at (24,
        // 24). The cell must already be laid out.
        View cell = palette.getLayoutManager().findViewByPosition(position);
        Bitmap shot = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
        cell.draw(new Canvas(shot));
        return shot.getPixel(cell.getWidth() / 2, cell.getHeight() / 2);
    }

    /**
     * For a second, lets the replies to the requests the screens sent come back within the test
     * that sent them: a reply that lands after the test ends would run in the next test's start.
     */
    static void awaitReplies() {
        // Fifty rounds of idling with 20 ms sleeps give roughly a second of real time, so replies
        // posted to the main looper are run.
        for (int i = 0; i < 50; i++) {
            idle();
            sleepMs(20);
        }
    }

    /**
     * Idles the main looper until the condition holds, giving background tasks up to 20 s.
     */
    static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                // The looper is idled before each check so results posted from background threads
                // are visible to the condition.
                idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    // fail throws an AssertionError, which is an Error, so the catch below lets it
                    // through with its message unchanged. Only exceptions from the condition or
                    // the sleep get wrapped.
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for the activity to start another one and returns its intent. The system's permission
     * requests, which Robolectric records as started activities, are passed over.
     */
    static Intent nextStarted(final Activity activity) {
        final Intent[] started = new Intent[1];
        waitUntil("an activity start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll takes intents off the shadow's queue, so a start seen once will not be
                // returned again.
                started[0] = nextStartedNow(activity);
                return started[0] != null;
            }
        });
        return started[0];
    }

    /**
     * The next activity started so far, without waiting; null if none.
     */
    static Intent nextStartedNow(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Robolectric records requestPermissions as an activity start with this action. The loop
        // discards those entries until it reaches a real start or finds the queue empty.
        while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    /**
     * A finger down and up on the grid cell at the given adapter position.
     */
    static View tapItem(RecyclerView list, int position) {
        // The holder exists only if the cell is bound and laid out. Its left and top are in the
        // list's coordinates, so the touch goes to the list and reaches the child through the
        // list's own dispatch.
        View cell = list.findViewHolderForAdapterPosition(position).itemView;
        touch(list, cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f, 0);
        return cell;
    }

    /**
     * A finger held on the cell past the long-press timeout.
     */
    static View longPressItem(RecyclerView list, int position) {
        View cell = list.findViewHolderForAdapterPosition(position).itemView;
        // Holding for 1000 ms takes the press past the long-press timeout.
        touch(list, cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f, 1000);
        return cell;
    }

    /**
     * A finger down and up on the view's centre.
     */
    static void tap(View view) {
        touch(view, view.getWidth() / 2f, view.getHeight() / 2f, 0);
    }

    private static void touch(View view, float x, float y, long holdMs) {
        long down = SystemClock.uptimeMillis();
        // Both events share the down time. The up time is read after any hold, so on the paused
        // clock it equals down plus holdMs.
        MotionEvent event = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        if (holdMs > 0) {
            // Moving the main looper's clock forward lets the long-press callback fire while the
            // finger is still down.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        }
        long up = SystemClock.uptimeMillis();
        event = MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Idling runs the click or long-press handlers that the touch posted.
        idle();
    }

    /**
     * Writes a photo of two colour halves, left and right, into the device's Pictures folder.
     */
    static String photo(String name, int width, int height, int left, int right) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The folder is created because emptied storage has no Pictures folder. It lies in
        // external storage as freshStorage set it up.
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(left);
        Canvas canvas = new Canvas(bitmap);
        // The clip limits the second fill to the right half. For a width of 400, x 0–199 keep the
        // left colour and x 200–399 take the right colour.
        canvas.clipRect(width / 2, 0, width, height);
        canvas.drawColor(right);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the exact colours survive and the pixel checks can compare them
            // directly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file.getAbsolutePath();
    }

    /**
     * The device's media store, listing the given image files.
     */
    static void deviceImages(final String... paths) {
        // Registering under the MediaStore authority with the shadow resolver sends the app's
        // image queries to this provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                // Every query returns the same rows whatever its uri, selection or sort: one per
                // path, in the order given, with _ID counting from 1.
                MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID});
                for (int i = 0; i < paths.length; i++) {
                    cursor.addRow(new Object[]{paths[i], i + 1});
                }
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] selectionArgs) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                return 0;
            }
        });
    }

    /**
     * Lets the clock run so that animations end and layout passes happen.
     */
    static void settle() {
        // Moves the main looper's clock forward one second, running everything that falls due
        // along the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Opens the floating menu and taps one of its items.
     */
    static void menu(MainActivity main, int item) {
        FloatingActionsMenu menu = main.findViewById(R.id.multiple_actions);
        menu.getmAddButton().performClick();
        idle();
        // The expansion is checked first so that a menu that fails to open fails here, and not
        // later at the item click.
        assertTrue(menu.isExpanded());
        main.findViewById(item).performClick();
        idle();
    }
}
