/*
 * Holds what Gson reads from an article's JSON: a top-level result object with id, title, url,
 * content and publication date, plus the minisite's name and the author's ukey. Nothing in these
 * classes writes the fields, so their values come only from Gson.
 */
package com.caldevik.guokereader.data.result.content;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the article JSON (apis.guokr.com/minisite/article/{id}.json); the same JSON is
 * cached in the Content table.
 */
public class Article {
	private Result result;

	public Result getResult() {
		return result;
	}

	public static class Result {
		private Long id;
		private String title;
		private String url;
		private String content;
		/**
		 * Maps the JSON key date_published onto this camel-case field; every other field takes its
		 * JSON name exactly as spelled.
		 */
		@SerializedName("date_published")
		private String datePublished;
		private Minisite minisite;
		private Author author;

		public Long getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public String getUrl() {
			return url;
		}

		public String getContent() {
			return content;
		}

		public String getDatePublished() {
			return datePublished;
		}

		public Minisite getMinisite() {
			return minisite;
		}

		public Author getAuthor() {
			return author;
		}
	}

	public static class Minisite {
		private String name;

		public String getName() {
			return name;
		}
	}

	public static class Author {
		private String ukey;

		public String getUkey() {
			return ukey;
		}
	}
}
