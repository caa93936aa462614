/*
 * Feeds a ListView of favorite articles. Each row gets its date, title and favorite CheckBox and,
 * when the application enables images, a square icon loaded through AQuery with Basic auth if
 * logged in. Row taps and CheckBox taps are passed to the Context, which is cast to
 * FavoriteAdapterListener at each call.
 */
package com.dalvavan.torchlib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.androidquery.AQuery;
import com.androidquery.auth.BasicHandle;
import com.dalvavan.torchlib.R;
import com.dalvavan.torchlib.model.Article;
import com.dalvavan.torchlib.model.Model;
import com.dalvavan.torchlib.model.ResourceListener;
import com.dalvavan.torchlib.view.LowTraversalImageView;

import java.util.ArrayList;

public class FavoriteListAdapter extends BaseAdapter {
	public interface FavoriteAdapterListener {
		boolean isFavorite(Article article);
		void showArticle(Article article);
		void removeFavorite(Article article);
	};
	
	public final String TAG = this.getClass().getName();
	
	/**
	 * The row most recently returned by getView; every bind overwrites it, so it only has meaning
	 * during one getView call.
	 */
	View mView;
	Context mContext;
	
	ArrayList<Article> mArticles;
	
	AQuery mAq;
	
	boolean mShowImage;
	
	private Model mModel;
	
	public FavoriteListAdapter(Context context, ArrayList<Article> articles, Model model) {
		super();
		
		this.mContext = context;
		this.mArticles = articles;
		this.mAq = new AQuery(context);
		this.mModel = model;
		
		ResourceListener rListener = (ResourceListener) mContext.getApplicationContext();
		mShowImage = rListener.getBoolean$images();
	}

	public void updateArticles(ArrayList<Article> articles, boolean scroll) {
		this.mArticles = articles;
	}
	
	@Override
	public int getCount() {
		return mArticles != null ? mArticles.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mArticles.get(position);
	}
	
	/**
	 * Position of an article found through equals by indexOf, or -1 when it is not in the current
	 * list.
	 */
	public int findArticle(Article art) {
		return mArticles.indexOf(art);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Article art = mArticles.get(position);
		
		// Rows keep no holder, so each bind looks up its child views again with findViewById.
		if (convertView == null) {
			mView = LayoutInflater.from(mContext).inflate(R.layout.favorite_list_item, parent, false);
		}
		else {
			mView = convertView;
		}
		final LowTraversalImageView artIcon = (LowTraversalImageView) mView.findViewById(R.id.favorite_cell_icon);
		final CheckBox favicon = (CheckBox) mView.findViewById(R.id.favorite_cell_favicon);
		
		// Click listener for the cell
		mAq.id(mView).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((FavoriteAdapterListener) mContext).showArticle(art);
			}
		});
		
		// The box is checked from isFavorite on each bind; a tap always calls removeFavorite,
		// whatever state the box toggles to.
		mAq.id(favicon).checked(((FavoriteAdapterListener) mContext).isFavorite(art)).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((FavoriteAdapterListener) mContext).removeFavorite(art);
			}
		}).getCheckBox().setButtonDrawable(((ResourceListener) mContext.getApplicationContext()).getDrawable$btn_favorite());
		
		if (mShowImage) {
			// The icon width is the cell height and the ratio passed below is 1.0, so the image
			// loads as a square one row high, for example 80 by 80 when the dimension resolves to
			// 80 pixels.
			int d = (int) mContext.getResources().getDimension(R.dimen.favorite_cell_height);
			
			// Let's set the authentication if we're a member of the secured area
			if (mModel.isLoggedIn()) {
				// Set the username and password
				BasicHandle handle = new BasicHandle(mModel.getLoginUsername(), mModel.getLoginPassword());
				mAq.auth(handle);
			}
			
			mAq.id(artIcon).visible().image(art.getIconImageUrl(), true, true, d, 0, null, AQuery.FADE_IN_NETWORK, 1.0F).
							getImageView().setBackgroundDrawable(((ResourceListener) mContext.getApplicationContext()).getDrawable$cell_image_bg());
		}
		
		mAq.id(mView.findViewById(R.id.favorite_cell_date)).text(art.getPubDate());
		mAq.id(mView.findViewById(R.id.favorite_cell_title)).text(art.getTitle()).getTextView().setTextColor(((ResourceListener) mContext.getApplicationContext()).getColor$title());
		return mView;
	}
}
