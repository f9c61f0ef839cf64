/*
 * Binds rows of a feed-item cursor to rss_feed_row views in a RecyclerView. Row taps and share
 * taps go to two listeners, with the cursor already moved to the tapped row. Swapping the cursor
 * or the primary color rebinds every row. Columns are read by name, so the cursor must carry
 * title, pubdate, summary, description and thumb.
 */
package com.mivorio.dev137436.app270578;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Date;

/**
 * The rows of a feed list: title, date, summary, a thumbnail (when media is supported) in the
 * given aspect ratio ("16:9"), and a share button.
 */
public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ViewHolder> {

	public interface OnItemClickListener {
		void onItemClick(Cursor cursor, int position);
	}

	public interface OnItemShareListener {
		void onItemShare(Cursor cursor, int position);
	}

	private final Context context;
	private final OnItemClickListener clickListener;
	private final OnItemShareListener shareListener;
	private final boolean mediaSupported;
	/** Thumbnail height per width, from "w:h". */
	private final float aspect;
	private Cursor cursor;
	private int primaryColor;

	public FeedAdapter(Context context, OnItemClickListener clickListener, OnItemShareListener shareListener, boolean mediaSupported, String aspectRatio) {
		this.context = context;
		this.clickListener = clickListener;
		this.shareListener = shareListener;
		this.mediaSupported = mediaSupported;
		String[] ratio = aspectRatio.split(":");
		// For "16:9", aspect is 9 / 16 = 0.5625. A ratio with no colon leaves ratio with one
		// element, and reading ratio[1] then throws.
		this.aspect = Float.parseFloat(ratio[1]) / Float.parseFloat(ratio[0]);
	}

	/**
	 * The loader owns the cursor, so the old one is not closed.
	 */
	public void changeCursor(Cursor cursor) {
		this.cursor = cursor;
		notifyDataSetChanged();
	}

	public void setPrimaryColor(int primaryColor) {
		this.primaryColor = primaryColor;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return (cursor == null) ? 0 : cursor.getCount();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View row = LayoutInflater.from(context).inflate(R.layout.rss_feed_row, parent, false);
		ViewHolder holder = new ViewHolder(row);
		// The thumbnail height is fixed once per holder from the parent's width at creation; e.g.
		// a parent 1080 px wide at 0.5625 gives 608 px.
		holder.thumb.getLayoutParams().height = Math.round(parent.getWidth() * aspect);
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		cursor.moveToPosition(position);
		holder.title.setText(string("title"));
		// Zero means no color was set, so the layout's text color is left alone.
		if (primaryColor != 0)
			holder.title.setTextColor(primaryColor);
		Date date = DateParser.parse(string("pubdate"));
		// A date the parser cannot read shows as empty text instead of failing the row.
		holder.date.setText((date == null) ? "" : DateParser.formatRelative(date, new Date()));
		String summary = string("summary");
		// An empty or null summary falls back to the description, and HTML is reduced to plain
		// text before display.
		if ((summary == null) || summary.equals(""))
			summary = string("description");
		holder.summary.setText((summary == null) ? "" : Html.fromHtml(summary).toString().trim());
		String thumb = string("thumb");
		if (mediaSupported && (thumb != null) && !thumb.equals("")) {
			holder.thumb.setVisibility(View.VISIBLE);
			Glide.with(context).load(thumb).centerCrop().into(holder.thumb);
		}
		else {
			// Clearing Glide's request matters for recycled holders: without it, a load still
			// running for an earlier row could fill this hidden view.
			Glide.clear(holder.thumb);
			holder.thumb.setVisibility(View.GONE);
		}
	}

	private String string(String column) {
		// getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the column.
		return cursor.getString(cursor.getColumnIndexOrThrow(column));
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		final TextView title;
		final TextView date;
		final TextView summary;
		final ImageView thumb;
		final View share;

		ViewHolder(View row) {
			super(row);
			title = row.findViewById(R.id.title);
			date = row.findViewById(R.id.date);
			summary = row.findViewById(R.id.summary);
			thumb = row.findViewById(R.id.thumb);
			share = row.findViewById(R.id.share);
			row.setOnClickListener(this);
			share.setOnClickListener(this);
		}

		/**
		 * The cursor is moved to the row first, because the listeners read it at once.
		 */
		@Override
		public void onClick(View view) {
			int position = getAdapterPosition();
			// NO_POSITION means the row is being removed or the data changed before layout. The
			// tap is then dropped, as it is when the cursor cannot reach that row.
			if ((position == RecyclerView.NO_POSITION) || !cursor.moveToPosition(position))
				return;
			if (view == share)
				shareListener.onItemShare(cursor, position);
			else
				clickListener.onItemClick(cursor, position);
		}
	}
}
