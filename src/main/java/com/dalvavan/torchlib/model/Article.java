/*
 * Models one feed article and its string form. A decoding constructor and getPseudoBencodedArticle
 * read and write that form. Each field is written as its length, a colon, then its text, in a
 * fixed order. The description is cleaned lazily with jsoup: the first getter that needs it
 * rewrites the HTML and pulls out header and icon image URLs, guarded by mParsed. Equality and
 * hashCode rest only on the link, while deepHashCode covers every encoded field.
 */
package com.dalvavan.torchlib.model;

import android.util.Log;

import java.io.Serializable;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Article implements Serializable {
	public final String TAG = getClass().getName();
	final private boolean DEBUG = false, VERBOSE = true;
	private static final long serialVersionUID = -7893728948253021141L;
	
	/**
	 * Fields start as empty strings, so encoding and contains work on an article built with the
	 * no-argument constructor.
	 */
	String	mTitle		= "";
	String	mLink		= "";
	String	mAuthor		= "";
	String	mDescription= "";
	String	mPubDate	= "";
	private String mHeaderImageUrl = "", mIconImageUrl = "";
	/**
	 * Lazy caches, where 0 means not yet computed; once set, they keep their value even if the
	 * fields change later.
	 */
	int mHash = 0;
	int mDeepHash = 0;
	
	/**
	 * True once mDescription holds cleaned HTML and the image URL fields have been filled.
	 */
	private boolean mParsed = false;
	int mReloaded = 0;
	
	/**
	 * Set only by the decoding constructor, so it stays 0 otherwise.
	 */
	int mType;
	
	public Article() {
	}
	
	/**
	 * Reads eight length-prefixed fields in encoding order. For "5:Hello3:url...", the split gives
	 * "5" and the rest, substring(0, 5) takes "Hello", and the text after those 5 characters is
	 * split again for the next field. A missing colon throws ArrayIndexOutOfBoundsException, and a
	 * bad length throws NumberFormatException or StringIndexOutOfBoundsException.
	 */
	public Article(String pseudoBencodedArticle) throws ArrayIndexOutOfBoundsException {
		String[] keyVal = pseudoBencodedArticle.split(":", 2);
		mTitle = keyVal[1].substring(0, Integer.parseInt(keyVal[0]));
		keyVal = keyVal[1].substring(Integer.parseInt(keyVal[0])).split(":", 2);
		mLink = keyVal[1].substring(0, Integer.parseInt(keyVal[0]));
		keyVal = keyVal[1].substring(Integer.parseInt(keyVal[0])).split(":", 2);
		mAuthor = keyVal[1].substring(0, Integer.parseInt(keyVal[0]));
		keyVal = keyVal[1].substring(Integer.parseInt(keyVal[0])).split(":", 2);
		mDescription = keyVal[1].substring(0, Integer.parseInt(keyVal[0]));
		keyVal = keyVal[1].substring(Integer.parseInt(keyVal[0])).split(":", 2);
		mPubDate = keyVal[1].substring(0, Integer.parseInt(keyVal[0]));
		keyVal = keyVal[1].substring(Integer.parseInt(keyVal[0])).split(":", 2);
		mHeaderImageUrl = keyVal[1].substring(0, Integer.parseInt(keyVal[0]));
		keyVal = keyVal[1].substring(Integer.parseInt(keyVal[0])).split(":", 2);
		mIconImageUrl = keyVal[1].substring(0, Integer.parseInt(keyVal[0]));
		keyVal = keyVal[1].substring(Integer.parseInt(keyVal[0])).split(":", 2);
		mType = Integer.valueOf(keyVal[1].substring(0, Integer.parseInt(keyVal[0])));
		// The decoded description was stored after cleaning, so it is not parsed again.
		mParsed = true;
	}
	
	@Override
	public boolean equals(Object other) {
		if (other == null) return false;
		if (other == this) return true;
		if (other.getClass() != getClass()) return false;
		// Any two articles with the same link hash count as equal.
		return other.hashCode() == this.hashCode();
	}
	
	@Override
	public int hashCode() {
		if (mHash == 0) {
			// A link whose hash is 0 is simply recomputed on each call.
			mHash = getLink().hashCode();
		}
		return mHash;
	}
	
	public int deepHashCode() {
		if (mDeepHash == 0) {
			mDeepHash = getPseudoBencodedArticle().hashCode();
		}
		return mDeepHash;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setLink(String link) {
		mLink = link;
	}

	public void setAuthor(String author) {
		mAuthor = author;
	}

	public void setDescription(String description) {
		mDescription = description;
		// A new raw description must be cleaned and have its image URLs re-extracted on next
		// access.
		mParsed = false;
	}

	public void setPubDate(String pubDate) {
		// Drops the last 13 characters, the time and zone; a shorter date is kept whole.
		mPubDate = pubDate.length() > 13 ? pubDate.substring(0, pubDate.length() - 13) : pubDate;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getLink() {
		return mLink;
	}

	public String getAuthor() {
		return mAuthor;
	}

	public String getDescription() {
		if (!mParsed) {
			parseDescription(mDescription);
		}
		return mDescription;
	}
	
	public String getPubDate() {
		return mPubDate;
	}

	public String getHeaderImageUrl() {
		if (!mParsed) {
			parseDescription(mDescription);
		}
		return mHeaderImageUrl;
	}
	
	public String getIconImageUrl() {
		if (!mParsed) {
			parseDescription(mDescription);
		}
		// Falls back to the header image when no right-aligned image was found.
		return mIconImageUrl.isEmpty() ? mHeaderImageUrl : mIconImageUrl;
	}
	
	public int getType() {
		return mType;
	}
	
	public String getPseudoBencodedArticle() {
		if (!mParsed) {
			// Parsing first ensures the encoded description and image URLs are the cleaned
			// versions.
			parseDescription(mDescription);
		}
		String pseudoBencodedArticle = "";
		pseudoBencodedArticle += String.valueOf(mTitle.length()) + ":" + mTitle;
		pseudoBencodedArticle += String.valueOf(mLink.length()) + ":" + mLink;
		pseudoBencodedArticle += String.valueOf(mAuthor.length()) + ":" + mAuthor;
		pseudoBencodedArticle += String.valueOf(mDescription.length()) + ":" + mDescription;
		pseudoBencodedArticle += String.valueOf(mPubDate.length()) + ":" + mPubDate;
		pseudoBencodedArticle += String.valueOf(mHeaderImageUrl.length()) + ":" + mHeaderImageUrl;
		pseudoBencodedArticle += String.valueOf(mIconImageUrl.length()) + ":" + mIconImageUrl;
		// The type is written with a fixed length prefix of 1.
		pseudoBencodedArticle += "1:" + String.valueOf(mType);
		return pseudoBencodedArticle;
	}
	
	/**
	 * Matches on title, author, description and date, but not the link. The description is used as
	 * stored, with no parsing.
	 */
	public boolean contains(CharSequence sequence) {
		return			mTitle.contains(sequence)
					||		mAuthor.contains(sequence)
						|| mDescription.contains(sequence)
						||	mPubDate.contains(sequence);
	}
	
	private void parseDescription(String description) {
		Document doc = Jsoup.parseBodyFragment(description);
		Log.v("parser", "IN: " + mLink + ", " + mTitle.hashCode() + ": " + doc.html());
		// A table wrapping exactly one image is replaced by that image, which takes on the table's
		// align value so the alignment checks below still find it.
		for (Element table: doc.select("table")) {
			Log.v("parser", "table: " + table.select("img").size() + " " + table.toString());
			String align = table.attr("align");
			if (table.select("img").size() == 1) {
				Log.v("parser", "table img: " + table.select("img").first().toString());
				table.select("img").first().attr("align", align);
				table.replaceWith(table.select("img").first());
			}
		}
		// Removing width and height lets the max-width style scale each image to its container.
		for (Element img: doc.select("img")) {
			img.attr("style", "max-width:100%");
			img.removeAttr("width");
			img.removeAttr("height");
			img.removeAttr("alt");
		}
		Log.v("parser", "MIDDLE: " + mTitle.hashCode() + ": " + doc.html());
		// The first centered image becomes the header and is tagged so that it can be removed from
		// the body below.
		if (doc.select("img[align=center]").size() > 0) {
			Elements centers = doc.select("img[align=center]");
			mHeaderImageUrl = centers.get(0).attr("src");
			centers.get(0).attr("id", "removeable");
			Log.v("parser", "first center img: " + mHeaderImageUrl + " " + centers.outerHtml());
		}
		// The first right-aligned image supplies the icon URL but stays in the body.
		if (doc.select("img[align=right]").size() > 0) {
			Elements rights = doc.select("img[align=right]");
			mIconImageUrl = rights.get(0).attr("src");
		}
		doc.select("img#removeable").remove();
		doc.select("iframe").remove();
		Log.v("parser", "OUT: " + mTitle.hashCode() + ": " + doc.html());
		// The cleaned HTML replaces the raw description, so later calls return the rewritten
		// markup.
		this.mDescription = doc.html();
		mParsed = true;
	}
}
