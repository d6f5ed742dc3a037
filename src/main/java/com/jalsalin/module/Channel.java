/*
 * Plain holder for an article channel's type, id and display name; all fields are public and can
 * be changed after construction.
 */
package com.jalsalin.module;

/**
 * 文章频道：类型、频道 id 和显示名称。
 */
public class Channel {

	public int type;
	public int id;
	public String name;

	public Channel(int type, int id, String name) {
		this.type = type;
		this.id = id;
		this.name = name;
	}
}
