/*
 * Pairs a numeric id with a display name for one option.
 */
package com.jalsalin.module;

public class QualityOptionItem {
	public String name;
	public int id;
	public QualityOptionItem(int id, String name) {
		this.id = id;
		this.name = name;
	}
}
