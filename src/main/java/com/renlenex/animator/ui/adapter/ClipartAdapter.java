/*
 * Lists clipart images given as file paths and loads each into its cell with Glide; the base
 * adapter holds the item list and runs the end-of-list callback.
 */
package com.renlenex.animator.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.renlenex.px.R;

public class ClipartAdapter extends RecyclerViewAdapter<String, ClipartAdapter.ClipartViewHolder> {

  private Context context;

  public ClipartAdapter(Context context) {
    super(context);
    this.context = context;
  }

  @Override
  public ClipartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new ClipartViewHolder(LayoutInflater.from(context)
        .inflate(R.layout.item_clipart, parent, false));
  }

  @Override
  public void onBindViewHolder(ClipartViewHolder holder, int position) {
    super.onBindViewHolder(holder, position);

    Glide.with(context)
        .load("file://" + items.get(position))
        .into(holder.image);
  }

  class ClipartViewHolder extends RecyclerView.ViewHolder {
    ImageView image;

    public ClipartViewHolder(View itemView) {
      super(itemView);
      image = (ImageView) itemView.findViewById(R.id.category_item);
    }
  }
}
