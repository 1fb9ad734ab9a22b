/*
 * Shares a media file to Facebook in one of two ways. start asks the API for a client-credentials
 * token, stores it in private preferences, uploads the file and shares the returned URL as a link.
 * shareVideo shares the local file directly as video content and does not use the token. Both
 * choose between the share dialog when the Facebook app package is present and a
 * publish-permission login followed by a silent ShareApi post. Outcomes arrive asynchronously
 * through Retrofit callbacks and through the caller's CallbackManager, and all of them end at the
 * single ShareCallback set by setListener.
 */
package garteto.sharing;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.renlenex.animator.share.api.model.Token;
import com.renlenex.animator.share.api.model.UploadResponse;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.px.R;

import java.io.File;
import java.util.Arrays;

import garteto.api.ApiClient;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ShareHelper {

    // Used both as the preferences file name and as the key of the stored access token
    private static final String SHARE_LIB_PREF = "share.lib.pref";
    /**
     * Together with the next three constants, these are passed in this order as the four arguments
     * of getToken in fetchToken.
     */
    private static final String PARAMETER_CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String PARAMETER_SECRET_KEY = "YOUR_CLIENT_SECRET";
    private static final String GRANT_TYPE_CLIENT_CRED = "client_credentials";
    private static final String INVITE_CODE = "client-basic";

    /**
     * shareVideo parses this path as a Uri for the video, while uploadMedia opens it as a File for
     * the request body, so it must work in both forms.
     */
    private String mediaPath;
    private Activity activity;
    /**
     * Supplied by the caller and registered with LoginManager and ShareDialog, so login and dialog
     * results reach the callbacks below only through it.
     */
    private CallbackManager callbackManager;

    private ShareCallback listener;
    /**
     * Opened once in the constructor; it carries the access token from fetchToken to uploadMedia.
     */
    private SharedPreferences prefs = null;

    public ShareHelper(final Activity activity, CallbackManager callbackManager, String filePath) {

        this.mediaPath = filePath;
        this.callbackManager = callbackManager;
        this.activity = activity;

        prefs = activity.getSharedPreferences(SHARE_LIB_PREF, activity.MODE_PRIVATE);
    }

    /**
     * Only starts the link flow: fetchToken calls uploadMedia after it stores a token, and
     * uploadMedia then shares the URL from the upload response.
     */
    public void start() {
        fetchToken();
    }

    public void shareVideo() {
        final Uri uri = Uri.parse(this.mediaPath);

        // Stays false when the package lookup throws, so a missing app sends the flow to the login
        // branch.
        boolean isFacebookAppEnabled = false;
        try {
            isFacebookAppEnabled = this.activity.getPackageManager().getApplicationInfo("com.facebook.katana", 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The dialog is used only when the app is both installed and enabled; for example, an
        // installed but disabled app still goes to the login branch.
        if(AppUtils.isPackageInstalled(this.activity, "com.facebook.katana") && isFacebookAppEnabled) {
            ShareVideo video = new ShareVideo.Builder()
                    .setLocalUrl(uri)
                    .build();
            ShareVideoContent content = new ShareVideoContent.Builder()
                    .setVideo(video)
                    .build();

            ShareDialog.show(this.activity, content);

        } else {

            // Login is started before the callback is registered; its result comes later, through
            // callbackManager, so registering second still catches it.
            LoginManager.getInstance().logInWithPublishPermissions(this.activity, Arrays.asList("publish_actions"));
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {

                    ShareVideo video = new ShareVideo.Builder()
                            .setLocalUrl(uri)
                            .build();
                    ShareVideoContent content = new ShareVideoContent.Builder()
                            .setVideo(video)
                            .build();
                    // Posts without any dialog; only this path shows a toast, and it reports a
                    // null url because no upload took place.
                    ShareApi.share(content, new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                            listener.onSuccess(true, null);
                            Toast.makeText(activity, R.string.popup_video_shared, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onCancel() {
                            listener.onCancel();
                        }

                        @Override
                        public void onError(FacebookException exc) {
                            listener.onError();
                        }
                    });
                }

                @Override
                public void onCancel() {
                    listener.onCancel();
                }

                @Override
                public void onError(FacebookException exc) {
                    exc.printStackTrace();
                    listener.onError();
                }
            });
        }

    }

    /**
     * The token is written under SHARE_LIB_PREF before uploadMedia runs, because uploadMedia reads
     * it back from the preferences rather than taking it as an argument. Any exception here,
     * including one from a missing body, is printed and reported to the listener through onError.
     */
    public void fetchToken() {
        // enqueue returns at once; the token and any upload happen later on the callback, so start
        // returns before anything is shared.
        ApiClient.getInstance(activity).getService().getToken(PARAMETER_CLIENT_ID, PARAMETER_SECRET_KEY, GRANT_TYPE_CLIENT_CRED, INVITE_CODE).enqueue(new Callback<Token>() {
            @Override
            public void onResponse(Call<Token> call, Response<Token> response) {
                try {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(SHARE_LIB_PREF, response.body().accessToken);
                    // commit writes synchronously, so the token is already in the preferences when
                    // uploadMedia reads it on the next line.
                    editor.commit();

                    uploadMedia();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if(listener != null)
                        listener.onError();
                }
            }

            @Override
            public void onFailure(Call<Token> call, Throwable t) {
                // Only the error paths of fetchToken and uploadMedia check for a null listener. The other callbacks call it directly,
                // so setListener has to run before start or shareVideo.
                if(listener != null)
                    listener.onError();
            }
        });
    }

    /**
     * Calling it directly, before fetchToken has stored a token, passes a null access token to
     * uploadPhoto.
     */
    public void uploadMedia() {
        File file = new File(this.mediaPath);
        // The body is the raw bytes of the whole file, labelled with the multipart/form-data media
        // type.
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);


        // API call to upload
        final String accessToken = prefs.getString(SHARE_LIB_PREF, null);
        ApiClient.getInstance(activity).getService().uploadPhoto(requestBody, accessToken).enqueue(new Callback<UploadResponse>() {
            @Override
            public void onResponse(Call<UploadResponse> call, Response<UploadResponse> response) {

                // A response without a body ends the flow here with an error.
                if(response != null && response.body() != null) {
                    final String url = response.body().getUrl();
                    final Uri uri = Uri.parse(url);

                    // Unlike shareVideo, this checks only that the package is installed, not that
                    // it is enabled.
                    if(AppUtils.isPackageInstalled(activity, "com.facebook.katana")) {
                        // Title and description are left empty; only the URL returned by the
                        // upload is shared.
                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setContentTitle("")
                                .setContentDescription("")
                                .setContentUrl(uri)
                                .build();
                        // A dialog instance gets its own callback registration, so this success
                        // reports the uploaded url.
                        ShareDialog dialog = new ShareDialog(activity);
                        dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                            @Override
                            public void onSuccess(Sharer.Result result) {
                                listener.onSuccess(true, url);
                            }

                            @Override
                            public void onCancel() {
                                listener.onCancel();
                            }

                            @Override
                            public void onError(FacebookException exc) {
                                listener.onError();
                            }
                        });
                        dialog.show(content);
                    } else {

                        // Mirrors the fallback in shareVideo, but shares the uploaded link and
                        // shows the gif toast instead of the video one.
                        LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList("publish_actions"));
                        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {

                                ShareLinkContent content = new ShareLinkContent.Builder()
                                        .setContentTitle("")
                                        .setContentDescription("")
                                        .setContentUrl(uri)
                                        .build();
                                ShareApi.share(content, new FacebookCallback<Sharer.Result>() {
                                    @Override
                                    public void onSuccess(Sharer.Result result) {
                                        listener.onSuccess(true, url);

                                        Toast.makeText(activity, R.string.popup_gif_shared, Toast.LENGTH_LONG).show();
                                    }

                                    @Override
                                    public void onCancel() {
                                        listener.onCancel();
                                    }

                                    @Override
                                    public void onError(FacebookException exc) {
                                        exc.printStackTrace();
                                        listener.onError();
                                    }
                                });
                            }

                            @Override
                            public void onCancel() {
                                listener.onCancel();
                            }

                            @Override
                            public void onError(FacebookException exc) {
                                exc.printStackTrace();
                                listener.onError();
                            }
                        });
                    }
                } else if (listener != null) {
                    listener.onError();
                }

            }

            @Override
            public void onFailure(Call<UploadResponse> call, Throwable t) {
                if(listener != null)
                    listener.onError();
            }
        });
    }

    /**
     * Replaces any earlier listener; the one listener serves both the link flow and shareVideo.
     */
    public void setListener(ShareCallback listener) {
        this.listener = listener;
    }

   /**
    * shared is true on every success path here; url is the uploaded link from the link flow, or
    * null when shareVideo posted the video through ShareApi.
    */
   public interface ShareCallback {
        public void onSuccess(boolean shared, String url);
        public void onError();
        public void onCancel();
    }
}
