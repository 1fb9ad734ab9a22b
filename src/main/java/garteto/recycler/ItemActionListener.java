/*
 * Listener for an item being picked up at a position and for an item moving between two positions.
 */
package garteto.recycler;

import android.support.v7.widget.RecyclerView;

public interface ItemActionListener {
    void  onItemSelected (RecyclerView.ViewHolder viewHolder,  int  fromPosition);

    void onItemMoved (int  fromPosition, int  toPosition);
}
