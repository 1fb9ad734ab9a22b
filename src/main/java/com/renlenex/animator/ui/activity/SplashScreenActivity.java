/*
 * Gates the app's start on write access to external storage: onStart checks the permission each
 * time the activity becomes visible. If access is missing it shows an explanation panel, and if
 * access is granted it starts loading assets. Tapping the panel's button hides the panel and asks
 * the system for the permission. The answer arrives in onRequestPermissionsResult, which loads
 * assets on a grant or shows one of two dialogs on a denial. Storage directory migration runs in
 * onCreate and again after every permission answer, and asset loading runs on a background thread
 * pool through AssetLoadTask.
 */
package com.renlenex.animator.ui.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RelativeLayout;

import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.animator.utils.AssetLoadTask;
import com.renlenex.px.R;

public class SplashScreenActivity extends AnimatorBaseActivity {
    private RelativeLayout permissionLayout;
    private View gotItButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        permissionLayout = (RelativeLayout) findViewById(R.id.permission_layout_container);
        gotItButton = findViewById(R.id.activity_splash_got_it_btn);
        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The panel is hidden before asking; if the permission is still missing, onStart
                // shows it again the next time the activity becomes visible.
                permissionLayout.setVisibility(View.GONE);
                requestStoragePermission();
            }
        });
        // Runs on every creation, before onStart has checked whether storage access is granted.
        AppUtils.migrateStorageDirs();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The check sits in onStart rather than onCreate, so coming back from the system settings
        // screen repeats it and loads assets if access was granted there.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionLayout.setVisibility(View.VISIBLE);
        } else {
            loadAssets();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Must match the request code passed in requestStoragePermission; any other code
            // matches no case and is ignored.
            case 208: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    loadAssets();
                } else {

                    // permission denied
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) { // User selected the Never Ask Again Option
                        // A false rationale result after a denial means the system will not show
                        // its own prompt again, so the only route left is the app settings screen
                        // offered by the positive button.
                        AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreenActivity.this);

                        builder.setTitle(getString(R.string.msg_title_need_access_to_storage));
                        builder.setMessage(R.string.msg_need_access_to_storage);

                        // Not cancelable, so the user must pick a button; Cancel finishes the
                        // activity without loading assets.
                        builder.setCancelable(false);

                        builder.setPositiveButton(R.string.btn_settings_cpt,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Leaves for the settings screen; on return, onStart
                                        // checks the permission again.
                                        AppUtils.openAppSettings(SplashScreenActivity.this);
                                    }
                                });
                        builder.setNegativeButton(R.string.btn_cancel_capital,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        finish();
                                    }
                                });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else { // User selected Deny Dialog without selecting never ask again option


                        // The rationale may still be shown here: Yes asks again through
                        // requestStoragePermission, which leads back into this method, and No
                        // finishes the activity.
                        AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreenActivity.this);

                        builder.setMessage(getString(R.string.warning_msg_storage_access));

                        builder.setCancelable(false);

                        builder.setPositiveButton(getString(R.string.btn_yes_capital),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        requestStoragePermission();
                                    }
                                });
                        builder.setNegativeButton(getString(R.string.btn_no_capital),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        finish();
                                    }
                                });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
                // Runs after both the grant and the denial paths, while a dialog may still be on
                // screen.
                AppUtils.migrateStorageDirs();
                return;
            }
        }
    }

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 208);
    }

    private void loadAssets(){
        String[]dirs = {AnimatorConstants.animatorProjectDir,
                AnimatorConstants.tempBackgroundsDir};
        // The task receives this activity and the project and temporary-background directories;
        // executeOnExecutor with THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks
        // instead of waiting on the default serial executor.
        AssetLoadTask task = new AssetLoadTask(this,dirs);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
