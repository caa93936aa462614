/*
 * Feeds a ListView of articles, drawing each row from a recycled ViewHolder and sending taps,
 * swipes and favorite toggles to the hosting context, which must implement ArticleAdapterListener.
 * Resources and the image switch come from the application as a ResourceListener. With images on,
 * row 0 uses a large header layout and the other rows a small icon layout, both loaded through
 * AQuery with Basic auth when the model is logged in. SearchFilter snapshots the unfiltered list
 * into mOriginalValues on first use and swaps a filtered list into mArticles; updateArticles
 * replaces the list and drops the snapshot.
 */
package com.dalvavan.torchlib.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.auth.BasicHandle;
import com.dalvavan.torchlib.R;
import com.dalvavan.torchlib.model.Article;
import com.dalvavan.torchlib.model.Model;
import com.dalvavan.torchlib.model.ResourceListener;

import java.util.ArrayList;

public class ArticleListAdapter extends BaseAdapter implements Filterable {
	/**
	 * Callbacks the adapter makes for each row; the constructor casts the Context to this type, so
	 * a context that does not implement it fails at construction with ClassCastException.
	 */
	public interface ArticleAdapterListener {
		boolean isFavorite(Article art);
		void addFavorite(Article art);
		void removeFavorite(Article art);
		boolean isSearchShowing();
		void setDownXValue(float value);
		boolean handleSwipe(float upXValue);
		void showArticle(Article art);
	}

	/**
	 * Child views of one row, kept in the row's tag so a recycled row skips findViewById; width
	 * and height are the image dimensions of that row's layout, used for the load size and the
	 * aspect ratio.
	 */
	static class ViewHolder {
		ImageView artIcon;
		TextView artDate;
		TextView artTitle;
		CheckBox favicon;
		ImageView shadowLeft;
		ImageView shadowRight;
		float width;
		float height;
	}

	public final String TAG = this.getClass().getName();
	public final boolean DEBUG = false;
	public final boolean VERBOSE = false;

	Context mContext;
	ArrayList<Article> mArticles;
	/**
	 * Full list saved before the first search; null means there is no snapshot yet, so the next
	 * search copies mArticles.
	 */
	ArrayList<Article> mOriginalValues;
	AQuery mAq;
	Filter mFilter;
	Model mModel;

	boolean mShowImage;
	ResourceListener mRListener;
	ArticleAdapterListener mAAListener;

	public ArticleListAdapter(Context context, ArrayList<Article> articles, Model model) {
		super();
		this.mContext = context;
		this.mArticles = articles;
		this.mAq = new AQuery(context);
		this.mModel = model;
		this.mRListener = (ResourceListener) mContext.getApplicationContext();
		this.mAAListener = (ArticleAdapterListener) mContext;
		mShowImage = mRListener.getBoolean$images();
	}

	public void updateArticles(ArrayList<Article> articles, boolean scroll) {
		this.mArticles = articles;
		// The next search starts from the new articles.
		this.mOriginalValues = null;
	}

	@Override
	public int getCount() {
		return mArticles != null ? mArticles.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mArticles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Two layouts exist only with images on; without them every row shares one type and one
	 * layout.
	 */
	@Override
	public int getViewTypeCount() {
		return mShowImage ? 2 : 1;
	}

	/**
	 * With images on, only position 0 gets type 0, the header layout, and every other position
	 * gets type 1, so a recycled row always matches its layout.
	 */
	@Override
	public int getItemViewType(int position) {
		return (mShowImage && position != 0) ? 1 : 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			if (mShowImage && getItemViewType(position) == 0) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.article_list_item_0, parent, false);
				holder.width = mContext.getResources().getDimension(R.dimen.article_cell_0_image_width);
				holder.height = mContext.getResources().getDimension(R.dimen.article_cell_0_image_height);
			}
			else {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.article_list_item, parent, false);
				holder.width = mContext.getResources().getDimension(R.dimen.article_cell_image_width);
				holder.height = mContext.getResources().getDimension(R.dimen.article_cell_image_height);
			}
			holder.artIcon = (ImageView) convertView.findViewById(R.id.article_cell_icon);
			// The shadow views are looked up only with images on, so shadowLeft and shadowRight
			// stay null otherwise.
			if (mShowImage) {
				holder.shadowLeft = (ImageView) convertView.findViewById(R.id.article_cell_shadow_left);
				holder.shadowRight = (ImageView) convertView.findViewById(R.id.article_cell_shadow_right);
				holder.artIcon.setVisibility(View.VISIBLE);
				holder.shadowLeft.setVisibility(View.VISIBLE);
				holder.shadowRight.setVisibility(View.VISIBLE);
			}
			holder.artDate = (TextView) convertView.findViewById(R.id.article_cell_date);
			holder.artTitle = (TextView) convertView.findViewById(R.id.article_cell_title);
			holder.favicon = (CheckBox) convertView.findViewById(R.id.article_cell_favicon);
			convertView.setTag(holder);
		}
		// recycle the holder
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Article art = mArticles.get(position);
		// Listeners are set on every bind, not only at inflation, because a recycled row must act
		// on the article now at this position. Returning false lets the event reach the row's
		// click handling, which calls showArticle on a tap.
		convertView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						// set starting X value
						mAAListener.setDownXValue(event.getX());
						break;
					}
					case MotionEvent.ACTION_UP: {
						// A swipe that was acted on is not also a tap: the row sees a cancel.
						if (mAAListener.handleSwipe(event.getX())) {
							event.setAction(MotionEvent.ACTION_CANCEL);
						}
						break;
					}
				}
				return false;
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAAListener.showArticle(art);
			}
		});
		holder.favicon.setButtonDrawable(mRListener.getDrawable$btn_favorite());
		holder.favicon.setChecked(mAAListener.isFavorite(art));
		// By the time onClick runs the CheckBox has already toggled, so its new checked state
		// decides between add and remove.
		final ViewHolder holderRef = holder;
		holder.favicon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (holderRef.favicon.isChecked()) {
					mAAListener.addFavorite(art);
				} else {
					mAAListener.removeFavorite(art);
				}
			}
		});
		// Create the image
		if (mShowImage) {
			if (getItemViewType(position) == 0) {
				mAq.id(holder.artIcon).getImageView().setBackgroundDrawable(mRListener.getDrawable$cell_image_0_bg());
			}
			else {
				mAq.id(holder.artIcon).getImageView().setBackgroundDrawable(mRListener.getDrawable$cell_image_bg());
			}
			// The auth handle is set on the shared AQuery before the load so that the image
			// request carries the login.
			if (mModel.isLoggedIn()) {
				// Set the username and password
				BasicHandle handle = new BasicHandle(mModel.getLoginUsername(), mModel.getLoginPassword());
				mAq.auth(handle);
			}
			if (getItemViewType(position) == 0) {
				// The ratio is height over width; for example a 300 by 150 image area gives 0.5,
				// so the image is sized half as tall as it is wide. mAq still targets
				// holder.artIcon from the id call above.
				mAq.image(art.getHeaderImageUrl(), true, true, (int) holder.width, 0, null, AQuery.FADE_IN_NETWORK, holder.height / holder.width);
			}
			else {
				mAq.image(art.getIconImageUrl(), true, true, (int) holder.width, 0, null, AQuery.FADE_IN_NETWORK, holder.height / holder.width);
			}
		}
		// Set the text fields
		holder.artDate.setText(art.getPubDate());
		holder.artTitle.setTextColor(mRListener.getColor$title());
		holder.artTitle.setText(art.getTitle());
		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new SearchFilter();
		}
		return mFilter;
	}

	private class SearchFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence searchString) {
			if (VERBOSE) {
				Log.v(TAG, "performFiltering: " + searchString);
			}
			FilterResults results = new FilterResults();
			if (mOriginalValues == null) {
				mOriginalValues = new ArrayList<Article>(mArticles);
			}
			// A limit of -1 keeps empty strings, so repeated or trailing spaces give empty keys
			// rather than being dropped.
			String[] searchKeys = searchString.toString().split(" ", -1);
			// if we have no search parameters
			if (searchKeys.length == 0) {
				ArrayList<Article> temp = new ArrayList<Article>(mOriginalValues);
				results.values = temp;
				results.count = temp.size();
			} else {
				if (searchKeys.length > 1) {
					if (DEBUG) {
						Log.d(TAG, "searchKeys: " + searchKeys[0] + ", " + searchKeys[1]);
					}
				}
				if (searchKeys.length > 2) {
					if (DEBUG) {
						Log.d(TAG, "searchKeys: " + searchKeys[2]);
					}
				}
				ArrayList<Article> filteredValues = new ArrayList<Article>();
				// One matching key is enough: "red car" keeps articles containing "red" or "car",
				// each once and in the original order. The contains check on the result list stops
				// an article that matches both keys from being added twice.
				for (final Article article : mOriginalValues) {
					for (String key : searchKeys) {
						// If we found our search key in the article AND it wasn't already put in the array
						if (article.contains(key) && !filteredValues.contains(article)) {
							if (VERBOSE) {
								Log.v(TAG, "Adding article from filter: " + article.getTitle() + ", " + key);
							}
							filteredValues.add(article);
						}
					}
				}
				results.values = filteredValues;
				results.count = filteredValues.size();
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence searchString, FilterResults results) {
			// mArticles points at the filtered list until updateArticles replaces it; an empty
			// result invalidates the list instead of signalling a change.
			mArticles = (ArrayList<Article>) results.values;
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
}
