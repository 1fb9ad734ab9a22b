/*
 * Shows a colour picker that slides up from the bottom of its parent container, with a horizontal
 * palette of preset and recent colours and an expandable advanced panel of hue ring,
 * saturation/value triangle and old/new preview panels. All pickers share one ColorData model,
 * which this fragment listens to so the new-colour panel follows every change. While the panel is
 * collapsed, a palette tap reports the colour at once. While it is open, changes stay in the model
 * until Done, the advanced button or a pause reports them and records them as recent colours.
 * Callers must set listeners and preset colours before the activity is created, since
 * onActivityCreated reads them to build the palette.
 */
package com.renlenex.animator.draw.colorpicker;

import android.animation.Animator;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlenex.animator.items.SelectableFrame;
import com.renlenex.animator.ui.activity.EditorActivity;
import com.renlenex.animator.ui.adapter.ColorPaletteAdapter;
import com.renlenex.px.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import garteto.recycler.AnimatorEndListener;
import garteto.recycler.ItemClickTouchListener;

public class ColorPickerFragment extends Fragment implements ColorData.ColorChangeListener {
    private ViewGroup          parentContainer;
    private View               contentView;
    /**
     * previousColor is the last applied colour shown in the old panel and restored by tapping it;
     * currentColor seeds the model when the fragment starts.
     */
    private int                previousColor, currentColor;
    private ColorPaletteAdapter colorAdapter;
    private      List<Integer>       presetColors = new ArrayList<>();
    private List<Integer>       recentColors = new ArrayList<>();
    /**
     * Mirrors the adapter's colour items so the adapter can be cleared and refilled from it
     * whenever a recent colour is inserted.
     */
    private      List<SelectableFrame> paletteItems = new ArrayList<>();
    /**
     * Scratch array reused for every RGB-to-HSV conversion, so each use overwrites the previous
     * values.
     */
    private final float[]      hsv          = new float[3];

    private ColorData.IntColorListener   colorPickedListener;
    private ColorData.ColorRefreshListener eyedropperListener;
    private OnDismissListener           dismissListener;
    private boolean                     showEyedropperButton = false;
    /**
     * One-shot flag: cleared to skip applying the model colour on the next pause, then set back by
     * that pause.
     */
    private boolean                     applyOnPause = true;
    private boolean                     advancedOpen;
    private View                        advancedPanel;
    private PickedColorPreview          oldColorPanel;
    private PickedColorPreview          newColorPanel;
    private ColorData                   colorModel;
    private boolean                     closeAfterPicking;
    private View                        paletteContainer;

    /**
     * Leaving the fragment with the advanced panel open counts as confirming the edited colour,
     * the same as pressing Done.
     */
    @Override
    public void onPause() {
        if (advancedOpen) {
            if (applyOnPause) {
                if (colorPickedListener != null) {
                    colorPickedListener.onColorPicked(colorModel.toColor());
                }
                addRecentColor(colorModel.toColor());
                previousColor = colorModel.toColor();
            } else {
                // Only a pause with the panel open consumes the skip; a pause while collapsed
                // leaves the flag as it is.
                applyOnPause = true;
            }
        }
        super.onPause();
    }

    public void skipNextApply() {
        applyOnPause = false;
    }

    /**
     * Runs after onViewCreated, so contentView is set; the model must exist before the bars,
     * panels and palette are bound to it.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle arg = getArguments();

        if (arg != null) {
            previousColor = arg.getInt("previousColor");
            // Without this argument the model starts as opaque black; a missing previousColor
            // reads as 0.
            currentColor = arg.getInt("currentColor", 0xFF000000);
            showEyedropperButton = arg.getBoolean("showEyedropperButton");
            closeAfterPicking = arg.getBoolean("closeAfterPicking", false);
        }

        Color.colorToHSV(currentColor, hsv);
        colorModel = new ColorData(hsv);
        colorModel.addListener(this);

        // bind menu items
        advancedPanel = contentView.findViewById(R.id.advanced_color_picker_container);
        bindButtons();

        setupColorBars();
        setupColorPanels();

        setupPalette();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_color_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contentView = view;
        // The parent is what slides off screen on dismissal and what changes height when the
        // advanced panel opens or closes.
        parentContainer = (ViewGroup) contentView.getParent();

    }

    @Override
    public void onColorDataChanged() {
        // Only the new panel tracks live edits; the old panel changes only on drops and rebinding.
        newColorPanel.setColor(colorModel.toColor());
    }

    private void setupColorPanels() {
        oldColorPanel = (PickedColorPreview) contentView.findViewById(R.id.old_color_panel);
        oldColorPanel.setColor(previousColor);
        oldColorPanel.setOnClickListener(colorRestoreListener);

        newColorPanel = (PickedColorPreview) contentView.findViewById(R.id.new_color_panel);
        // Both panels start at previousColor; the new panel then follows colorModel through
        // onColorDataChanged.
        newColorPanel.setColor(previousColor);
        newColorPanel.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                switch (event.getAction()) {
                    case DragEvent.ACTION_DROP:
                        // the dropped clip carries the color as text
                        int newColor = Integer.valueOf(event.getClipData().getItemAt(0).getText().toString());
                        // The old panel takes the colour being replaced before the model switches
                        // to the dropped one.
                        oldColorPanel.setColorWithInterpolationAnimation(colorModel.toColor());
                        Color.colorToHSV(newColor, hsv);
                        colorModel.setColor(newColor);
                        colorModel.notifyListeners();
                        break;
                }
                return true;
            }
        });
    }

    private void setupColorBars() {
        ((SaturationValueTriangleView) contentView.findViewById(R.id.saturation_value_bar)).setColorData(colorModel);
        ((HueRingView) contentView.findViewById(R.id.hue_wheel_bar)).setColorData(colorModel);
    }

    private void setupPalette() {
        paletteContainer = contentView.findViewById(R.id.fragment_color_picker_color_palette_container);
        RecyclerView colorPalette = (RecyclerView) contentView.findViewById(R.id.fragment_color_picker_colors_rv);
        colorAdapter = new ColorPaletteAdapter(getActivity(), showEyedropperButton);


        // Index of the palette item matching previousColor, used to scroll it into view; if
        // several match, the last wins, and with no match the list stays at 0.
        int s = 0;
        for (int i = 0; i < presetColors.size(); i++) {
            SelectableFrame item = new SelectableFrame(presetColors.get(i));
            // previousColor is boxed, so this compares colour values rather than references.
            if (presetColors.get(i).equals(previousColor)) {
                item.setSelected(true);
                s = i;
            }

            colorAdapter.addItem(item);
            paletteItems.add(item);
        }

        colorPalette.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        colorPalette.setAdapter(colorAdapter);

        colorPalette.addOnItemTouchListener(new ItemClickTouchListener(getActivity(), new ItemClickTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // With the eyedropper button shown, position 0 is that button; the tap does
                // nothing unless an eyedropper listener is set.
                if (showEyedropperButton && position == 0) {
                    if (eyedropperListener != null) {
                        eyedropperListener.onColorRefresh();
                        dismissFragment();
                    }
                } else {
                    // Clears any earlier selection so exactly one palette item is highlighted
                    // after the tap.
                    for (SelectableFrame item : colorAdapter.getItems()) {
                        if (item.getSelected()) {
                            item.setSelected(false);
                        }
                    }

                    colorAdapter.getColorItem(position).setSelected(true);
                    colorAdapter.notifyDataSetChanged();

                    int color = colorAdapter.getColorItem(position).getFrameIndex();
                    Color.colorToHSV(color, hsv);
                    colorModel.setHsv(hsv);
                    colorModel.setColor(colorAdapter.getColorItem(position).getFrameIndex());

                    // While collapsed, the tap is the final pick and both stored colours become
                    // it; while open, only the model changes until the colour is confirmed.
                    if (!advancedOpen) {
                        previousColor = currentColor = color;
                        colorPickedListener.onColorPicked(color);
                        if (closeAfterPicking) {
                            dismissFragment();
                        }
                    }
                }
            }
        }));
        // Runs after the adapter is attached so the matching preset is visible when the picker
        // opens.
        colorPalette.scrollToPosition(s);
    }

    private void bindButtons() {
        contentView.findViewById(R.id.fragment_color_picker_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (colorPickedListener != null) {
                    colorPickedListener.onColorPicked(colorModel.toColor());
                }

                collapseAdvanced();
                addRecentColor(colorModel.toColor());
                previousColor = colorModel.toColor();
            }
        });


        contentView.findViewById(R.id.fragment_color_picker_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keeps the pause after dismissal from applying the abandoned color. A collapse
                // needs no skip, as a pause applies only while the panel is open.
                if (closeAfterPicking) {
                    applyOnPause = false;
                    dismissFragment();
                } else {
                    collapseAdvanced();
                }
            }
        });

        contentView.findViewById(R.id.fragment_color_picker_btn_advanced_color_picker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (advancedOpen) {
                    if (colorPickedListener != null) {
                        colorPickedListener.onColorPicked(colorModel.toColor());
                    }

                    collapseAdvanced();
                    addRecentColor(colorModel.toColor());
                    previousColor = colorModel.toColor();
                } else {
                    // Rebinding resets both preview panels to previousColor, so each opening
                    // starts from the last applied colour.
                    setupColorBars();
                    setupColorPanels();
                    expandAdvanced();
                }
            }
        });


    }

    /**
     * Tapping the old panel puts the last applied colour back into the model without reporting it.
     */
    private View.OnClickListener colorRestoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Color.colorToHSV(previousColor, hsv);
            colorModel.setColor(previousColor);
            colorModel.notifyListeners();
        }
    };


    /**
     * Slides the parent down by its own measured height, then removes the fragment and notifies
     * the dismiss listener once the slide ends.
     */
    private void dismissFragment() {
        parentContainer
          .animate()
          .yBy(parentContainer.getMeasuredHeight())
          .setListener(new AnimatorEndListener() {
              @Override
              public void onAnimationEnd(Animator animation) {
                  FragmentTransaction trs = getFragmentManager().beginTransaction();
                  trs.remove(ColorPickerFragment.this);
                  // Allows removal even if the animation ends after the activity has saved its
                  // state.
                  trs.commitAllowingStateLoss();

                  if (dismissListener != null) {
                      dismissListener.onDismiss();
                  }
              }
          });
    }

    private void expandAdvanced() {
        contentView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        parentContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        // Cancels a running collapse so its end listener cannot hide the panel after it has been
        // shown again.
        advancedPanel.animate().cancel();

        Rect svvr = new Rect();
        paletteContainer.getGlobalVisibleRect(svvr);

        // The panel starts at the palette's top edge in screen coordinates and animates up to the
        // top of the fragment.
        advancedPanel.setY(svvr.top);
        advancedPanel.setVisibility(View.VISIBLE);

        float factor = computeAdvancedScale();

        // The picker is only ever shrunk to fit, never enlarged.
        if (factor < 1f) {
            contentView.findViewById(R.id.color_picker_container).setScaleX(factor);
            contentView.findViewById(R.id.color_picker_container).setScaleY(factor);
        }

        advancedPanel
          .animate()
          .y(0)
          .setListener(null);

        advancedOpen = true;
    }

    /**
     * Space from the action bar's bottom to the divider, divided by the designed panel height;
     * e.g. divider top 900 px, action bar 100 px and panel height 1000 px give 0.8.
     */
    private float computeAdvancedScale() {
        //compute scale for shrinking it to fit the screen
        int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.top_action_bar_height);

        Rect divr = new Rect();
        contentView.findViewById(R.id.color_picker_divider).getGlobalVisibleRect(divr);

        return ((divr.top) - actionBarHeight) / (float) getResources().getDimensionPixelSize(R.dimen.advanced_color_picker_height);
    }

    /**
     * Records a colour only when hosted by EditorActivity and the colour is not already in its
     * recent list; it is also inserted at the front of the palette.
     */
    public void addRecentColor(int newColor) {
        if (getActivity() instanceof EditorActivity &&
            !((EditorActivity) getActivity()).recentColors.contains(newColor)) {
            insertPaletteColor(colorModel.toColor());
            // The palette is capped: on reaching 22 items the oldest is dropped and the activity's
            // recent list is rebuilt from the palette.
            if (paletteItems.size() == 22) {
                paletteItems.remove(paletteItems.size() - 1);
                colorAdapter.clear();
                colorAdapter.addItems(paletteItems);
                colorAdapter.notifyDataSetChanged();

                ((EditorActivity) getActivity()).recentColors.clear();
                ((EditorActivity) getActivity()).recentColors = collectPaletteColors();
                // collectPaletteColors returns the palette in reverse, so reversing again leaves
                // the recent list newest first, matching the palette.
                Collections.reverse(((EditorActivity) getActivity()).recentColors);
            } else {
                ((EditorActivity) getActivity()).recentColors.add(0, newColor);
            }
        }
    }

    /**
     * Builds a new list in reverse palette order by inserting each colour at the front.
     */
    private ArrayList<Integer> collectPaletteColors() {
        ArrayList<Integer> currentColors = new ArrayList<>();
        for (SelectableFrame sf : paletteItems) {
            currentColors.add(0, sf.getFrameIndex());
        }
        return currentColors;
    }

    // insert a new color at the front of the palette
    public void insertPaletteColor(final int color) {
        SelectableFrame item = new SelectableFrame(color);
        colorAdapter.clear();
        paletteItems.add(0, item);
        colorAdapter.addItems(paletteItems);
        colorAdapter.notifyDataSetChanged();
    }

    /**
     * Slides the panel back to the palette's position and hides it when the slide ends; heights
     * return to wrapping their content at once.
     */
    private void collapseAdvanced() {
        advancedPanel.animate()
          .y(paletteContainer.getY())
          .setListener(new AnimatorEndListener() {
              @Override
              public void onAnimationEnd(Animator animation) {
                  advancedPanel.setVisibility(View.GONE);
              }
          });

        contentView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        parentContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        advancedOpen = false;
    }

    /**
     * Keeps the given list itself; it is read only when the palette is built in onActivityCreated.
     */
    public void setPresetColors(final ArrayList<Integer> paletteColors) {
        presetColors = paletteColors;
    }

    public void setColorPickedListener(final ColorData.IntColorListener colorPickedListener) {
        this.colorPickedListener = colorPickedListener;
    }

    public void setEyedropperListener(final ColorData.ColorRefreshListener eyedropperListener) {
        this.eyedropperListener = eyedropperListener;
    }

    public void setDismissListener(final OnDismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * Takes a colour from outside the picker, such as the eyedropper's, as a pick of it: the same
     * path as a palette tap while collapsed.
     */
    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        colorModel.setHsv(hsv);
        previousColor = currentColor = color;
        if (colorPickedListener != null) {
            colorPickedListener.onColorPicked(color);
        }
    }


    public interface OnDismissListener {
        void onDismiss();
    }
}
