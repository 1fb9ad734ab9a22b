/*
 * A brush settings panel: a horizontal strip for choosing a brush, plus seek bars and ParamPicker
 * controls that edit one shared Brush.Params. onCreateView finds the views and attaches listeners.
 * onActivityCreated restores saved state, builds the strip and calls onStateChanged(true), which
 * loads the selected brush's params from BrushHistory into every control and scrolls the strip to
 * that brush. Tapping or scrolling the strip leads to selectBrush, which records the choice in
 * BrushHistory, rebuilds the Brush and refreshes labels and previews. Each control writes one
 * field of brushParams and redraws either the editor's overlay preview or the in-panel preview,
 * chosen by the expanded flag and isSimpleBrush.
 */
package garteto.brushpicker;

import android.animation.Animator;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.draw.view.BrushPreview;
import com.renlenex.commonsui.seek_bar.FloatSeekBar;
import com.renlenex.animator.drawing.brush.Brush;
import com.renlenex.animator.drawing.brush.BrushHistory;
import com.renlenex.animator.ui.ParamPicker;
import com.renlenex.animator.ui.activity.EditorActivity;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.px.R;

import garteto.recycler.AnimatorEndListener;
import garteto.recycler.SingleTapTouchListener;
import garteto.an.DensityUtils;
import garteto.brushpanel.BrushPanelFragment;

/**
 * Uses brushHistory, brushParams, expanded, interactive, locked, brushTypeIndex, brushColorIndex,
 * brushSizeIndex, displayWidth, editorActivity and fullScreenButton, which are not declared here
 * and so come from BrushPanelFragment; interactive picks the eraser list and brushColorIndex over
 * the normal list and brushSizeIndex.
 */
public class BrushParamsFragment extends BrushPanelFragment {

    private LinearLayout singleParamsContainer;
    private LinearLayout multipleParamsContainer;
    private FloatSeekBar sizeSeekBar, opacitySeekBar, hardnessSeekBar, spacingSeekBar;
    private ParamPicker sizePicker, opacityPicker, spacingPicker, scatterPicker, sizeJitterPicker, anglePicker, angleJitterPicker, squishPicker, hueJitterPicker;
    private TextView sizeTextView, opacityTextView, hardnessTextView, spacingTextView;
    private RecyclerView brushRecycler;
    private BrushAdapter brushAdapter;
    private BrushPreview brushPreview;
    private BrushPreview editorBrushPreview;
    private ImageView selectionImageView;
    private int itemSize, itemSpacing;
    private View spacingHint, hardnessHint;
    private String title;
    /**
     * Set from isSimpleBrush() each time expand or collapse actually changes the expanded state.
     */
    boolean wasSimpleBrush;
    /**
     * Colour written into brushParams by selectBrush and onStateChanged after new params are
     * loaded; the instance initializer below makes it black.
     */
    private int brushColor;
    private String drawingSessionId;
    /**
     * Placeholder brush built with a null context and id 0; setupBrushList hands it to both
     * previews, and onStateChanged replaces it.
     */
    private Brush brush = Brush.create(null, 0);

    {
        brushColor = Color.BLACK;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // findViews must run before bindClickListener, because the listeners are attached to the
        // views it looks up.
        View v = inflater.inflate(R.layout.fragment_select_brush, container, false);
        findViews(v);
        bindClickListener();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A recreated fragment is a new instance, so history, params and the activity are read
        // back here; the keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            brushHistory = (BrushHistory) savedInstanceState.getSerializable("brush.history");
            brushParams = (Brush.Params) savedInstanceState.getSerializable("brush.params");
            editorActivity = (EditorActivity) getActivity();
        }
        // setupBrushList must come first: onStateChanged calls brushAdapter.setEraserMode, and
        // brushAdapter is only created in setupBrushList.
        setupBrushList();
        onStateChanged(true);
    }

    @Override
    public void findViews(View v) {
        super.findViews(v);
        singleParamsContainer = (LinearLayout) v.findViewById(R.id.brush_params_single);
        multipleParamsContainer = (LinearLayout) v.findViewById(R.id.brush_params_multiple);
        sizeSeekBar = (FloatSeekBar) v.findViewById(R.id.size_seek_bar);
        opacitySeekBar = (FloatSeekBar) v.findViewById(R.id.opacity_seek_bar);
        hardnessSeekBar = (FloatSeekBar) v.findViewById(R.id.hardness_seek_bar);
        spacingSeekBar = (FloatSeekBar) v.findViewById(R.id.spacing_seek_bar);
        sizeTextView = (TextView) v.findViewById(R.id.size_text_view);
        opacityTextView = (TextView) v.findViewById(R.id.opacity_text_view);
        hardnessTextView = (TextView) v.findViewById(R.id.hardness_text_view);
        spacingTextView = (TextView) v.findViewById(R.id.spacing_text_view);
        hardnessHint = v.findViewById(R.id.hardnessHint);
        spacingHint = v.findViewById(R.id.spacingHint);
        brushRecycler = (RecyclerView) v.findViewById(R.id.select_brush_recycler_view);
        brushPreview = (BrushPreview) v.findViewById(R.id.brush_preview);
        // The overlay preview is looked up in the activity's layout, not the fragment's view, so
        // the host activity must be an EditorActivity.
        editorBrushPreview = (BrushPreview) ((EditorActivity) getActivity()).findViewById(R.id.editor_brush_preview);
        selectionImageView = (ImageView) v.findViewById(R.id.brush_selection_image_view);
        // These ranges match the ParamPicker ranges set in bindParamPickers, since both sets of
        // controls write the same brushParams fields: size 1..128, opacity as alpha 0..255,
        // hardness 0.01..2, spacing 0.02..2.
        sizeSeekBar.setValueInterval(1, 128);
        opacitySeekBar.setValueInterval(0, 255);
        hardnessSeekBar.setValueInterval(0.01f, 2);
        spacingSeekBar.setValueInterval(0.02f, 2);
        bindParamPickers(v);
    }

    /**
     * Looks up the nine pickers that updateParamVisibility shows as a group, labels each from a
     * string resource, and sets each range.
     */
    private void bindParamPickers(View v) {
        sizePicker = (ParamPicker) v.findViewById(R.id.size);
        sizePicker.setLabel(getString(R.string.settings_size));
        opacityPicker = (ParamPicker) v.findViewById(R.id.opacity);
        opacityPicker.setLabel(getString(R.string.settings_opacity));
        spacingPicker = (ParamPicker) v.findViewById(R.id.spacing);
        spacingPicker.setLabel(getString(R.string.settings_spacing));
        scatterPicker = (ParamPicker) v.findViewById(R.id.scatter);
        scatterPicker.setLabel(getString(R.string.settings_scatter));
        sizeJitterPicker = (ParamPicker) v.findViewById(R.id.sizeJitter);
        sizeJitterPicker.setLabel(getString(R.string.settings_size_jitter));
        anglePicker = (ParamPicker) v.findViewById(R.id.angle);
        anglePicker.setLabel(getString(R.string.settings_angle));
        angleJitterPicker = (ParamPicker) v.findViewById(R.id.angle_jitter);
        angleJitterPicker.setLabel(getString(R.string.settings_angle_jitter));
        squishPicker = (ParamPicker) v.findViewById(R.id.squish);
        squishPicker.setLabel(getString(R.string.settings_squish));
        hueJitterPicker = (ParamPicker) v.findViewById(R.id.hue_jitter);
        hueJitterPicker.setLabel(getString(R.string.settings_hue_jitter));
        sizePicker.setValueInterval(1, 128);
        opacityPicker.setValueInterval(0, 255);
        spacingPicker.setValueInterval(0.02f, 2);
        scatterPicker.setValueInterval(0, 100);
        sizeJitterPicker.setValueInterval(0, 1);
        anglePicker.setValueInterval(0, 359);
        angleJitterPicker.setValueInterval(0, 180);
        squishPicker.setValueInterval(0.01f, 1);
        hueJitterPicker.setValueInterval(0, 180);
        // 2.55 is one percent of 255, so each opacity step moves the shown percentage by one. The
        // 0.01 steps below move the spacing, size jitter and squish labels by one, since those
        // labels show value times 100.
        opacityPicker.setDelta(2.55f);
        spacingPicker.setDelta(0.01f);
        sizeJitterPicker.setDelta(0.01f);
        squishPicker.setDelta(0.01f);
    }

    @Override
    public void bindClickListener() {
        super.bindClickListener();
        // Opacity arrives as alpha 0..255 and is shown as a percent; for example 128 gives 128 *
        // 100 / 255 = 50.2, shown as 50. Alpha is rounded to an int before it is stored.
        opacitySeekBar.setOnValueChangedListener(new FloatSeekBar.OnValueChangedListener() {
            @Override
            public void onValueChanged(FloatSeekBar fsb, float value, boolean fromUser) {
                opacityTextView.setText("" + Math.round(value * 100.0f / 255));
                brushParams.setAlpha(Math.round(value));
                refreshPreviews();
            }

            @Override
            public void onValueChangeStarted(FloatSeekBar fsb) {
                // When expanded with a non-simple brush, the in-panel preview is on screen
                // instead, so the editor overlay is neither faded in nor out.
                if (!expanded || isSimpleBrush()) {
                    showEditorPreview();
                }
            }

            @Override
            public void onValueChangeStopped(FloatSeekBar fsb) {
                if (!expanded || isSimpleBrush()) {
                    hideEditorPreview();
                }
            }
        });
        // Same handling as the opacity seek bar, so whichever control is showing, the same alpha
        // field in brushParams is changed.
        opacityPicker.setOnValueChangedListener(new FloatSeekBar.OnValueChangedListener() {
            @Override
            public void onValueChanged(FloatSeekBar fsb, float value, boolean fromUser) {
                opacityPicker.valueView.setText("" + Math.round(value * 100.0f / 255));
                brushParams.setAlpha(Math.round(value));
                refreshPreviews();
            }

            @Override
            public void onValueChangeStarted(FloatSeekBar fsb) {
                if (!expanded || isSimpleBrush()) {
                    showEditorPreview();
                }
            }

            @Override
            public void onValueChangeStopped(FloatSeekBar fsb) {
                if (!expanded || isSimpleBrush()) {
                    hideEditorPreview();
                }
            }
        });

        // Thickness is stored unrounded while the label rounds it; for example 12.6 is stored as
        // is and shown as 13.
        sizeSeekBar.setOnValueChangedListener(new FloatSeekBar.OnValueChangedListener() {
            @Override
            public void onValueChanged(FloatSeekBar fsb, float value, boolean fromUser) {
                sizeTextView.setText(String.valueOf(Math.round(value)));
                brushParams.setThickness(value);
                refreshPreviews();
            }

            @Override
            public void onValueChangeStarted(FloatSeekBar fsb) {
                if (!expanded || isSimpleBrush()) {
                    showEditorPreview();
                }
            }

            @Override
            public void onValueChangeStopped(FloatSeekBar fsb) {
                if (!expanded || isSimpleBrush()) {
                    hideEditorPreview();
                }
            }
        });
        sizePicker.setOnValueChangedListener(new FloatSeekBar.OnValueChangedListener() {
            @Override
            public void onValueChanged(FloatSeekBar fsb, float value, boolean fromUser) {
                sizePicker.valueView.setText(String.valueOf(Math.round(value)));
                brushParams.setThickness(value);
                refreshPreviews();
            }

            @Override
            public void onValueChangeStarted(FloatSeekBar fsb) {
                if (!expanded || isSimpleBrush()) {
                    showEditorPreview();
                }
            }

            @Override
            public void onValueChangeStopped(FloatSeekBar fsb) {
                if (!expanded || isSimpleBrush()) {
                    hideEditorPreview();
                }
            }
        });
        hardnessSeekBar.setOnValueChangedListener(new FloatSeekBar.OnValueChangedListener() {
            // Worked through the label formula: 1.0 gives 100 - 1.0 * 99 / 1.99 = 50.25, shown as
            // 50; the ends 0.01 and 2 give 1 and 100.
            @Override
            public void onValueChanged(FloatSeekBar fsb, float value, boolean fromUser) {
                // Maps the hardness range 0.01..2 to 1..100 percent
                hardnessTextView.setText(String.valueOf(Math.round(100 - (2.0f - value) * 99.0f / 1.99f)));
                brushParams.setHardness(value);
                refreshPreviews();
            }

            @Override
            public void onValueChangeStarted(FloatSeekBar fsb) {
                if (!expanded || isSimpleBrush()) {
                    showEditorPreview();
                }
            }

            @Override
            public void onValueChangeStopped(FloatSeekBar fsb) {
                if (!expanded || isSimpleBrush()) {
                    hideEditorPreview();
                }
            }
        });
        // Spacing is shown as a percent of its value, so the range 0.02..2 reads 2..200 and 0.35
        // reads 35.
        spacingPicker.setOnValueChangedListener(new FloatSeekBar.OnValueChangedListener() {
            @Override
            public void onValueChanged(FloatSeekBar fsb, float value, boolean fromUser) {
                spacingPicker.valueView.setText(String.valueOf(Math.round(100 * value)));
                brushParams.setSpacing(value);
                refreshPreviews();
            }

            @Override
            public void onValueChangeStarted(FloatSeekBar fsb) {
                if (!expanded || isSimpleBrush()) {
                    showEditorPreview();
                }
            }

            @Override
            public void onValueChangeStopped(FloatSeekBar fsb) {
                if (!expanded || isSimpleBrush()) {
                    hideEditorPreview();
                }
            }
        });
        spacingSeekBar.setOnValueChangedListener(new FloatSeekBar.OnValueChangedListener() {
            @Override
            public void onValueChanged(FloatSeekBar fsb, float value, boolean fromUser) {
                spacingTextView.setText(String.valueOf(Math.round(100 * value)));
                brushParams.setSpacing(value);
                refreshPreviews();
            }

            @Override
            public void onValueChangeStarted(FloatSeekBar fsb) {
                if (!expanded || isSimpleBrush()) {
                    showEditorPreview();
                }
            }

            @Override
            public void onValueChangeStopped(FloatSeekBar fsb) {
                if (!expanded || isSimpleBrush()) {
                    hideEditorPreview();
                }
            }
        });
        // This picker and the five after it leave the start and stop callbacks empty, so dragging
        // them never fades the editor overlay in or out; they only update brushParams and redraw
        // through refreshPreviews.
        scatterPicker.setOnValueChangedListener(new FloatSeekBar.OnValueChangedListener() {
            @Override
            public void onValueChanged(FloatSeekBar fsb, float value, boolean fromUser) {
                scatterPicker.valueView.setText(String.valueOf(Math.round(value)));
                brushParams.setScattering(value);
                refreshPreviews();
            }

            @Override
            public void onValueChangeStarted(FloatSeekBar fsb) {
            }

            @Override
            public void onValueChangeStopped(FloatSeekBar fsb) {
            }
        });
        // Size jitter runs 0..1 and is shown as a percent, so 0.25 reads 25.
        sizeJitterPicker.setOnValueChangedListener(new FloatSeekBar.OnValueChangedListener() {
            @Override
            public void onValueChanged(FloatSeekBar fsb, float value, boolean fromUser) {
                sizeJitterPicker.valueView.setText(String.valueOf(Math.round(100 * value)));
                brushParams.setSizeJitter(value);
                refreshPreviews();
            }

            @Override
            public void onValueChangeStarted(FloatSeekBar fsb) {
            }

            @Override
            public void onValueChangeStopped(FloatSeekBar fsb) {
            }
        });
        anglePicker.setOnValueChangedListener(new FloatSeekBar.OnValueChangedListener() {
            @Override
            public void onValueChanged(FloatSeekBar fsb, float value, boolean fromUser) {
                anglePicker.valueView.setText(String.valueOf(Math.round(value)));
                brushParams.setAngle(value);
                refreshPreviews();
            }

            @Override
            public void onValueChangeStarted(FloatSeekBar fsb) {
            }

            @Override
            public void onValueChangeStopped(FloatSeekBar fsb) {
            }
        });
        angleJitterPicker.setOnValueChangedListener(new FloatSeekBar.OnValueChangedListener() {
            @Override
            public void onValueChanged(FloatSeekBar fsb, float value, boolean fromUser) {
                angleJitterPicker.valueView.setText(String.valueOf(Math.round(value)));
                brushParams.setAngleJitter(value);
                refreshPreviews();
            }

            @Override
            public void onValueChangeStarted(FloatSeekBar fsb) {
            }

            @Override
            public void onValueChangeStopped(FloatSeekBar fsb) {
            }
        });
        // Squish runs 0.01..1 and is shown as a percent, so 0.5 reads 50.
        squishPicker.setOnValueChangedListener(new FloatSeekBar.OnValueChangedListener() {
            @Override
            public void onValueChanged(FloatSeekBar fsb, float value, boolean fromUser) {
                squishPicker.valueView.setText(String.valueOf(Math.round(100 * value)));
                brushParams.setSquish(value);
                refreshPreviews();
            }

            @Override
            public void onValueChangeStarted(FloatSeekBar fsb) {
            }

            @Override
            public void onValueChangeStopped(FloatSeekBar fsb) {
            }
        });
        hueJitterPicker.setOnValueChangedListener(new FloatSeekBar.OnValueChangedListener() {
            @Override
            public void onValueChanged(FloatSeekBar fsb, float value, boolean fromUser) {
                hueJitterPicker.valueView.setText(String.valueOf(Math.round(value)));
                brushParams.setHueJitter(value);
                refreshPreviews();
            }

            @Override
            public void onValueChangeStarted(FloatSeekBar fsb) {
            }

            @Override
            public void onValueChangeStopped(FloatSeekBar fsb) {
            }
        });
        // When scrolling settles, AppUtils.centerPickerItem gets the accumulated offset and the
        // strip's geometry and returns the index kept in brushTypeIndex. locked is true while the
        // user drags, so the tap listener ignores taps during a drag.
        brushRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Running total of horizontal scroll since the listener was attached. Scrolls made
            // with scrollBy also reach onScrolled and are counted.
            int scrollOffset = 0;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    brushTypeIndex =
                            AppUtils.centerPickerItem(AnimatorConstants.PICKER_TYPE.BRUSH, BrushParamsFragment.this, brushRecycler, scrollOffset,
                                    displayWidth, itemSpacing, itemSize);
                    locked = false;
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    locked = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollOffset += dx;
            }
        });
        // A tap scrolls the tapped item to the centre by one item pitch per position; for example
        // centred 2, tapped 5, itemSize 100, itemSpacing 8 gives 3 * 108 = 324 px. In
        // right-to-left layout the sign flips, because positions then run leftward.
        brushRecycler.addOnItemTouchListener(new SingleTapTouchListener(getActivity(), new SingleTapTouchListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                if (!locked) {
                    // Tapping the brush that is already centred closes the panel and applies the
                    // brush; the scroll and selectBrush below still run afterwards.
                    if (brushTypeIndex == position) {
                        editorActivity.hideBrushPanel();
                        editorActivity.updateBrushFromPanel();
                    }
                    if (ViewCompat.getLayoutDirection(brushRecycler) == View.LAYOUT_DIRECTION_RTL) {
                        brushRecycler.scrollBy((brushTypeIndex - position) * (itemSize + itemSpacing), 0);
                    } else {
                        brushRecycler.scrollBy((position - brushTypeIndex) * (itemSize + itemSpacing), 0);
                    }
                    selectBrush(position);
                }
            }
        }));

    }

    /**
     * The ids treated as simple are exactly those for which updateParamVisibility shows the single
     * hardness or spacing bar: 0 and 7 for hardness, 1, 4, 8 and 21 for spacing. Every other id
     * counts as not simple.
     */
    private boolean isSimpleBrush() {
        boolean simpleBrush;
        switch (brushHistory.getSelectedBrushId(interactive)) {
            case 0:
            case 1:
            case 4:
            case 7:
            case 8:
            case 21:
                simpleBrush = true;
                break;
            default:
                simpleBrush = false;
                break;
        }
        return simpleBrush;
    }

    /**
     * Redraws the editor overlay when collapsed or when the brush is simple. Otherwise it redraws
     * the in-panel preview, which expand() shows only for non-simple brushes.
     */
    private void refreshPreviews() {
        if (isSimpleBrush() || !expanded) {
            updateEditorPreview();
        } else {
            updateBrushPreview();
        }
    }

    /**
     * The running animation is cancelled first, so a pending fade-out cannot set the view GONE
     * after this makes it visible. The listener is cleared because a view's animate() reuses one
     * animator and a listener set on it stays in effect for later animations.
     */
    private void showEditorPreview() {
        editorBrushPreview.animate().cancel();
        editorBrushPreview.setVisibility(View.VISIBLE);
        editorBrushPreview.animate().alpha(1.0f).setListener(null);
    }

    /**
     * Fades the overlay out and sets it GONE only when the fade ends; cancelling first stops a
     * fade-in in progress from competing with this one.
     */
    private void hideEditorPreview() {
        editorBrushPreview.animate().cancel();
        editorBrushPreview.animate().alpha(0.0f)
                .setListener(new AnimatorEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        editorBrushPreview.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Hands the current params to the preview and invalidates it so the next draw uses them.
     */
    public void updateBrushPreview() {
        brushPreview.setBrushParams(brushParams);
        brushPreview.invalidate();
    }

    public void updateEditorPreview() {
        editorBrushPreview.setBrushParams(brushParams);
        editorBrushPreview.invalidate();
    }

    /**
     * selectedIndex indexes ERASER_BRUSH_LIST when interactive, otherwise BRUSH_LIST. The index is
     * saved to brushColorIndex or brushSizeIndex respectively, and onStateChanged and refreshBrush
     * read it back for the id 22 fallback. Selecting while expanded also collapses the panel and
     * shows the strip again.
     */
    public void selectBrush(int selectedIndex) {
        int brush;
        if (interactive) {
            brush = BrushHistory.ERASER_BRUSH_LIST.get(selectedIndex);
            brushColorIndex = selectedIndex;
        } else {
            brush = BrushHistory.BRUSH_LIST.get(selectedIndex);
            brushSizeIndex = selectedIndex;
        }
        this.brushTypeIndex = selectedIndex;
        if (expanded) {
            brushPreview.setVisibility(View.GONE);
            brushRecycler.setVisibility(View.VISIBLE);
            selectionImageView.setVisibility(View.VISIBLE);
            editorActivity.setBrushPanelState(false, true, brush, true);
            updateArrowRotation();
            expanded = false;
        }
        // Brush ids 2, 5 and 6 hide the toggle button
        if (brush != 2 && brush != 6 && brush != 5) {
            fullScreenButton.setVisibility(View.VISIBLE);
        } else {
            fullScreenButton.setVisibility(View.GONE);
        }
        // The new id must be in BrushHistory before onStateChanged(false) runs, because that
        // method reads the selected id back from history.
        brushHistory.setSelectedBrush(brush, interactive);
        this.brush = Brush.create(getActivity(), brush);
        // This local shadows the field; the lines after it use this.brushParams to reach the
        // field, which onStateChanged has just replaced.
        Brush.Params brushParams = brushHistory.getBrushSelectedParams(brush, interactive);
        updateParamLabels(brushParams);
        onStateChanged(false);
        // The params are copied into the field, then the colour is applied; loading params from
        // history does not carry the panel's brushColor with them.
        this.brushParams.set(brushParams);
        this.brushParams.setColorRGB(brushColor);
        this.brush.applyParams(this.brushParams);
        brushPreview.setBrush(this.brush);
        editorBrushPreview.setBrush(this.brush);
        updateBrushPreview();
        updateEditorPreview();
    }

    /**
     * Uses the same formulas as the listeners, so a label shows the same number whether it was set
     * here or by dragging; opacity, spacing, size jitter and squish are shown as percents.
     */
    private void updateParamLabels(Brush.Params brushParams) {
        opacityTextView.setText(String.valueOf(Math.round(brushParams.getAlpha() * 100.0f / 255)));
        sizeTextView.setText(String.valueOf(Math.round(brushParams.getThickness())));
        hardnessTextView.setText(String.valueOf(Math.round(100 - (2.0f - brushParams.getHardness()) * 99.0f / 1.99f)));
        spacingTextView.setText(String.valueOf(Math.round(brushParams.getSpacing() * 100)));

        opacityPicker.valueView.setText(String.valueOf(Math.round(brushParams.getAlpha() * 100.0f / 255)));
        sizePicker.valueView.setText(String.valueOf(Math.round(brushParams.getThickness())));
        spacingPicker.valueView.setText(String.valueOf(Math.round(brushParams.getSpacing() * 100)));
        scatterPicker.valueView.setText(String.valueOf(Math.round(brushParams.getScattering())));
        sizeJitterPicker.valueView.setText(String.valueOf(Math.round(brushParams.getSizeJitter() * 100)));
        anglePicker.valueView.setText(String.valueOf(Math.round(brushParams.getAngle())));
        angleJitterPicker.valueView.setText(String.valueOf(Math.round(brushParams.getAngleJitter())));
        squishPicker.valueView.setText(String.valueOf(Math.round(brushParams.getSquish() * 100)));
        hueJitterPicker.valueView.setText(String.valueOf(Math.round(brushParams.getHueJitter())));

        opacitySeekBar.setValue(brushParams.getAlpha());
        sizeSeekBar.setValue((int) brushParams.getThickness());
        hardnessSeekBar.setValue(brushParams.getHardness());
        spacingSeekBar.setValue(brushParams.getSpacing());
        spacingPicker.seekBar.setValue(brushParams.getSpacing());
        scatterPicker.seekBar.setValue(brushParams.getScattering());
        sizeJitterPicker.seekBar.setValue(brushParams.getSizeJitter());
        anglePicker.seekBar.setValue(brushParams.getAngle());
        anglePicker.seekBar.setValue(brushParams.getAngleJitter());
        squishPicker.seekBar.setValue(brushParams.getSquish());
        hueJitterPicker.seekBar.setValue(brushParams.getHueJitter());
    }

    public void setBrushHistory(BrushHistory brushHistory) {
        this.brushHistory = brushHistory;
    }

    public BrushHistory getBrushHistory() {
        return brushHistory;
    }

    public int getSelectedBrushId() {
        return brushHistory.getSelectedBrushId(interactive);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Stores a new Params built from the argument rather than the argument itself; onStateChanged
     * loads the history's params through this.
     */
    public void setBrushParams(Brush.Params brushParams) {
        this.brushParams = new Brush.Params(brushParams);
    }

    public void setSessionId(String drawingSessionId) {
        this.drawingSessionId = drawingSessionId;
    }

    /**
     * The in-panel preview; null until the fragment's views are created.
     */
    public BrushPreview getPreviewView() {
        return brushPreview;
    }

    /**
     * The value goes into displayWidth, which SpacingDecoration and the centring call in the
     * scroll listener use as the strip's visible width.
     */
    public void setItemWidth(int itemWidth) {
        this.displayWidth = itemWidth;
    }

    public void setEditorActivity(EditorActivity editorActivity) {
        this.editorActivity = editorActivity;
    }

    /**
     * Loads the selected brush from history, pushes its params into every seek bar and picker,
     * switches the adapter between eraser and brush lists, and, when scrollToBrush is true,
     * scrolls the strip to that brush. It then applies the colour and gives both previews the new
     * Brush.
     */
    @Override
    public void onStateChanged(boolean scrollToBrush) {
        int brush = brushHistory.getSelectedBrushId(interactive);
        // Brush id 22 falls back to the last picked brush of the current list
        if(brush == 22){
            if(interactive){
                brush = BrushHistory.ERASER_BRUSH_LIST.get(brushColorIndex);
            }else{
                brush = BrushHistory.BRUSH_LIST.get(brushSizeIndex);
            }
        }

        // setBrushParams replaces the brushParams object, so every read below and the colour set
        // further down act on the new instance.
        setBrushParams(brushHistory.getBrushSelectedParams(brush, interactive));
        this.brush = Brush.create(editorActivity, brush);
        sizeSeekBar.setValue(brushParams.getThickness());
        opacitySeekBar.setValue(brushParams.getAlpha());
        hardnessSeekBar.setValue(brushParams.getHardness());
        spacingSeekBar.setValue(brushParams.getSpacing());
        sizePicker.seekBar.setValue(brushParams.getThickness());
        opacityPicker.seekBar.setValue(brushParams.getAlpha());
        spacingPicker.seekBar.setValue(brushParams.getSpacing());
        scatterPicker.seekBar.setValue(brushParams.getScattering());
        sizeJitterPicker.seekBar.setValue(brushParams.getSizeJitter());
        anglePicker.seekBar.setValue(brushParams.getAngle());
        angleJitterPicker.seekBar.setValue(brushParams.getAngleJitter());
        squishPicker.seekBar.setValue(brushParams.getSquish());
        hueJitterPicker.seekBar.setValue(brushParams.getHueJitter());
        brushAdapter.setEraserMode(interactive);
        // brushTypeIndex starts from the saved index of the current list; when scrolling is
        // requested it is overwritten with the brush's position in that list.
        brushTypeIndex = interactive ? brushColorIndex : brushSizeIndex;
        if (scrollToBrush) {
            // indexOf gives the brush's position in the active list, or -1 when the id is not in
            // it.
            final int targetIndex = interactive ? BrushHistory.ERASER_BRUSH_LIST.indexOf(brush) : BrushHistory.BRUSH_LIST.indexOf(brush);
            // The first post resets the strip to position 0 once layout has happened. The nested
            // post runs after that, so scrollBy starts from the first item; for example
            // targetIndex 3 with itemSize 100 and itemSpacing 8 scrolls 324 px, or -324 in
            // right-to-left layout.
            brushRecycler.post(new Runnable() {
                @Override
                public void run() {
                    brushRecycler.scrollToPosition(0);
                    brushRecycler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (ViewCompat.getLayoutDirection(brushRecycler) == View.LAYOUT_DIRECTION_RTL) {
                                brushRecycler.scrollBy(-targetIndex * (itemSize + itemSpacing), 0);
                            } else {
                                brushRecycler.scrollBy(targetIndex * (itemSize + itemSpacing), 0);
                            }
                        }
                    });
                }
            });
            // brushTypeIndex is set at once, before the posted scrolls have run.
            brushTypeIndex = targetIndex;
        }
        // Makes SpacingDecoration recompute its insets, which depend on displayWidth and itemSize.
        brushRecycler.invalidateItemDecorations();
        brushParams.setColorRGB(brushColor);
        this.brush.applyParams(brushParams);
        brushPreview.setBrush(this.brush);
        editorBrushPreview.setBrush(this.brush);
    }

    /**
     * When history holds id 22, replaces it in history with a concrete brush from the saved list
     * index, the same fallback onStateChanged applies without storing it.
     */
    @Override
    public void refreshBrush() {
        if (brushHistory.getSelectedBrushId(interactive) == 22) {
            int brush;
            if (interactive) {
                brush = BrushHistory.ERASER_BRUSH_LIST.get(brushColorIndex);
            } else {
                brush = BrushHistory.BRUSH_LIST.get(brushSizeIndex);
            }
            brushHistory.setSelectedBrush(brush, interactive);
        }
    }

    /**
     * Item size comes from a dimension resource and the gap is 4 dp in pixels; SpacingDecoration
     * and the scroll arithmetic both use the pitch itemSize + itemSpacing. Both previews receive
     * the placeholder brush here until onStateChanged replaces it.
     */
    public void setupBrushList() {
        itemSize = (int) getActivity().getResources()
                .getDimension(R.dimen.select_brush_item_size);
        itemSpacing = (int) DensityUtils.dpToPixels(4, getActivity());
        brushRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        brushAdapter = new BrushAdapter(getActivity());
        brushAdapter.setEraserMode(interactive);
        brushRecycler.setAdapter(brushAdapter);
        brushRecycler.addItemDecoration(new SpacingDecoration());
        brushPreview.setBrush(brush);
        editorBrushPreview.setBrush(brush);
    }

    /**
     * Puts itemSpacing before each item and wide insets at both ends of the strip, so the first
     * and last items can be scrolled to the centre. In right-to-left layout the end insets swap
     * sides.
     */
    private class SpacingDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Inset that lets the first and last items reach the centre of a strip displayWidth wide.
            // For example, with displayWidth 400, itemSize 100 and itemSpacing 8, offset is 146, so
            // the first item starts at 150 and its centre lies at 200.
            int offset = (displayWidth - itemSize - itemSpacing) / 2;
            // The last-item check comes first, so with a single item, position 0 takes the
            // last-item branch.
            if (parent.getChildAdapterPosition(view) == brushAdapter.getItemCount() - 1) {
                if (ViewCompat.getLayoutDirection(brushRecycler) == View.LAYOUT_DIRECTION_RTL) {
                    outRect.set(offset + itemSpacing / 2, 0, itemSpacing, 0);
                } else {
                    outRect.set(itemSpacing, 0, offset + itemSpacing / 2, 0);
                }
            } else if (parent.getChildAdapterPosition(view) == 0) {
                if (ViewCompat.getLayoutDirection(brushRecycler) == View.LAYOUT_DIRECTION_RTL) {
                    outRect.set(0, 0, offset + itemSpacing / 2, 0);
                } else {
                    outRect.set(offset + itemSpacing / 2, 0, 0, 0);
                }
            } else {
                // Middle items get itemSpacing on the left only, in both layout directions.
                outRect.set(itemSpacing, 0, 0, 0);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("dredr", "onResume called");
    }

    /**
     * Both objects are stored as Serializable under the keys onActivityCreated reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("brush.history", brushHistory);
        outState.putSerializable("brush.params", brushParams);
        super.onSaveInstanceState(outState);
    }

    /**
     * The flag guard means later calls only run super.expand(). A non-simple brush swaps the strip
     * for the in-panel preview; a simple brush keeps the strip and is edited through the editor
     * overlay. The activity is told the new state along with the selected id.
     */
    @Override
    public void expand(){
        super.expand();
        if(!expanded) {
            expanded = true;
            wasSimpleBrush = isSimpleBrush();
            if (!wasSimpleBrush) {
                brushPreview.setVisibility(View.VISIBLE);
                brushRecycler.setVisibility(View.GONE);
                selectionImageView.setVisibility(View.GONE);
                updateBrushPreview();
            }
            editorActivity.setBrushPanelState(true, wasSimpleBrush, brushHistory.getSelectedBrushId(interactive), true);
        }
    }
    /**
     * Reverses expand: the activity is told the panel is closed, and the strip and selection
     * marker come back for non-simple brushes.
     */
    @Override
    public void collapse(){
        super.collapse();
        if(expanded) {
            expanded = false;
            wasSimpleBrush = isSimpleBrush();
            editorActivity.setBrushPanelState(false, false, brushHistory.getSelectedBrushId(interactive), true);
            if (!wasSimpleBrush) {
                brushPreview.setVisibility(View.GONE);
                brushRecycler.setVisibility(View.VISIBLE);
                selectionImageView.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Resets the arrow button and restores the strip without calling setBrushPanelState, unlike
     * collapse, so only this fragment's views and flag change.
     */
    public void collapsePanel(){
        fullScreenButton.setImageResource(R.drawable.btn_brush_arrow_open);
        if (!isSimpleBrush()) {
            brushPreview.setVisibility(View.GONE);
            brushRecycler.setVisibility(View.VISIBLE);
            selectionImageView.setVisibility(View.VISIBLE);
        }
        fullScreenButton.setRotation(0);
        expanded = false;
    }

    /**
     * singleParamsContainer is shown exactly when the pickers are hidden. Any other value, such as
     * INVISIBLE, leaves the container as it was and applies only to the pickers.
     */
    private void setPickersVisibility(int visibility){
        if(visibility == View.GONE){
            singleParamsContainer.setVisibility(View.VISIBLE);
        }else if(visibility == View.VISIBLE){
           singleParamsContainer.setVisibility(View.GONE);
        }
        sizePicker.setVisibility(visibility);
        opacityPicker.setVisibility(visibility);
        spacingPicker.setVisibility(visibility);
        scatterPicker.setVisibility(visibility);
        sizeJitterPicker.setVisibility(visibility);
        anglePicker.setVisibility(visibility);
        angleJitterPicker.setVisibility(visibility);
        squishPicker.setVisibility(visibility);
        hueJitterPicker.setVisibility(visibility);
    }
    /**
     * Hides the hardness group, the spacing group and all pickers, then shows one group for
     * brushId when isVisibile is true. With false, or with an id not listed, everything stays
     * hidden except singleParamsContainer, which setPickersVisibility(GONE) makes visible.
     */
    public void updateParamVisibility(int brushId, boolean isVisibile){

        hardnessTextView.setVisibility(View.GONE);
        hardnessSeekBar.setVisibility(View.GONE);
        hardnessHint.setVisibility(View.GONE);

        spacingSeekBar.setVisibility(View.GONE);
        spacingTextView.setVisibility(View.GONE);
        spacingHint.setVisibility(View.GONE);

        setPickersVisibility(View.GONE);

        // Id 22 is in the picker group below, so the fallback id shows the full picker set.
        int visibility = isVisibile ? View.VISIBLE : View.GONE;
        switch(brushId){
            case 0:
            case 7:
                hardnessTextView.setVisibility(visibility);
                hardnessSeekBar.setVisibility(visibility);
                hardnessHint.setVisibility(visibility);
                break;
            case 1:
            case 4:
            case 8:
            case 21:
                spacingSeekBar.setVisibility(visibility);
                spacingTextView.setVisibility(visibility);
                spacingHint.setVisibility(visibility);
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 22:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
                setPickersVisibility(visibility);
                break;
        }
    }
}
