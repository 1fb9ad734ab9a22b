/*
 * Shows drafts as cards in a RecyclerView, each with an animated preview, a name, a download
 * button and a selection overlay. bindVH sizes the card from the draft's end time and thumbWidth,
 * picks which controls are visible, starts the preview load and attaches a long-click handler. A
 * long click on a user-made draft turns on selectionMode, marks that draft selected and tells the
 * DraftSelectListener. From then on, selectionMode decides on each bind whether user drafts show
 * the overlay.
 */
package com.renlenex.animator.ui.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.renlenex.animator.items.DraftItem;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.LocationEnum;
import com.renlenex.animator.project.SourceEnum;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.animator.utils.DynamicHeightImageView;
import com.renlenex.animator.utils.GlideLoader;
import com.renlenex.px.R;

import java.util.Random;

public class DraftAdapter extends RecyclerViewAdapter<DraftItem, DraftAdapter.DraftViewHolder> {
    private Context context;
    /**
     * Thumbnail width in pixels. Each holder sets it as the image width, and it is the denominator
     * of the height ratio.
     */
    private int thumbWidth;
    private DraftSelectListener selectListener;
    /**
     * A long click turns this on; setSelectionMode changes it without refreshing any rows.
     */
    private boolean selectionMode;

    public DraftAdapter(Context context, int thumbWidth) {
        super(context);
        this.context = context;
        this.thumbWidth = thumbWidth;
    }

    @Override
    public DraftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createVH(parent, viewType);
    }

    @Override
    public void onBindViewHolder(DraftViewHolder holder, int position) {
        bindVH(holder, position);
    }

    public DraftViewHolder createVH(ViewGroup parent, int viewType) {
        return new DraftViewHolder(LayoutInflater.from(context).inflate(R.layout.item_draft, parent, false));
    }

    public void bindVH(DraftViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        final DraftItem draftItem = items.get(position);

        ViewGroup.LayoutParams params = holder.buttonsLayout.getLayoutParams();
        // The overlay is as tall as the draft's end-time value plus 32 dp converted by
        // AppUtils.dpToPx.
        params.height = draftItem.getEndTime() + AppUtils.dpToPx(context, 32f);
        holder.buttonsLayout.requestLayout();

        // TextUtils.isEmpty also treats a null local path as empty, so a remote draft with a null
        // path shows the button too.
        if (draftItem.getDraftMeta().getLocation().equals(LocationEnum.REMOTE) && TextUtils.isEmpty(draftItem.getDraftMeta().getLocalPath())) {
            holder.downloadButton.setVisibility(View.VISIBLE);
        } else {
            holder.downloadButton.setVisibility(View.GONE);
        }

        // Only user-made drafts get the overlay, and only in selection mode; its selected state
        // mirrors the item's flag.
        if (selectionMode && draftItem.getDraftMeta().getSource().equals(SourceEnum.USER)) {
            holder.buttonsLayout.setVisibility(View.VISIBLE);
            holder.buttonsLayout.setSelected(draftItem.getSelected());
        } else {
            holder.buttonsLayout.setVisibility(View.GONE);
        }

        // The ratio is end time over thumbnail width, e.g. 300 / 200 = 1.5.
        holder.image.setHeightRatio((double) draftItem.getEndTime() / (double) (thumbWidth));
        holder.name.setText(draftItem.getDisplayName());

        // A new random signature per bind gives Glide a fresh cache key, so the preview is
        // requested again rather than matched to an earlier request.
        AppUtils.loadGifInto(context, DraftProvider.getInstance().getPreviewUri(draftItem.getDraftMeta()), holder.image,
                RequestOptions.noAnimation().diskCacheStrategy(DiskCacheStrategy.ALL)
                .signature(new GlideLoader.GlideSignature(new Random().nextInt())),
                null);

        holder.holder.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (draftItem.getDraftMeta().getSource().equals(SourceEnum.USER)) {
                    // The first long click refreshes every row, since all user drafts must now
                    // show the overlay; later long clicks redraw only the pressed row.
                    if (!selectionMode) {
                        selectionMode = true;
                        draftItem.setSelected(true);
                        notifyDataSetChanged();
                    } else {
                        draftItem.setSelected(true);
                        notifyItemChanged(position);
                    }
                    if (selectListener != null)
                        selectListener.onDraftLongClick(v, position);
                }
                return false;
            }
        });
    }

    /**
     * Adds the draft without notifying the RecyclerView, so the caller must send the notification.
     */
    public void insertDraft(int position, DraftItem draft) {
        items.add(position, draft);
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setOnDraftSelectListener(DraftSelectListener listener) {
        this.selectListener = listener;
    }

    public interface DraftSelectListener {
        void onDraftLongClick(View view, int position);
    }

    /**
     * This is an inner class, so its constructor can read the adapter's thumbWidth; the image
     * width is fixed once here rather than on each bind.
     */
    public class DraftViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        DynamicHeightImageView image;
        RelativeLayout holder;
        TextView name;
        ImageButton downloadButton;
        ProgressBar downloadProgress;
        FrameLayout buttonsLayout;
        ImageButton selectButton;

        public DraftViewHolder(View itemView) {
            super(itemView);
            holder = (RelativeLayout) itemView.findViewById(R.id.holder);
            cardView = (CardView) itemView.findViewById(R.id.draft_card_view);
            image = (DynamicHeightImageView) itemView.findViewById(R.id.draft_image);
            ViewGroup.LayoutParams params = image.getLayoutParams();
            params.width = thumbWidth;
            image.requestLayout();
            name = (TextView) itemView.findViewById(R.id.draft_name);
            downloadButton = (ImageButton) itemView.findViewById(R.id.btn_download);
            downloadProgress = (ProgressBar) itemView.findViewById(R.id.progress_bar_download);
            buttonsLayout = (FrameLayout) itemView.findViewById(R.id.buttons_layout);
            selectButton = (ImageButton) buttonsLayout.findViewById(R.id.btn_select);
        }

        public ImageButton getDownloadButton() {
            return downloadButton;
        }

        public ProgressBar getDownloadProgress() {
            return downloadProgress;
        }
    }
}
