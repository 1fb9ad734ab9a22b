/*
 * Drives the shape and pattern-brush picker panel in the editor: a horizontal recycler of shape
 * names plus size, opacity, fill and eraser controls. The host sets the mode, params, history and
 * container before the view is created; onCreateView then calls findViews and bindClickListener,
 * and onActivityCreated builds the recycler and calls onStateChanged to load the current selection
 * into the controls. In shape mode, changes go into the shared ShapeParams and are mirrored into
 * the activity's intent extras through updateIntentExtras. In pattern mode, they go into a copied
 * Brush.Params and the BrushHistory, and the brush preview redraws. The panel can also grow or
 * shrink by a 54dp switch row, with or without animation.
 */
package com.renlenex.animator.draw.shape;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.draw.view.BrushPreview;
import com.renlenex.commonsui.seek_bar.FloatSeekBar;
import com.renlenex.animator.drawing.brush.Brush;
import com.renlenex.animator.drawing.brush.BrushHistory;
import com.renlenex.animator.drawing.brush.ShapeBrush;
import com.renlenex.animator.drawing.svg.ShapeParams;
import com.renlenex.animator.ui.activity.EditorActivity;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.px.R;

import java.util.UUID;

import garteto.recycler.AnimatorEndListener;
import garteto.recycler.SingleTapTouchListener;
import garteto.an.DensityUtils;
import garteto.brushpanel.BrushPanelFragment;

public class SelectShapeFragment extends BrushPanelFragment implements ShapePreview.ParamsProvider{
    public static final String TAG = SelectShapeFragment.class.getSimpleName();
    private TextView sizeText;
    private TextView opacityText;
    private TextView eraserText;
    private TextView fillLabel;
    private RecyclerView recyclerView;

    private View switchersLayout;
    private FloatSeekBar sizeSeekBar;
    private FloatSeekBar opacitySeekBar;
    private Switch eraserSwitch;
    private Switch fillSwitch;
    private ShapePreview shapePreview;
    private BrushPreview brushPreview;
    private ShapeAdapter adapter;
    private ShapeParams shapeParams;
    /**
     * Static, so the selected position is shared by every instance and outlives this fragment;
     * onStateChanged reads it as the fallback selection.
     */
    private static int selectedIndex;
    /**
     * Created once per fragment with the same brush id 22 that selectShape, onStateChanged and
     * refreshBrush use as the BrushHistory key.
     */
    private ShapeBrush brush = (ShapeBrush) Brush.create(null, 22);
    private int itemSize;
    private int itemSpacing;
    /**
     * Static and assigned in onStateChanged, from either the shape list or the pattern list
     * depending on mode; every index into it comes from the recycler or from selectedIndex.
     */
    private static String[] shapeNames;
    /**
     * Remembers the pattern-mode fill choice so selectShape can reapply the texture style after it
     * resets the brush params.
     */
    private boolean strokeStyle = true;
    private String shapeName;
    private String sessionUid;
    private boolean patternMode;
    private static ShapeReason currentReason = ShapeReason.SHAPE;
    private View containerView;

    private String drawingSessionId;
    private String userId;
    private enum ShapeReason {
        SHAPE,
        BRUSH,
        CAMERA
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.fragment_select_shape, container, false);
        findViews(view);
        bindClickListener();
        return view;
    }

    /**
     * The preview views are looked up in the activity rather than in the panel root. patternMode
     * must already be set, because the size range and the eraser visibility are chosen here: 1 to
     * 128 for pattern thickness and 0 to 20 for shape size.
     */
    @Override
    public void findViews(View root) {
        super.findViews(root);
        switchersLayout = root.findViewById(R.id.switchers_layout);
        sizeSeekBar     = root.findViewById(R.id.shape_size_seek_bar);
        opacitySeekBar  = root.findViewById(R.id.shape_opacity_seek_bar);
        sizeText        = root.findViewById(R.id.size_text_view);
        eraserText      = root.findViewById(R.id.eraser_text);
        fillLabel       = root.findViewById(R.id.fill_text);
        eraserSwitch    = root.findViewById(R.id.eraser_switcher);
        fillSwitch      = root.findViewById(R.id.fill_switcher);
        opacityText     = root.findViewById(R.id.opacity_text_view);
        recyclerView    = root.findViewById(R.id.select_shape_recycler_view);

        shapePreview = getActivity().findViewById(R.id.editor_shape_preview);
        brushPreview  = getActivity().findViewById(R.id.editor_pattern_brush_preview);

        // Lets the shape preview draw from getShapeParams, so invalidating it is enough to show a
        // new size, opacity or shape.
        shapePreview.setParamsProvider(this);
        if (patternMode) {
            sizeSeekBar.setValueInterval(1, 128);
            eraserText.setVisibility(View.GONE);
            eraserSwitch.setVisibility(View.GONE);
            brushPreview.setBrush(brush);
        } else {
            sizeSeekBar.setValueInterval(0, 20);
            eraserText.setVisibility(View.VISIBLE);
            eraserSwitch.setVisibility(View.VISIBLE);
        }
        opacitySeekBar.setValueInterval(0, 255);
    }

    /**
     * Stores the width that SpacingDecoration and the centering after a scroll use to place items.
     */
    public void setAvailableWidth(int availableWidth) {
        displayWidth = availableWidth;
    }

    @Override
    public void bindClickListener() {
        super.bindClickListener();
        // The label is updated on every change, but the params only change when fromUser is true.
        // This lets onStateChanged set the bar programmatically without writing back into the
        // params.
        sizeSeekBar.setOnValueChangedListener(new FloatSeekBar.OnValueChangedListener() {
            @Override
            public void onValueChanged(FloatSeekBar floatSeekBar, float floatVal, boolean fromUser) {
                int val = Math.round(floatVal);
                sizeText.setText(String.valueOf(val));
                if(fromUser){
                    if (patternMode) {
                        brushParams.setThickness(floatVal);
                        refreshBrushPreview();
                    } else {
                        // The float is rounded to a whole size, e.g. 7.6 becomes 8.
                        shapeParams.setSize(Math.round(floatVal));
                        shapePreview.invalidate();
                        updateIntentExtras();
                    }
                }
            }

            @Override
            public void onValueChangeStarted(FloatSeekBar floatSeekBar) {
                if (patternMode) {
                    showBrushPreview();
                } else {
                    showShapePreview();
                }
            }

            @Override
            public void onValueChangeStopped(FloatSeekBar floatSeekBar) {
                if (patternMode) {
                    hideBrushPreview();
                } else {
                    hideShapePreview();
                }
                updateIntentExtras();
            }
        });

        opacitySeekBar.setOnValueChangedListener(new FloatSeekBar.OnValueChangedListener() {
            @Override
            public void onValueChanged(FloatSeekBar floatSeekBar, float floatVal, boolean fromUser) {
                // The 0 to 255 alpha is shown as a percentage, e.g. 128 / 255 * 100 = 50.2, which
                // is shown as 50.
                opacityText.setText(String.valueOf(Math.round((floatVal / 255f) * 100f)));
                if(fromUser){
                    if (patternMode) {
                        brushParams.setAlpha(Math.round(floatVal));
                        refreshBrushPreview();
                    } else {
                        shapeParams.setOpacity(Math.round(floatVal));
                        shapePreview.invalidate();
                        updateIntentExtras();
                    }
                }
            }

            @Override
            public void onValueChangeStarted(FloatSeekBar floatSeekBar) {
                if (patternMode) {
                    showBrushPreview();
                } else {
                    showShapePreview();
                }
            }

            @Override
            public void onValueChangeStopped(FloatSeekBar floatSeekBar) {
                if (patternMode) {
                    hideBrushPreview();
                } else {
                    hideShapePreview();
                }
                updateIntentExtras();
            }
        });

        // A checked fill switch means filled. Pattern mode also records the opposite in
        // strokeStyle, while shape mode stores it as the stroke flag.
        fillSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (patternMode) {
                    strokeStyle = !isChecked;
                    if (isChecked) {
                        brushParams.setTextureStyle(Paint.Style.FILL);
                    } else {
                        brushParams.setTextureStyle(Paint.Style.STROKE);
                    }
                } else {
                    shapeParams.setStroke(!isChecked);
                    updateIntentExtras();
                }
            }
        });

        eraserSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The eraser flag only changes in shape mode; in pattern mode the switch is hidden
                // and the flag is left alone.
                if (!patternMode) {
                    interactive = isChecked;
                    updateIntentExtras();
                }
            }
        });

        // totalDx accumulates the horizontal scroll across callbacks. When scrolling settles,
        // AppUtils.centerPickerItem receives it and returns the new centered index. While a drag
        // is in progress, locked blocks taps.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int totalDx = 0;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    brushTypeIndex = AppUtils.centerPickerItem(AnimatorConstants.PICKER_TYPE.SHAPE, SelectShapeFragment.this,
                            SelectShapeFragment.this.recyclerView, totalDx, displayWidth, itemSpacing, itemSize);
                    locked = false;
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    locked = true;
                }
                updateIntentExtras();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                this.totalDx += dx;
                updateIntentExtras();
            }
        });

        recyclerView.addOnItemTouchListener(new SingleTapTouchListener(getActivity(), new SingleTapTouchListener.ItemClickCallback() {
            @Override
            public void onItemClick(View childView, int position) {
                // Taps are ignored while locked, that is, during an active drag.
                if (!locked) {
                    // A tap on the already centered item closes the panel
                    if (brushTypeIndex == position) {
                        // In pattern mode, closing the panel also pushes the panel's brush into
                        // the activity.
                        if (patternMode) {
                            ((EditorActivity) getActivity()).hideBrushPanel();
                            ((EditorActivity) getActivity()).updateBrushFromPanel();
                        } else {
                            ((EditorActivity) getActivity()).hideShapePanel(SelectShapeFragment.this);
                        }
                    }
                    // The scroll moves the tapped item to the center. For example, tapping
                    // position 5 while 2 is centered, with a 60px item and 4px spacing, scrolls (5
                    // - 2) * 64 = 192px. RTL reverses the sign.
                    if (ViewCompat.getLayoutDirection(recyclerView) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                        recyclerView.scrollBy((brushTypeIndex - position) *
                                              (itemSize + itemSpacing), 0);
                    } else {
                        recyclerView.scrollBy((position - brushTypeIndex) *
                                              (itemSize + itemSpacing), 0);
                    }
                    brushTypeIndex = position;
                    // The new index is recorded in one of the two inherited indices depending on
                    // the interactive flag, mirroring selectShape.
                    if(interactive) {
                        brushColorIndex = brushTypeIndex;
                    } else {
                        brushSizeIndex = brushTypeIndex;
                    }

                    selectShape(brushTypeIndex);
                }
                updateIntentExtras();
            }
        }));
        shapePreview.invalidate();
    }

    /**
     * Publishes the current shape settings on the activity's intent. If no shape has been picked
     * yet, the first name in the list is used. This is called after nearly every change and again
     * from onPause.
     */
    public void updateIntentExtras() {
        Intent intent = getActivity().getIntent();
        intent.putExtra("extra.shape.name", shapeName != null ? shapeName : shapeNames[0]);
        intent.putExtra("extra.shape.opacity", shapeParams.getOpacity());
        intent.putExtra("extra.shape.thickness", shapeParams.getSize());
        intent.putExtra("extra.shape.style", shapeParams.isStroke());
        intent.putExtra("extra.shape.is.erase", interactive);
    }

    /**
     * Updates selectedIndex and shapeName first. In pattern mode the history is then updated and
     * read back in order: shape name, params with the current texture style, and selected brush.
     * The brush is then configured from what the history returns. In shape mode only the fill
     * controls and the preview change.
     */
    public void selectShape(int pos) {
        selectedIndex = pos;
        shapeName = shapeNames[pos];
        if (patternMode) {
            if (interactive) {
                brushColorIndex = pos;
            } else {
                brushSizeIndex = pos;
            }
            brushHistory.setSelectedShapeName(shapeName, interactive);

            brushParams.setTextureStyle(strokeStyle ? Paint.Style.STROKE : Paint.Style.FILL);
            brushHistory.setBrushSelectedParams(22, brushParams, interactive);
            brushHistory.setSelectedBrush(22, interactive);
            Brush.Params params = brushHistory.getBrushSelectedParams(22, interactive);
            brush.setParams(params);
            brush.setShapePath(brushHistory.getSelectedShapeName(interactive));
        } else {
            // Line and arrow have no fill option, so their fill switch and label are hidden.
            if (!"line".equals(shapeNames[pos]) && !"arrow".equals(shapeNames[pos])) {
                fillSwitch.setVisibility(View.VISIBLE);
                fillLabel.setVisibility(View.VISIBLE);
            } else {
                fillSwitch.setVisibility(View.GONE);
                fillLabel.setVisibility(View.GONE);
            }
            shapePreview.setShape(shapeName);
            shapePreview.invalidate();
        }
    }

    /**
     * Runs only on the transition from collapsed to expanded. It reapplies fill visibility for the
     * current shape, then animates the switch row open over a 54dp height.
     */
    @Override
    public void expand() {
        super.expand();
        if (!expanded) {
            expanded = true;
            if (!patternMode) {
                switch (shapeName) {
                    case "line":
                    case "arrow":
                        fillSwitch.setVisibility(View.GONE);
                        fillLabel.setVisibility(View.GONE);
                        break;
                    default:
                        fillSwitch.setVisibility(View.VISIBLE);
                        fillLabel.setVisibility(View.VISIBLE);
                        break;
                }
            }
            int switchersHeight = (int) DensityUtils.dpToPixels(54, getActivity());
            final int startContainerHeight = containerView.getHeight();
            final float startY = containerView.getY();
            switchersLayout.setVisibility(View.VISIBLE);
            switchersLayout.requestLayout();
            // Each frame scales the same height by the animated fraction. With a density of 2 the
            // height is 108px, so at 0.5 the row is 54px tall, the container is 54px taller than
            // at the start, and it sits 54px higher, keeping its bottom edge in place.
            final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {

                    ViewGroup.LayoutParams lp = switchersLayout.getLayoutParams();
                    lp.height = (int) ((Float) animator.getAnimatedValue() * switchersHeight);
                    switchersLayout.invalidate();
                    lp = containerView.getLayoutParams();
                    lp.height = startContainerHeight + (int) ((Float) animator.getAnimatedValue() * switchersHeight);
                    containerView.requestLayout();
                    containerView.setY(startY - ((Float) animator.getAnimatedValue() * switchersHeight));
                }
            });
            valueAnimator.addListener(new AnimatorEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    switchersLayout.setVisibility(View.VISIBLE);
                    switchersLayout.requestLayout();
                }
            });
            valueAnimator.start();
        }
    }

    /**
     * Mirror of expand: the row shrinks from full height to zero while the container loses the
     * same height and moves down. The row is hidden only when the animation ends.
     */
    @Override
    public void collapse() {
        super.collapse();
        if (expanded) {
            expanded = false;
            int switchersHeight = (int) DensityUtils.dpToPixels(54, getActivity());
            final int startContainerHeight = containerView.getHeight();
            final float startY = containerView.getY();
            final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    ViewGroup.LayoutParams lp = switchersLayout.getLayoutParams();
                    lp.height = (int) ((1 - ((Float) animator.getAnimatedValue())) * switchersHeight);
                    lp = containerView.getLayoutParams();
                    lp.height = startContainerHeight - (int) ((Float) animator.getAnimatedValue() * switchersHeight);
                    containerView.requestLayout();
                    containerView.setY(startY + ((Float) animator.getAnimatedValue() * switchersHeight));
                }
            });
            valueAnimator.addListener(new AnimatorEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    switchersLayout.setVisibility(View.GONE);
                }
            });
            valueAnimator.start();
        }
    }

    /**
     * Non-animated collapse. It rotates the fullscreen button back to 0 and removes the 54dp row
     * height from the container's layout params at once.
     */
    public void resetPanel() {
        if (expanded) {
            expanded = false;
            fullScreenButton.setRotation(0);
            int switchersHeight = (int) DensityUtils.dpToPixels(54, getActivity());
            switchersLayout.getLayoutParams().height = 0;
            containerView.getLayoutParams().height = containerView.getLayoutParams().height - switchersHeight;
            switchersLayout.setVisibility(View.GONE);
            switchersLayout.requestLayout();
        }
    }

    /**
     * Cancelling first and clearing the listener keep a pending hide animation from setting the
     * view to GONE after it has been shown again, because the view's property animator keeps its
     * last listener.
     */
    private void showBrushPreview() {
        brushPreview.animate().cancel();
        brushPreview.setVisibility(View.VISIBLE);
        brushPreview.animate().alpha(1.0f).setListener(null);
    }

    private void hideBrushPreview() {
        brushPreview.animate().cancel();
        brushPreview.animate().alpha(0.0f).setListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                brushPreview.setVisibility(View.GONE);
            }
        });
    }

    private void showShapePreview() {
        shapePreview.animate().cancel();
        shapePreview.setVisibility(View.VISIBLE);
        shapePreview.animate().alpha(1.0f).setListener(null);
    }

    /**
     * The view stays visible while it fades and is set to GONE only at the end of the fade-out.
     */
    private void hideShapePreview() {
        shapePreview.animate().cancel();
        shapePreview.animate().alpha(0.0f).setListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                shapePreview.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Hands the current brushParams to the preview and redraws it; the size and opacity listeners
     * call this in pattern mode.
     */
    public void refreshBrushPreview() {
        brushPreview.setBrushParams(brushParams);
        brushPreview.invalidate();
    }

    /**
     * Must run before onStateChanged, which hands the shape names to the adapter created here. The
     * item size and the 4dp spacing are the same values used to convert index differences into
     * scroll distances.
     */
    public void setupRecycler() {
        itemSize = (int) getActivity().getResources().getDimension(R.dimen.select_brush_item_size);
        itemSpacing = (int) DensityUtils.dpToPixels(4.0F, getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        adapter = new ShapeAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SpacingDecoration());
    }

    // Pads the first and last items so that every item can be scrolled to the center
    private class SpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView localRecyclerView, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, localRecyclerView, state);
            // innerSideEdge is half the width left over beside one item. With a width of 1080, an
            // item of 100 and spacing of 10, it is (1080 - 100 - 10) / 2 = 485. The first item
            // gets 485 + 5 = 490 of leading padding, so its center sits at 540, the screen middle.
            int innerSideEdge = (displayWidth - itemSize - itemSpacing) / 2;
            // The last item is checked first, so a single-item list gets the trailing padding.
            // Sides are swapped for RTL.
            if (localRecyclerView.getChildAdapterPosition(view) == adapter.getItemCount() - 1) {
                if (ViewCompat.getLayoutDirection(recyclerView) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                    outRect.set(innerSideEdge + itemSpacing / 2, 0, itemSpacing, 0);
                } else {
                    outRect.set(itemSpacing, 0, innerSideEdge + itemSpacing / 2, 0);
                }
            } else if (localRecyclerView.getChildAdapterPosition(view) == 0) {
                if (ViewCompat.getLayoutDirection(recyclerView) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                    outRect.set(0, 0, innerSideEdge + itemSpacing / 2, 0);
                } else {
                    outRect.set(innerSideEdge + itemSpacing / 2, 0, 0, 0);
                }
            } else {
                // Middle items are separated only by the spacing on their leading edge.
                outRect.set(itemSpacing, 0, 0, 0);
            }
        }
    }

    /**
     * Restores the session ids and params from saved state, or creates a fresh session UUID.
     * setupRecycler and the params restore must come before onStateChanged, which uses both.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(savedInstanceState != null && savedInstanceState.containsKey("drawingSessionId") && savedInstanceState.containsKey("uid")) {
            drawingSessionId = savedInstanceState.getString("drawingSessionId");
            userId = savedInstanceState.getString("uid");
        }

        if(savedInstanceState != null && savedInstanceState.containsKey("session_uid")) {
            sessionUid = savedInstanceState.getString("session_uid");
        } else {
            sessionUid = UUID.randomUUID().toString();
        }

        setupRecycler();

        if(savedInstanceState != null) {
            shapeParams = (ShapeParams) savedInstanceState.getSerializable("savedParams");
        }

        onStateChanged(false);
    }

    /**
     * Reloads the whole panel from the current mode and selection. In pattern mode it copies the
     * brush params from history and forces black, then resolves selectedIndex: by name if the
     * history has one, and otherwise by keeping the index and writing its name back. The seek bars
     * are then set programmatically, which leaves the params unchanged.
     */
    @Override
    public void onStateChanged(boolean oldState) {
        if (patternMode) {
            selectedIndex = interactive ? brushColorIndex : brushSizeIndex;
            Brush.Params params = brushHistory.getBrushSelectedParams(22, interactive);
            setBrushParams(params);
            brushParams.setColorRGB(Color.BLACK);
        }

        if (!patternMode) {
            shapeNames = ShapeNames.SHAPES;
        } else {
            shapeNames = ShapeNames.PATTERN_SHAPES;
        }

        if (patternMode) {
            String shapeName = brushHistory.getSelectedShapeName(interactive);
            if (shapeName != null) {
                // A stored name missing from the current list leaves selectedIndex at its earlier
                // value.
                for (int i = 0; i < shapeNames.length; i++) {
                    if (shapeNames[i].equals(shapeName)) {
                        selectedIndex = i;
                        break;
                    }
                }
            } else {
                brushHistory.setSelectedShapeName(shapeNames[selectedIndex], interactive);
            }
        }
        shapeName = shapeNames[selectedIndex];
        adapter.setShapeNames(shapeNames);
        shapePreview.setShape(shapeName);

        if (patternMode) {
            fillSwitch.setChecked(brushParams.getTextureStyle().equals(Paint.Style.FILL));
            sizeSeekBar.setValue(brushParams.getThickness());
            opacitySeekBar.setValue(brushParams.getAlpha());
        } else {
            fillSwitch.setChecked(!shapeParams.isStroke());
            eraserSwitch.setChecked(interactive);
            sizeSeekBar.setValue(shapeParams.getSize());
            opacitySeekBar.setValue(shapeParams.getOpacity());
            sizeText.setText(String.valueOf(Math.round(shapeParams.getSize())));
            opacityText.setText(String.valueOf(Math.round((shapeParams.getOpacity() / 255f) * 100f)));
        }
        // The scroll is posted so it runs after layout. It moves by the index difference, for
        // example from 0 to 3 by 3 * (itemSize + itemSpacing), and then records the new centered
        // index.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (ViewCompat.getLayoutDirection(recyclerView) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                    recyclerView.scrollBy((brushTypeIndex - selectedIndex) * (itemSize + itemSpacing), 0);
                } else {
                    recyclerView.scrollBy((selectedIndex - brushTypeIndex) * (itemSize + itemSpacing), 0);
                }

                brushTypeIndex = selectedIndex;
            }
        });

        if (patternMode) {
            brush.setShapePath(shapeName);
            brushPreview.setBrush(brush);
        }
    }

    /**
     * Makes sure the history's selected brush for the current interactive flag is the shape brush
     * id this panel uses.
     */
    @Override
    public void refreshBrush() {
        if (brushHistory.getSelectedBrushId(interactive) != 22) {
            brushHistory.setSelectedBrush(22, interactive);
        }
    }

    /**
     * Stores the caller's instance itself, so changes made from the controls are visible to
     * whoever passed it in.
     */
    public void setParams(ShapeParams shapeParams) {
        this.shapeParams = shapeParams;
    }

    public void setPatternMode(boolean patternMode) {
        this.patternMode = patternMode;
    }

    public void setSessionUid(String sessionUid) {
        this.sessionUid = sessionUid;
    }

    public void setSessionId(String drawingSessionId) {
        this.drawingSessionId = drawingSessionId;
    }

   public void setBrushHistory(BrushHistory brushHistory) {
        this.brushHistory = brushHistory;
    }

    /**
     * Builds a new Params from the given one, so panel edits do not go through the caller's
     * instance.
     */
    public void setBrushParams(Brush.Params brushParams) {
        this.brushParams = new Brush.Params(brushParams);
    }

    public void setContainerView(View containerView) {
        this.containerView = containerView;
    }

    /**
     * ShapePreview reads the parameters it draws from here.
     */
    @Override
    public ShapeParams getShapeParams() {
        return shapeParams;
    }

    /**
     * Uses the same keys that onActivityCreated reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("savedParams", shapeParams);
        outState.putString("session_uid", sessionUid);
        outState.putString("drawingSessionId", drawingSessionId);
        outState.putString("uid", userId);
    }

    /**
     * Writes the final settings to the intent before the fragment leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        updateIntentExtras();
        if (!patternMode) {
        }
    }
}
