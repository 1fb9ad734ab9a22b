/*
 * Lets the user pick a watermark image and its color for the current project, editing the
 * watermark of ProjectManager's shared projectFile in place. setupWatermarks fills a three-column
 * grid from the watermark list in the application settings, or from a bundled JSON list when that
 * list is null or empty. Tapping an entry stores its name and scale, clears the frame cache and
 * closes the screen. setupColors fills a horizontal palette from the default_colors resource, and
 * tapping a color moves the selection mark, saves the color to the project and recolors the
 * watermark previews. watermarkAdapter must exist before a color tap arrives, which the call order
 * in onCreate ensures.
 */
package com.renlenex.animator.ui.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renlenex.animator.AnimatorApplication;
import com.renlenex.animator.items.NamedFloat;
import com.renlenex.animator.items.SelectableFrame;
import com.renlenex.animator.project.FrameCache;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.ui.adapter.ColorPaletteAdapter;
import com.renlenex.animator.ui.adapter.WatermarkAdapter;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.privateapi.model.WaterMarkSettings;
import com.renlenex.px.R;

import java.util.ArrayList;

import garteto.recycler.ItemClickTouchListener;

public class WaterMarkPreviewActivity extends AnimatorBaseActivity {
    private ProjectManager projectSession;
    public WatermarkAdapter watermarkAdapter;
    public ColorPaletteAdapter colorAdapter;
    /**
     * Color value of the last tapped palette item, read from its frame index and also written to
     * the watermark as its index.
     */
    private int selectedColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watermark_chooser);

        projectSession = ProjectManager.getInstance();

        findViewById(R.id.btn_go_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setupWatermarks();
        setupColors();
    }

    public void setupWatermarks() {
        RecyclerView watermarkView = (RecyclerView) findViewById(R.id.watermarks_list);
        watermarkView.setLayoutManager(new GridLayoutManager(this, 3));

        // Cells are sized from the palette_item_size dimension, and the adapter starts with the
        // project's current watermark color so the previews match it.
        watermarkAdapter = new WatermarkAdapter(this, (int) getResources().getDimension(R.dimen.palette_item_size));
        watermarkAdapter.setColor(projectSession.projectFile.getWatermark().getIndex());

        ArrayList<WaterMarkSettings.WatermarkData> jsonWatermarks = ((AnimatorApplication) getApplication())
               .getApplicationInstance()
                .getSettings().waterMarkSettings.getWatermarks();

        // A null list and an empty list both take the fallback, so the grid is never filled from
        // both sources.
        if (jsonWatermarks != null && jsonWatermarks.size() > 0){
            for (int i = 0; i < jsonWatermarks.size(); i++) {
                watermarkAdapter.addItem(new NamedFloat(jsonWatermarks.get(i).getWatermarkName(),
                        jsonWatermarks.get(i).getWaterMarkScale()));
            }
        }else{
            // fall back to the bundled watermark list
            ArrayList<Pair<String, Float>> jsonMarks = AppUtils.loadPairsFromJson(getResources(),"watermark","watermark_name","data","scale");

            // Each pair becomes a NamedFloat of name and scale, the same item shape the settings
            // branch builds.
            for (int i = 0; i < jsonMarks.size(); i++) {
                Pair<String, Float> pair = jsonMarks.get(i);
                watermarkAdapter.addItem(new NamedFloat(pair.first,pair.second));
            }
        }


        watermarkView.setAdapter(watermarkAdapter);

        watermarkView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Adds 8 pixels on every side of each cell, so two neighboring cells sit 16 pixels
                // apart.
                outRect.set(8, 8, 8, 8);
            }
        });

        watermarkView.addOnItemTouchListener(new ItemClickTouchListener(this, new ItemClickTouchListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        String watermarkName = watermarkAdapter.getItem(position).name;
                        float scale          = watermarkAdapter.getItem(position).value;
                        // A null name leaves the watermark unchanged, and no cache clearing
                        // happens, but the screen still closes.
                        if (watermarkName != null) {
                            projectSession.projectFile.getWatermark().setWatermarkName(watermarkName);
                            projectSession.projectFile.getWatermark().setScale(scale);
                            FrameCache.getInstance().clearCache(0);
                        }
                        finish();
                    }
                })
        );

    }

    public void setupColors() {
        RecyclerView colorsView = (RecyclerView) findViewById(R.id.colors_list);

        colorAdapter = new ColorPaletteAdapter(this,false);

        int[] colors = getResources().getIntArray(R.array.default_colors);

        for (int i = 0; i < colors.length; i++) {
            colorAdapter.addItem(new SelectableFrame(colors[i]));
        }
        // indexOfColor returns 0 when the saved color is not in the palette, so the first swatch
        // is then marked selected; this adapter has no eye dropper, so list index and adapter
        // position coincide.
        colorAdapter.getColorItem(colorAdapter.indexOfColor(projectSession.projectFile.getWatermark().getIndex())).setSelected(true);

        colorsView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        colorsView.setAdapter(colorAdapter);
        colorsView.addOnItemTouchListener(new ItemClickTouchListener(this, new ItemClickTouchListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Every selected mark is cleared first so only the tapped color remains
                        // selected; only rows whose state changed are re-bound.
                        for (int i = 0; i < colorAdapter.getItemCount(); i++) {
                            SelectableFrame colorItem = colorAdapter.getColorItem(i);
                            if (colorItem.getSelected()) {
                                colorItem.setSelected(false);
                                colorAdapter.notifyItemChanged(i);
                            }
                        }
                        colorAdapter.getColorItem(position).setSelected(true);
                        colorAdapter.notifyItemChanged(position);
                        selectedColor = colorAdapter.getColorItem(position).getFrameIndex();

                        // Unlike a watermark tap, a color tap saves the project at once and keeps
                        // this screen open.
                        projectSession.projectFile.getWatermark().setIndex(selectedColor);
                        projectSession.projectFile.save();
                        watermarkAdapter.setColor(selectedColor);
                    }
                })
        );
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Writes back the current index unchanged, then saves the project and clears the frame
        // cache. Reached from both the system back key and the on-screen back button; a watermark
        // tap closes through finish and does not pass here.
        projectSession.projectFile.getWatermark().setIndex(projectSession.projectFile.getWatermark().getIndex());
        projectSession.projectFile.save();
        FrameCache.getInstance().clearCache(0);
    }
}
