/*
 * Shows one icon per clipart category. Each ProjectFiles item's outputDir is read as a path inside
 * the app's assets and loaded into the cell with Glide.
 */
package com.renlenex.animator.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.renlenex.animator.items.ProjectFiles;
import com.renlenex.px.R;

public class ClipartCategoryAdapter extends RecyclerViewAdapter<ProjectFiles, ClipartCategoryAdapter.CategoryViewHolder> {

  private Context context;

  public ClipartCategoryAdapter(Context context) {
    super(context);
    this.context = context;
  }

  @Override
  public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new CategoryViewHolder(LayoutInflater.from(context)
        .inflate(R.layout.item_clipart_category, parent, false));
  }

  @Override
  public void onBindViewHolder(ClipartCategoryAdapter.CategoryViewHolder categoryViewHolder, int i) {
    super.onBindViewHolder(categoryViewHolder, i);


    Glide.with(context)
        .load(Uri.parse("file:///android_asset/" + items.get(i).outputDir))
        .into(categoryViewHolder.icon);
  }

  class CategoryViewHolder extends RecyclerView.ViewHolder {
    ImageView icon;

    public CategoryViewHolder(View itemView) {
      super(itemView);
      icon = (ImageView) itemView.findViewById(R.id.category_icon);
    }
  }
}
