/*
 * Robolectric tests of Article. They check its round trip through getPseudoBencodedArticle and the
 * string constructor, equality by link alone, and which fields contains searches. They also check
 * how the description is split into a header image, an icon image and a trimmed body.
 */
package com.dalvavan.torchlib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

	/**
	 * The title holds colons and digits and the author is empty, values that a round trip through
	 * the encoded form must keep intact.
	 */
	private static Article article(String link, String description) {
		Article article = new Article();
		article.setTitle("12:30 Main: event 3");
		article.setLink(link);
		article.setAuthor("");
		article.setDescription(description);
		article.setPubDate("Tue, 15 Dec 2026 18:30:00 GMT");
		return article;
	}

	@Test
	public void pseudoBencodedArticleReadsBackWithColonsAndDigits() {
		Article stored = article("http://localhost:8765/a:1", "<p>4:2 won</p><img src=\"h.png\" align=\"center\">");
		Article read = new Article(stored.getPseudoBencodedArticle());
		assertEquals("12:30 Main: event 3", read.getTitle());
		assertEquals("http://localhost:8765/a:1", read.getLink());
		assertEquals("", read.getAuthor());
		// The time and zone are dropped from the publication date when the article is read back.
		assertEquals("Tue, 15 Dec 2026", read.getPubDate());
		assertEquals(stored.getDescription(), read.getDescription());
		// The header image is found again from the centred img in the read-back description.
		assertEquals("h.png", read.getHeaderImageUrl());
		assertEquals(stored.deepHashCode(), read.deepHashCode());
	}

	@Test
	public void articlesAreEqualByTheirLinkAlone() {
		Article one = article("http://localhost:8765/1", "one");
		Article sameLink = article("http://localhost:8765/1", "other");
		sameLink.setTitle("Another title");
		// Title and description differ, yet the articles are equal and hash alike, so hash-based
		// collections treat them as one.
		assertEquals(one, sameLink);
		assertEquals(one.hashCode(), sameLink.hashCode());
		assertNotEquals(one, article("http://localhost:8765/2", "one"));
	}

	@Test
	public void containsSearchesTitleAuthorDescriptionAndDateButNotTheLink() {
		Article article = article("http://localhost:8765/hidden", "<p>champion</p>");
		article.setAuthor("Staff Writer");
		assertTrue(article.contains("Main"));
		assertTrue(article.contains("Staff"));
		assertTrue(article.contains("champion"));
		assertTrue(article.contains("Dec 2026"));
		// The link text is never searched.
		assertFalse(article.contains("hidden"));
	}

	@Test
	public void headerIsTheFirstCentredImageAndTheIconTheRightOneOrElseTheHeader() {
		// The first centred image sits inside a centred table; "second.png" is also centred, and
		// "icon.png" is aligned right.
		Article article = article("http://localhost:8765/1",
				"<table align=\"center\"><tr><td><img src=\"header.png\" width=\"600\" height=\"300\" alt=\"x\"></td></tr></table>"
				+ "<img src=\"second.png\" align=\"center\"><img src=\"icon.png\" align=\"right\" width=\"80\">"
				+ "<iframe src=\"video.html\"></iframe>");
		assertEquals("header.png", article.getHeaderImageUrl());
		assertEquals("icon.png", article.getIconImageUrl());
		String body = article.getDescription();
		// The header image, its table, the iframe and the width and alt attributes are all
		// stripped from the body.
		assertFalse(body, body.contains("header.png") || body.contains("<table") || body.contains("iframe")
				|| body.contains("width=") || body.contains("alt="));
		// The remaining images stay, with a max-width:100% style added.
		assertTrue(body, body.contains("second.png") && body.contains("icon.png") && body.contains("max-width:100%"));

		// With no right-aligned image, the icon falls back to the header image.
		assertEquals("header.png", article("http://localhost:8765/2",
				"<img src=\"header.png\" align=\"center\"><p>text</p>").getIconImageUrl());
	}
}
