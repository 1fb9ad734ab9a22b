/*
 * Feeds a RecyclerView with brush icons, one row per entry of either BrushHistory's eraser list or
 * its regular brush list, picked by the eraser flag. setEraserMode switches lists and redraws all
 * rows, while getItemCount and onBindViewHolder read the same flag so positions match one list.
 */
package garteto.brushpicker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renlenex.animator.drawing.brush.Brush;
import com.renlenex.animator.drawing.brush.BrushHistory;
import com.renlenex.px.R;

public class BrushAdapter extends RecyclerView.Adapter<BrushAdapter.BrushViewHolder> {

    private Context context;
    private LayoutInflater inflater = null;
    private boolean eraserMode;

    public BrushAdapter(Context context) {
        this.context = context;
    }

    public void setEraserMode(boolean eraserMode) {
        this.eraserMode = eraserMode;
        // Needed because both the item count and every icon change with the list; without it, rows
        // bound earlier could show the old list's icons.
        notifyDataSetChanged();
    }

    @Override
    public BrushViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is created on the first view creation and reused for later rows.
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }
        View view = inflater.inflate(R.layout.item_brush, parent, false);
        BrushViewHolder holder = new BrushViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(BrushViewHolder holder, int position) {
        if (eraserMode) {
            holder.imageView.setImageResource(Brush.getIconResId((BrushHistory.ERASER_BRUSH_LIST.get(position))));
        } else {
            holder.imageView.setImageResource(Brush.getIconResId((BrushHistory.BRUSH_LIST.get(position))));
        }

    }

    @Override
    public int getItemCount() {
        // Must pick the same list as onBindViewHolder, or get(position) could index past the
        // shorter list.
        return eraserMode ? BrushHistory.ERASER_BRUSH_LIST.size() : BrushHistory.BRUSH_LIST.size();
    }

    class BrushViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;

        BrushViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.brush_image_view);
        }
    }
}
