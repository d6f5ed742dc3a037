/*
 * Holds one question with its title, id, article list and tag list, filled from an HTTP
 * QuestionInfo.
 */
package com.jalsalin.module;

import com.jalsalin.utils.http.HttpResponseData;

import java.util.ArrayList;

public class Question {
	public ArrayList<Article> articleList = new ArrayList<Article>();
	public ArrayList<HttpResponseData.TagInfo> tagList = new ArrayList<HttpResponseData.TagInfo>();

	public String title;

	/**
	 * Stays -1 until parseHttpInfo runs, which marks a question not yet loaded.
	 */
	public int id = -1;

	/**
	 * Replaces title, id and tags in full. Articles are replaced only when the response has an
	 * article list.
	 */
	public void parseHttpInfo(HttpResponseData.QuestionInfo info) {
		this.title = info.title;
		this.id = info.id;

		ArrayList<HttpResponseData.ArticleItem> list = info.articleList;
		// With a null article list, the articles already held are kept rather than cleared.
		if (list != null) {
			this.articleList.clear();
			for (HttpResponseData.ArticleItem item : list) {
				this.articleList.add(new Article(item));
			}
		}

		ArrayList<HttpResponseData.TagInfo> tags = info.tagList;
		// Tags are cleared before the null check, so a null tag list leaves the question with no
		// tags.
		this.tagList.clear();
		if (tags != null) {
			for (HttpResponseData.TagInfo item : tags) {
				this.tagList.add(item);
			}
		}
	}

	/**
	 * Appends articles without clearing, for loading later pages. A null list adds nothing.
	 */
	public void addArticleListByHttpInfo(HttpResponseData.QuestionInfo info) {

		ArrayList<HttpResponseData.ArticleItem> list = info.articleList;
		if (list != null) {
			for (HttpResponseData.ArticleItem item : list) {
				this.articleList.add(new Article(item));
			}
		}

	}

	public void addArticleItem(Article item) {
		this.articleList.add(item);
	}

}
