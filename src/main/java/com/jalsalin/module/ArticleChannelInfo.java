/*
 * Holds an article channel's name and its article count as a string.
 */
package com.jalsalin.module;

public class ArticleChannelInfo {
	public String counts = "0"; // 文章总数
	public String name = ""; // 文章栏目
}
