/*
 * Shows promoted apps from a list of CrossPromotionItem, each card with an icon loaded from a URL,
 * a title, a text and a try button. Tapping the button or anywhere on the card logs the click with
 * the item's bundle id and position. It then opens the item's action URL through the activity with
 * an ACTION_VIEW intent. The list given to the constructor is kept as the same object, so later
 * changes to it appear here once the adapter is notified.
 */
package com.renlenex.animator.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.renlenex.animator.analytics.AnalyticsLogger;
import com.renlenex.privateapi.model.CrossPromotionItem;
import com.renlenex.px.R;

import java.util.ArrayList;

public class CrossPromotionAdapter extends RecyclerView.Adapter<CrossPromotionAdapter.CrossPromotionViewHolder> {
  private LayoutInflater inflater = null;
  private Activity activity;

  /**
   * This initial empty list is always replaced by the constructor's argument.
   */
  private ArrayList<CrossPromotionItem> items = new ArrayList<>();

  public CrossPromotionAdapter(ArrayList<CrossPromotionItem> items, Activity activity) {
    this.activity = activity;
    this.items = items;
  }

  @Override
  public CrossPromotionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    // The inflater is created from the first parent's context and reused for every later row.
    if (inflater == null) {
      inflater = LayoutInflater.from(viewGroup.getContext());
    }
    View itemView = inflater.inflate(R.layout.item_cross_prom, viewGroup, false);
    return new CrossPromotionViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(CrossPromotionViewHolder holder, final int position) {
    // DiskCacheStrategy.ALL keeps both the downloaded source and the decoded result on disk, so an
    // icon shown again needs no new network request.
    Glide.with(activity)
        .asBitmap()
        .load(items.get(position).iconUrl)
        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).dontTransform().dontAnimate().centerCrop())
        .into(holder.iconImage);

    holder.titleText.setText(items.get(position).title);
    holder.bodyText.setText(items.get(position).text);
    // Both listeners use the position captured at bind time; they are replaced on every bind, so a
    // recycled holder acts on the item it was last bound to.
    holder.tryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AnalyticsLogger.logCrossPromotionClicked(items.get(position).bundleId, position);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(items.get(position).actionUrl));
        activity.startActivity(goToMarket);
      }
    });
    holder.card.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AnalyticsLogger.logCrossPromotionClicked(items.get(position).bundleId, position);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(items.get(position).actionUrl));
        activity.startActivity(goToMarket);
      }
    });
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  class CrossPromotionViewHolder extends RecyclerView.ViewHolder {
    public ImageView iconImage;
    public TextView titleText;
    public TextView bodyText;
    public ImageButton tryButton;
    public CardView card;

    public CrossPromotionViewHolder(View itemView) {
      super(itemView);

      iconImage = (ImageView) itemView.findViewById(R.id.cross_prom_item_image);
      titleText = (TextView) itemView.findViewById(R.id.cross_prom_item_title);
      bodyText = (TextView) itemView.findViewById(R.id.cross_prom_item_text);
      tryButton = (ImageButton) itemView.findViewById(R.id.cross_prom_item_try_button);
      card = (CardView) itemView.findViewById(R.id.cardView);
    }
  }
}
