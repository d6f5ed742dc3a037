/*
 * Holds one push message: numeric ids, type and time, text title and content, a contacted flag,
 * and an untyped custom payload.
 */
package com.jalsalin.module;

public class PushMsgKeyInfo {
	public int id = 0;
    public int type = 0;
    public String title = "";
    public String content = "";
    public int time = 0;
    public int isContacted = 0;
    
    /**
     * Typed as Object, so readers must cast it to whatever the push source supplied.
     */
    public Object customContent;
    /**
     * Each argument overwrites the field initializers above, so a null title or content passed
     * here stays null.
     */
    public PushMsgKeyInfo(int id, int type, String title, String content,
			int time, int isContacted,Object customContent) {
		super();
		this.id = id;
		this.type = type;
		this.title = title;
		this.content = content;
		this.time = time;
		this.isContacted = isContacted;
		this.customContent=customContent;
	}
}
