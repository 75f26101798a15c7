package ru.velsania.android;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Shows several adapters as one list, each after the one added before it. Every piece builds its
 * own views; its view types are shifted past those of the pieces before it, so recycled views
 * only go back to the piece that made them. Add the pieces before the adapter is set on a list,
 * since a ListView reads getViewTypeCount only then.
 */
public class MergeAdapter extends BaseAdapter {

	private final ArrayList<ListAdapter> pieces = new ArrayList<ListAdapter>();

	/**
	 * Any change in a piece changes the merged positions, and a title piece's count follows its
	 * parent's, so every change is passed on as a change of the whole list.
	 */
	private final DataSetObserver pieceObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	// Set by pieceAt: the position inside the piece it returned.
	private int localPosition = 0;

	public void addAdapter(ListAdapter adapter) {
		pieces.add(adapter);
		adapter.registerDataSetObserver(pieceObserver);
		notifyDataSetChanged();
	}

	/**
	 * Walks the pieces in order, taking off each one's count; the first piece whose count is
	 * larger than what is left holds the position. With counts 3 and 2, position 4 gives the
	 * second piece and localPosition 1. Callers read localPosition right after the call.
	 */
	private ListAdapter pieceAt(int position) {
		for (ListAdapter piece : pieces) {
			int count = piece.getCount();
			if (position < count) {
				localPosition = position;
				return piece;
			}
			position -= count;
		}
		throw new IndexOutOfBoundsException("position " + position + " past the end");
	}

	@Override
	public int getCount() {
		int count = 0;
		for (ListAdapter piece : pieces) {
			count += piece.getCount();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		ListAdapter piece = pieceAt(position);
		return piece.getItem(localPosition);
	}

	@Override
	public long getItemId(int position) {
		ListAdapter piece = pieceAt(position);
		return piece.getItemId(localPosition);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListAdapter piece = pieceAt(position);
		return piece.getView(localPosition, convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		int count = 0;
		for (ListAdapter piece : pieces) {
			count += piece.getViewTypeCount();
		}
		// A ListView needs at least one view type, so an adapter with no pieces still reports 1.
		return Math.max(count, 1);
	}

	@Override
	public int getItemViewType(int position) {
		int typeOffset = 0;
		for (ListAdapter piece : pieces) {
			int count = piece.getCount();
			if (position < count) {
				int type = piece.getItemViewType(position);
				// A piece's "do not recycle" answer is passed on as it is.
				return (type == IGNORE_ITEM_VIEW_TYPE) ? type : typeOffset + type;
			}
			position -= count;
			// Offsets follow the pieces' own type counts: with pieces of 2 and 3 types, type 1 of
			// the second piece becomes 3.
			typeOffset += piece.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// The merged list has all items enabled only when every piece does; with no pieces this is
		// true.
		for (ListAdapter piece : pieces) {
			if (!piece.areAllItemsEnabled()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		ListAdapter piece = pieceAt(position);
		return piece.isEnabled(localPosition);
	}
}
