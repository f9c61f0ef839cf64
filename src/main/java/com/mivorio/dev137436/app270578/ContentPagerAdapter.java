package com.mivorio.dev137436.app270578;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * One page per row of the cursor; subclasses make each page's fragment.
 */
public abstract class ContentPagerAdapter extends FragmentStatePagerAdapter {

	protected final Context context;
	private Cursor cursor;

	public ContentPagerAdapter(Context context, FragmentManager fm) {
		super(fm);
		this.context = context;
	}

	/**
	 * @param cursor moved to the page's row
	 */
	public abstract Fragment createFragment(Cursor cursor);

	/**
	 * The loader owns the cursor, so the old one is not closed.
	 */
	public void changeCursor(Cursor cursor) {
		this.cursor = cursor;
		notifyDataSetChanged();
	}

	public Cursor getCursor() {
		return cursor;
	}

	@Override
	public int getCount() {
		return (cursor == null) ? 0 : cursor.getCount();
	}

	@Override
	public Fragment getItem(int position) {
		cursor.moveToPosition(position);
		return createFragment(cursor);
	}

	/**
	 * Pages are made again from the new cursor after a change.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
