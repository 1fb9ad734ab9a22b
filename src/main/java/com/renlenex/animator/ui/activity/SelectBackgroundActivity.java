/*
 * Lets the user pick a background from a horizontal list that keeps one item centred, shows a
 * large preview of it, and returns the chosen file path, aspect ratio and, for entry 0, a tint
 * colour as the activity result. onCreate builds the entries from a JSON array in resources: entry
 * 0 has no remote path, and each other entry points to a remote texture and caches it at a local
 * path. While the list is dragged, a background loop loads or downloads the entry under the
 * centre. When the list goes idle, snapToNearestChild centres an item and updatePreview loads its
 * image, showing the colour picker only for entry 0. The fields selectedIndex, scrolling and
 * previewBitmap are shared by these steps.
 */
package com.renlenex.animator.ui.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.analytics.AnalyticsLogger;
import com.renlenex.animator.draw.colorpicker.ColorData.IntColorListener;
import com.renlenex.animator.draw.colorpicker.ColorPickerFragment;
import com.renlenex.animator.items.AssetEntry;
import com.renlenex.animator.ui.adapter.BackgroundAdapter;
import com.renlenex.animator.util.BitmapLoader;
import com.renlenex.animator.util.Geom;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.px.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import garteto.recycler.AnimatorEndListener;
import garteto.recycler.ItemClickTouchListener;
import garteto.analytics.AnalyticsUtils;

import org.json.JSONArray;

public class SelectBackgroundActivity extends  AnimatorBaseActivity{
    /**
     * Background loop started when a drag begins and cancelled when the list goes idle.
     */
    private AsyncTask scrollLoadTask;
    /**
     * One-shot download started by updatePreview. cancel(false) lets a running download finish,
     * but AsyncTask then skips onPostExecute, so a cancelled task does not show its result.
     */
    private AsyncTask<Void,Void,Void> bitmapTask;

    private int screenWidth, screenHeight;

    /**
     * Pixel width of one list item. The distance between neighbouring item starts is itemSize +
     * itemSpacing.
     */
    private int itemSize;
    /**
     * Gap in pixels, used as is in the item offsets and in the snap arithmetic.
     */
    private int itemSpacing = 6;

    /**
     * Index into ratios. It wraps with modulo, so it stays in range.
     */
    private int ratioIndex = 0;

    /**
     * Tint for entry 0. It is applied to the preview, passed to the colour picker and sent to the
     * editor.
     */
    private int selectedColor = Color.WHITE;
    private IntColorListener colorPickerListener;

    private BackgroundAdapter backgroundAdapter;

    private ImageView previewImage;

    private Bitmap previewBitmap;
    private RecyclerView backgroundList;
    private View colorPickerContainer;
    private View topActionBar;

    /**
     * Adapter position under the list's centre. onScrolled updates it and the background loop
     * reads it.
     */
    private int visiblePosition = 0;
    /**
     * Adapter position of the chosen entry. Taps, snapping and the missing-file fallback set it.
     */
    private int selectedIndex;
    /**
     * Width/height proportion sent to the editor. It stays 1 until the ratio button is pressed.
     */
    private float ratio = 1;

    /**
     * Set when a drag starts and cleared after the idle snap. It is the loop condition of
     * scrollLoadTask.
     */
    private boolean scrolling = false;
    private boolean snapPending = false;
    private ItemSpacingDecoration itemDecoration = new ItemSpacingDecoration();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_backgroung);

        // Logs the open only on first creation, not when the activity is recreated from saved
        // state.
        if (savedInstanceState == null) {
            AnalyticsLogger.logChooserPaperOpen();
        }

        File backgroundsDir = new File(AnimatorConstants.backgroundsDir);

        // Downloaded and generated backgrounds are saved into this directory, so it is created
        // before any preview is loaded.
        if (!backgroundsDir.exists()) {
            backgroundsDir.mkdir();
        }

        // Screen size in pixels. screenWidth / 2 is the centre line used to find the selected
        // item, and screenWidth is the preview's starting side.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point screenSize = new Point();
        display.getSize(screenSize);
        screenWidth = screenSize.x;
        screenHeight = screenSize.y;

        setupButtons();

        colorPickerContainer = findViewById(R.id.background_color_picker_fragment_container);
        topActionBar = findViewById(R.id.activity_background_top_action_bar);
        backgroundList = (RecyclerView)findViewById(R.id.bg_list);
        // getDimension returns pixels as a float, so the value is truncated here.
        itemSize = (int)getResources().getDimension(R.dimen.bg_list_wrapper_size);

        backgroundAdapter = new BackgroundAdapter(this, itemSize);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        backgroundList.setLayoutManager(layoutManager);

        // Each element gives icon_name, which names both the bundled preview image and the cache
        // file, and name, which is the remote file name.
        JSONArray bgList = AppUtils.loadJsonArray(getResources(), "backgrounds", "images");

        for (int i = 0; i < bgList.length(); i++) {
            String icon_name = AppUtils.getJsonString(bgList, i, "icon_name");
            String name = AppUtils.getJsonString(bgList, i, "name");

            String previewAssetPath = AppUtils.buildImagePath("backgrounds", icon_name);
            String storagePath = AnimatorConstants.backgroundsDir + "/" + icon_name;
            String backgroundPath;

            // Entry 0 is plain paper with no remote source. updatePreview writes its cache file
            // from the bundled image and tints it with selectedColor.
            if (i == 0) {
                backgroundPath = "";
            } else if (Locale.CHINA.getCountry().equals(AnalyticsUtils.getCountryCode(this))) {
                backgroundPath = "http://static.cn-mirror.example/drawing_texture/1024/" + name;
            } else {
                backgroundPath = "https://static.cdn.example/drawing_texture/1024/" + name;
            }

            backgroundAdapter.addItem(new AssetEntry(previewAssetPath, backgroundPath, storagePath));
        }

        backgroundList.setAdapter(backgroundAdapter);
        backgroundList.addItemDecoration(itemDecoration);

        // Moves the tapped item to the centre by scrolling the position difference times the item
        // pitch. For example, from selectedIndex 2 to tap 5 with itemSize 100 and spacing 6, it
        // scrolls by 318. The sign is flipped in RTL because positions then run right to left.
        backgroundList.addOnItemTouchListener(new ItemClickTouchListener(this, new ItemClickTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View item, int position) {
                if (ViewCompat.getLayoutDirection(backgroundList) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                    backgroundList.scrollBy((selectedIndex - position)*(itemSize + itemSpacing), 0);
                } else {
                    backgroundList.scrollBy((position - selectedIndex)*(itemSize + itemSpacing), 0);
                }
                selectedIndex = position;
                updatePreview(selectedIndex);
            }
        }));

        backgroundList.scrollToPosition(0);
        backgroundList.setOnScrollListener(scrollListener);

        // color handler
        colorPickerListener = new IntColorListener() {
            @Override
            public void onColorPicked(int color) {
                selectedColor = color;
                previewImage.setColorFilter(color);
            }
        };

        // Must run after the adapter and colorPickerListener exist, because updatePreview reads
        // the adapter and may show the picker.
        initPreview(0);
        setupRatioButton();
    }

    private void setupButtons() {
        findViewById(R.id.btn_go_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.btn_go_to_editor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getThumbPath is the local cache file. The result is returned only if that file
                // exists, meaning the background was saved locally.
                String path = backgroundAdapter.getItem(selectedIndex).getThumbPath();
                if (new File(path).exists()){
                    Intent intent = new Intent(SelectBackgroundActivity.this, EditorActivity.class);
                    intent.putExtra("extra.bg.path", path);
                    intent.putExtra(AnimatorConstants.extraBgProportionKey, ratio);

                    // Only entry 0 carries a colour extra. The log masks off alpha to six hex
                    // digits, so 0xFF336699 becomes "#336699".
                    if (selectedIndex == 0) {
                        intent.putExtra(AnimatorConstants.extraBgColorKey, selectedColor);
                        AnalyticsLogger.logChooserPaperDone(String.valueOf(selectedIndex),String.format("#%06X", 0xFFFFFF & selectedColor), ratios[ratioIndex].stringValue);
                    } else {
                        AnalyticsLogger.logChooserPaperDoneNoColor(String.valueOf(selectedIndex),ratios[ratioIndex].stringValue);
                    }

                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    // The chosen background has no local file, so the choice falls back to entry 0
                    // and its preview.
                    showNoNetworkToast();
                    selectedIndex = 0;
                    backgroundList.scrollToPosition(selectedIndex);
                    updatePreview(selectedIndex);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        AnalyticsLogger.logChooserPaperClose();
        super.onBackPressed();
    }

    /**
     * The preview starts as a square screenWidth wide. animatePreviewRatio resizes it later.
     */
    private void initPreview(int defaultIndex) {
        previewImage = (ImageView) findViewById(R.id.background_preview);

        previewImage.getLayoutParams().width = screenWidth;
        previewImage.getLayoutParams().height = screenWidth;

        previewImage.requestLayout();
        updatePreview(defaultIndex);

    }

    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // Sum of dx over one gesture. Its sign gives the snap direction, and it is reset after
        // each idle snap.
        int scrolledDistance = 0;
        View visibleChild;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            scrolledDistance += dx;
            // Probes the child at the screen's horizontal centre, 30 px below the list's top, to
            // track which entry is centred.
            visibleChild = backgroundList.findChildViewUnder(screenWidth / 2, backgroundList.getY() + 30);
            if (visibleChild != null) {
                visiblePosition = backgroundList.getChildAdapterPosition(visibleChild);
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                scrolling = true;
                scrollLoadTask = new AsyncTask() {
                    Bitmap bitmap;

                    @Override
                        protected void onPreExecute() {
                            // Clears the entry 0 tint so previews shown during the drag are
                            // untinted.
                            previewImage.clearColorFilter();
                        }

                        @Override
                        protected Object doInBackground(Object[] params) {
                            // Each pass takes the entry at visiblePosition. If its cache file
                            // exists it is loaded; otherwise it is downloaded and saved. Either
                            // way the bitmap is published to the UI thread. The loop ends when
                            // scrolling becomes false.
                            while (scrolling) {
                                if (isCancelled() && backgroundAdapter.getItemCount() > visiblePosition) {
                                    continue;
                                }
                                AssetEntry entry = backgroundAdapter.getItem(visiblePosition);

                                if (entry != null && !new File(entry.getThumbPath()).exists()) {
                                    bitmap = downloadBitmap(entry.getPath());
                                    if (bitmap != null) {
                                        publishProgress();
                                        BitmapLoader.saveBitmap(bitmap, entry.getThumbPath());
                                    }
                                } else {
                                    bitmap = BitmapLoader.loadBitmap(entry.getThumbPath());
                                    publishProgress();
                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onProgressUpdate(Object[] values) {
                            if (bitmap != null) {
                                previewImage.setImageBitmap(this.bitmap);
                            }
                        }
                    };

                // Runs on the thread pool so this long loop does not hold up AsyncTasks started
                // with plain execute().
                scrollLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // On idle, the loop is cancelled and the snap runs with the gesture's summed
            // direction. The distance is reset only after the snap, which needs it.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (scrollLoadTask != null) {
                    scrollLoadTask.cancel(true);
                }

                snapToNearestChild(scrolledDistance);

                scrolling = false;
                scrolledDistance = 0;
            }
        }
    };

    /**
     * Finds the item under the centre line. If the line falls in a gap, it probes itemSpacing
     * further in the scroll direction. If that also misses, it probes a full item to the right, or
     * to the left when the right hit is position 0. It then scrolls so the item's left edge lands
     * at (screenWidth - itemSize) / 2. The smooth scroll ends in another idle state, which calls
     * this method again; once dx is 0, the preview updates.
     */
    private void snapToNearestChild(int dirX) {
        View child = backgroundList.findChildViewUnder(screenWidth / 2, backgroundList.getY() + 30);
        int[] loc = new int[2];

        if (child != null) {
            selectedIndex = backgroundList.getChildPosition(child);
            child.getLocationOnScreen(loc);
        } else {
            if (dirX > 0) {
                child = backgroundList.findChildViewUnder(screenWidth / 2 + itemSpacing, backgroundList.getY() + 30);
            } else {
                child = backgroundList.findChildViewUnder(screenWidth / 2 - itemSpacing, backgroundList.getY() + 30);
            }

            if (child == null) {
                child = backgroundList.findChildViewUnder(screenWidth / 2 + itemSize, backgroundList.getY() + 30);
                if (backgroundList.getChildPosition(child) == 0) {
                    child = backgroundList.findChildViewUnder(screenWidth / 2 - itemSize, backgroundList.getY() + 30);
                }
            }

            if (child == null) return;

            selectedIndex = backgroundList.getChildPosition(child);

            child.getLocationOnScreen(loc);
        }



        // Offset from the centred slot. For example, with screenWidth 1080 and itemSize 200 the
        // slot starts at 440, so a child at 400 gives dx = 40.
        int dx = (screenWidth - itemSize)/2 - loc[0];

        if (dx == 0) {
            scrolling = false;
            updatePreview(selectedIndex);
            snapPending = false;
        } else if (dirX < 0) {
            if (dx < 0) {
                backgroundList.smoothScrollBy(-(dx + (itemSize + itemSpacing)), 0);
            } else {
                backgroundList.smoothScrollBy(-dx, 0);
            }
        } else {
            // Forward direction, mirrored. With dx = 40, scrolling by 206 - 40 = 166 moves the
            // item from 400 to 234, which puts the next item at 440. With dx < 0, the found item
            // is moved left onto the slot.
            if (dx < 0) {
                backgroundList.smoothScrollBy(-dx, 0);
            } else {
                backgroundList.smoothScrollBy(itemSize + itemSpacing - dx, 0);
            }
        }
    }

    /**
     * Cancels any pending download, then takes one of three paths. An uncached entry 0 is
     * generated from its bundled image. Another uncached entry shows its bundled image at once and
     * downloads the full texture when a network is present. A cached entry is loaded from disk and
     * tinted only if it is entry 0. The picker is then shown or hidden to match.
     */
    private void updatePreview(int index) {
        final AssetEntry entry = backgroundAdapter.getItem(index);

        if (bitmapTask != null) {
            bitmapTask.cancel(false);
        }

        if (index == 0 && !new File(entry.getThumbPath()).exists()) {
            previewBitmap = AppUtils.decodeAssetBitmap(getResources(), entry.title);
            BitmapLoader.saveBitmap(previewBitmap, entry.getThumbPath());
        } else if (entry != null && !new File(entry.getThumbPath()).exists()) {
            // The bundled image is shown right away; bitmapTask replaces it when the download
            // finishes.
            previewBitmap = AppUtils.decodeAssetBitmap(getResources(), entry.title);

            if (!AppUtils.hasActiveNetwork(this)) {
                showNoNetworkToast();
            } else {
                if (bitmapTask != null) {
                    bitmapTask.cancel(false);
                }

                bitmapTask = new AsyncTask<Void,Void,Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        if (!isCancelled()) {
                            // Runs on a worker thread and writes the shared previewBitmap.
                            // onPostExecute then shows it on the UI thread.
                            previewBitmap = downloadBitmap(entry.getPath());
                            if (previewBitmap != null && !isCancelled()) {
                                BitmapLoader.saveBitmap(previewBitmap, entry.getThumbPath());
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        if (previewBitmap != null) {
                            previewImage.setImageBitmap(previewBitmap);
                        }
                    }
                };

                bitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            previewBitmap = BitmapLoader.loadBitmap(entry.getThumbPath());
            if (previewBitmap != null) {
                if (index == 0) {
                    previewImage.setColorFilter(selectedColor);
                } else {
                    previewImage.clearColorFilter();
                }
            }
        }

        // Shows whatever previewBitmap holds now. For a downloading entry, this is the bundled
        // image.
        previewImage.setImageBitmap(previewBitmap);

        if (index == 0) {
            showColorPicker();
        } else {
            hideColorPicker();
        }
    }

    /**
     * Every proportion in declaration order. The ratio button cycles through them with ratioIndex.
     */
    private BackgroundProportion[] ratios = BackgroundProportion.values();

    private void setupRatioButton() {
        final Button ratioButton = (Button)findViewById(R.id.background_ratio);

        ratioButton.setText(ratios[ratioIndex].stringValue);

        ratioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advances cyclically. With five proportions, index 4 becomes 5 % 5 = 0, which is
                // 1:1 again.
                if (ratioIndex < ratios.length) {
                    ratioIndex++;
                    ratioIndex = ratioIndex % ratios.length;
                    animatePreviewRatio(ratios[ratioIndex].floatValue);
                    ratioButton.setText(ratios[ratioIndex].stringValue);
                }
            }
        });
    }

    /**
     * Fits the proportion into a box that is the screen width minus two margins wide, and as tall
     * as the space between the top bar and the picker minus two margins. It then adds the margins
     * back and animates the preview to that size over 200 ms. For example, a 960 x 800 box gives
     * 800 x 800 for 1:1 (since 1.2 > 1) and 960 x 540 for 16:9.
     */
    private void animatePreviewRatio(float ratio) {
        this.ratio = ratio;
        float targetWidth = screenWidth - getResources().getDimension(R.dimen.space_24dp)*2;
        // Uses the picker container's Y at tap time, so the height limit depends on where the
        // picker currently sits.
        float maxHeight = colorPickerContainer.getY() - topActionBar.getMeasuredHeight() - getResources().getDimension(R.dimen.space_24dp)*2;
        final float targetHeight;

        if (targetWidth / maxHeight > ratio) {
            targetWidth = maxHeight * ratio;
            targetHeight = maxHeight;
        } else {
            targetHeight = targetWidth / ratio;
        }

        // Starts from the current layout size, so repeated taps animate from the current shape.
        final int startWidth = previewImage.getLayoutParams().width;
        final float endWidth = targetWidth + getResources().getDimension(R.dimen.space_24dp)*2;
        final int startHeight = previewImage.getLayoutParams().height;
        final float endHeight = targetHeight + getResources().getDimension(R.dimen.space_24dp)*2;


        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The 0..1 fraction interpolates each side from its start to its end size.
                float value = animation.getAnimatedFraction();

                float h = Geom.lerp(startHeight, endHeight, value);
                float w = Geom.lerp(startWidth, endWidth, value);

                previewImage.getLayoutParams().width = (int)w;
                previewImage.getLayoutParams().height = (int)h;

                previewImage.requestLayout();
            }
        });

        animator.start();
    }

    private void showColorPicker() {
        final View container = findViewById(R.id.background_color_picker_fragment_container);
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT. The container is parked hidden just above the
        // bottom list before it slides in.
        container.getLayoutParams().height = -2;
        container.setVisibility(View.INVISIBLE);
        container.setY(screenHeight - getResources().getDimension(R.dimen.bg_list_wrapper_size) - AppUtils.dpToPx(this, 8));
        // Stops a running hide animation so its yBy does not stack with the slide-in below.
        container.animate().cancel();
        container.requestLayout();

        final ColorPickerFragment colorPickerFragment = new ColorPickerFragment();

        Bundle arguments = new Bundle();
        // Both colours start at selectedColor, so the picker opens on the current tint.
        arguments.putInt("previousColor", selectedColor);
        arguments.putInt("currentColor", selectedColor);

        colorPickerFragment.setArguments(arguments);

        colorPickerFragment.setColorPickedListener(colorPickerListener);

        colorPickerFragment.setDismissListener(new ColorPickerFragment.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        final int[] palette = getResources().getIntArray(R.array.backgrounds_palette_colors);
        ArrayList<Integer> presetColors = new ArrayList<Integer>();
        for (int i = 0; i < palette.length; i++) {
            presetColors.add(palette[i]);
        }

        colorPickerFragment.setPresetColors(presetColors);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.background_color_picker_fragment_container, colorPickerFragment, "colorPickerFragmentTag");
        // Allows the commit even after state has been saved, so it does not throw then, though the
        // change may be lost on restore.
        ft.commitAllowingStateLoss();

        // Slides the picker up by the palette height and makes it visible once the animation
        // starts.
        container.animate().yBy(-getResources().getDimension(R.dimen.palette_wrapper_size)).setListener(new AnimatorEndListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                container.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Slides the container down by its measured height. At the end, if the picker fragment is
     * present, it removes the fragment and collapses the container to zero height.
     */
    private void hideColorPicker() {
        final View container = findViewById(R.id.background_color_picker_fragment_container);
        container.animate().cancel();
        container.animate().yBy(container.getMeasuredHeight()).setListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                FragmentManager fm = getSupportFragmentManager();
                ColorPickerFragment fragment = (ColorPickerFragment)fm.findFragmentByTag("colorPickerFragmentTag");

                if (fragment != null) {
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.remove(fragment);
                    ft.commitAllowingStateLoss();

                    container.setVisibility(View.INVISIBLE);
                    container.getLayoutParams().height = 0;
                    container.requestLayout();
                }
            }
        });
    }

    /**
     * Blocking network read, called only from background tasks in this activity. Returns null on
     * an IOException or when the data cannot be decoded.
     */
    public Bitmap downloadBitmap(String url) {
        Bitmap bitMap = null;
        try {
            URL aURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitMap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitMap;
    }

    /**
     * Gives the first item leading padding so it can be centred, the last item trailing padding,
     * and every other item itemSpacing before it. With screenWidth 1080, itemSize 200 and spacing
     * 6, padding is 437, so the first item starts at 437 + 3 = 440, the same slot that
     * snapToNearestChild targets. The left and right offsets swap in RTL.
     */
    class ItemSpacingDecoration extends RecyclerView.ItemDecoration{
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int padding = (screenWidth - itemSize - itemSpacing)/2;
            if (parent.getChildPosition(view) == 0) {
                // first item found.
                if (ViewCompat.getLayoutDirection(backgroundList) ==  ViewCompat.LAYOUT_DIRECTION_RTL) {
                    outRect.set(0,0, padding + itemSpacing/2, 0);
                } else {
                    outRect.set(padding + itemSpacing/2, 0 , 0,0);
                }

            } else if(parent.getChildPosition(view) == backgroundAdapter.getItemCount() - 1) {
                if (ViewCompat.getLayoutDirection(backgroundList) ==  ViewCompat.LAYOUT_DIRECTION_RTL) {
                    outRect.set(padding + itemSpacing/2,0, itemSpacing,0);
                } else {
                    outRect.set(itemSpacing,0 ,padding + itemSpacing/2,0);
                }
            } else {
                outRect.set(itemSpacing,0 , 0,0);
            }
        }
    }

    /**
     * Width:height proportions. floatValue is width divided by height, so 3:4 gives 0.75.
     * stringValue is used for the button text and the log.
     */
    private enum BackgroundProportion{
        Ratio_1_1(1,1),
        Ratio_3_2(3,2),
        Ratio_3_4(3,4),
        Ratio_4_3(4,3),
        Ratio_16_9(16,9);

        String stringValue;
        float floatValue;

        private BackgroundProportion(int x, int y) {
            stringValue = x + ":" + y;
            floatValue = (float)x / y;
        }
    }

    private void showNoNetworkToast() {
        Toast.makeText(this, R.string.no_network, Toast.LENGTH_LONG).show();
    }
}
