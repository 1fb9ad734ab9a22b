/*
 * Base for list adapters that keeps items in its own ArrayList, answers counts and bounds-checked
 * lookups, and sends the matching insert or change notifications when items are added or removed.
 * Subclasses bind their views and call super.onBindViewHolder so the end-of-list callback runs.
 */
package com.renlenex.animator.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import garteto.recycler.OnDismissListener;

public abstract class RecyclerViewAdapter<T, P extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<P> {

	protected Context context;
	protected Listener listener;
	protected List<T> items;
	protected OnDismissListener loadMoreListener;

	public interface Listener {
	}

	public RecyclerViewAdapter(Context context) {
		this(context, null);
	}

	public RecyclerViewAdapter(Context context, Listener listener) {
		this.context = context;
		setListener(listener);
		items = new ArrayList<T>();
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public void onBindViewHolder(P holder, int position) {
		// Fires every time the last item is bound, so scrolling back to the end calls it again; an
		// empty list never fires it.
		if (position == items.size() - 1 && loadMoreListener != null) {
			loadMoreListener.onDismiss();
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public T getItem(int position) {
		// Out-of-range positions, negatives included, return null instead of throwing.
		return isValidPosition(position) ? items.get(position) : null;
	}

	public boolean isValidPosition(int position) {
		return position >= 0 && position < items.size();
	}

	public void addItems(List<T> items) {
		// The start is read before adding: 5 existing items plus 3 new ones notify inserts at
		// positions 5 to 7.
		int startPosition = getItemCount();
		this.items.addAll(items);
		notifyItemRangeInserted(startPosition, items.size());
	}

	public void addItem(T item) {
		this.items.add(item);
		notifyItemInserted(items.size() - 1);
	}

	public void removeItem(T item) {
		// Removes only the first equal item and redraws the whole list, because its former
		// position is not known here.
		items.remove(item);
		notifyDataSetChanged();
	}

	public void clear() {
		items.clear();
	}

	public List<T> getItems() {
		// A read-only view of the live list, so it reflects later additions and removals.
		return Collections.unmodifiableList(items);
	}

	public enum ViewStyle {
		STAGGERED,
		GRID,
		LIST
	}
}
