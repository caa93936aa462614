/*
 * Feeds a list with a menu of feeds. Row 0 is a single cell that requests the EXCLUSIVES feed, and
 * every later row shows two feeds side by side. The names and icon codes come from the application
 * object, which must implement ResourceListener. The Context passed in must implement
 * MoreAdapterListener, because each cell's click handler casts it to that type and calls
 * loadNewFeed with the feed index. Rows are recycled through a ViewHolder kept in the view tag, so
 * every pass must set each cell's visibility, click listener, text and icon again.
 */
package com.dalvavan.torchlib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvavan.torchlib.R;
import com.dalvavan.torchlib.model.ResourceListener;

public class MoreListAdapter extends BaseAdapter {
	/**
	 * Sent as the feed id when the single-cell first row is clicked, instead of an index into the
	 * name array.
	 */
	final public static int EXCLUSIVES = -234;
	final public boolean DEBUG = false;
	Context mContext;
	/**
	 * Parallel arrays: a name and its icon code share an index, and that index is the id sent to
	 * loadNewFeed.
	 */
	String[] mFeedNames;
	int[] mFeedIcons;
	/**
	 * When false, the first mVipCount names are left out and the grid starts after them.
	 */
	boolean mShowVip;
	private int mVipCount;
	
	public MoreListAdapter(Context c, boolean showVip, int vipCount) {
		mContext = c;
		mFeedNames = ((ResourceListener)mContext.getApplicationContext()).getStringArray$more_list_names();
		mFeedIcons = ((ResourceListener)mContext.getApplicationContext()).getIntArray$more_list_icons();
		mShowVip = showVip;
		mVipCount = vipCount;
	}
	
	@Override
	public int getCount() {
		// divide by 2 to account for two cells per list item
		if (mFeedNames != null) {
			// The first row plus one row per pair, rounded up; for example 7 names with VIP hidden
			// and mVipCount 2 gives (7 - 2 + 1) / 2 + 1 = 4 rows.
			return (mShowVip ? ((mFeedNames.length + 1) / 2) + 1 : ((mFeedNames.length - mVipCount + 1) / 2) + 1);
		}
		else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		// not implemented
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Row 0 has its own layout, so with two view types a recycled view always matches its
		// position's layout, and the tag cast below gets the matching holder.
		return position == 0 ? 0 : 1;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		final ViewHolder holder;
		if (v == null) {
			holder = new ViewHolder();
			
			if (getItemViewType(position) == 0) {
				// first
				v = LayoutInflater.from(mContext).inflate(R.layout.more_list_item_0, parent, false);
				// The first-row layout's root is the cell itself, so only moreLeftCell is set for
				// this type.
				holder.moreLeftCell = (RelativeLayout) v;
			}
			else {
				// everything else
				v = LayoutInflater.from(mContext).inflate(R.layout.more_list_item, parent, false);
		
				// pick out the views here so you don't have to do it later all the time
				holder.moreLeftCell = (RelativeLayout) v.findViewById(R.id.more_left_cell);
				holder.moreRightCell = (RelativeLayout) v.findViewById(R.id.more_right_cell);
				// l/r texts
				holder.leftText = (TextView) holder.moreLeftCell.findViewById(R.id.more_cell_title);
				holder.rightText = (TextView) holder.moreRightCell.findViewById(R.id.more_cell_title);
			}
			
			v.setTag(holder);
		}
		else {
			holder = (ViewHolder) v.getTag();
		}
		
		// fill/update the holder frame
		
		if (position == 0) {
			// first
			holder.moreLeftCell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MoreAdapterListener)mContext).loadNewFeed(EXCLUSIVES);
				}
			});
			
			ImageView circle = (ImageView) holder.moreLeftCell.findViewById(R.id.more_cell_icon);
			// The first cell's circle background also comes from the application's
			// ResourceListener.
			circle.setBackgroundDrawable(((ResourceListener)mContext.getApplicationContext()).getDrawable$cell_image_0_bg());
			return v;
		}
		else {
			if (mShowVip) {
				setHolder(holder, position, 0);
			}
			else {
				// Skipping mVipCount shifts every later index past the hidden leading entries.
				setHolder(holder, position, mVipCount);
			}
		}
		
		return v;
	}

	static class ViewHolder {
		RelativeLayout moreLeftCell, moreRightCell;
		TextView leftText, rightText;
	}

	public interface MoreAdapterListener {
		void loadNewFeed(int feedId);
	}

	private void setHolder(ViewHolder holder, int position, int skippedVip) {
		// Row p covers indices 2(p-1)+skip and the one after it; for example row 3 with skip 2
		// shows names 6 and 7.
		setHolderSide(holder.moreLeftCell, holder.leftText, ((position - 1) * 2) + skippedVip);
		setHolderSide(holder.moreRightCell, holder.rightText, ((position - 1) * 2) + skippedVip + 1);
	}
	
	private void setHolderSide(RelativeLayout holderLayout, TextView text, final int index) {
		// A past-the-end index, such as the right cell when the shown count is odd, is hidden.
		// Visible cells are set VISIBLE again because a recycled row may have been hidden before.
		if (index >= mFeedNames.length) {
			holderLayout.setVisibility(View.INVISIBLE);
		}
		else {
			holderLayout.setVisibility(View.VISIBLE);
			holderLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MoreAdapterListener)mContext).loadNewFeed(index);
				}
			});
			
			// The icon code is a position in mFeedIconDrawables, not a drawable id.
			text.setCompoundDrawablesWithIntrinsicBounds(mFeedIconDrawables[mFeedIcons[index]], 0, 0, 0);
			text.setText(mFeedNames[index]);
		}
	}

	/**
	 * The order is significant because the icon codes from the application index into this table.
	 */
	private int[] mFeedIconDrawables = {R.drawable.about_us_icon, R.drawable.annual_obituaries_icon,
										R.drawable.arena_reports_icon, R.drawable.ask_the_editor_icon,
										R.drawable.blog_icon, R.drawable.contact_us_icon,
										R.drawable.exclusive_icon, R.drawable.feedback_icon,
										R.drawable.flashbacks_icon, R.drawable.guest_editorials_icon,
										R.drawable.interviews_icon, R.drawable.mma_news_icon,
										R.drawable.notebook_icon, R.drawable.other_news_icon,
										R.drawable.persons_take_icon, R.drawable.podcasts_icon,
										R.drawable.ppv_reports_icon, R.drawable.product_reviews_icon,
										R.drawable.roh_news_icon, R.drawable.the_specialists_icon,
										R.drawable.tna_news_icon, R.drawable.torch_trivia_icon,
										R.drawable.tv_reports_icon, R.drawable.upcoming_events_icon,
										R.drawable.vgames_dvds_icon, R.drawable.wwe_news_icon};
}
