/*
 * One saved block program, as an immutable value built from a database row or before one exists.
 */
package com.zennolor.robot.entity;

/**
 * One saved block program: a row of scratch_tbl.
 */
public class ScratchItem {

	private long id;
	private String name;
	private String content;
	private String img_url;
	private String modify_time;

	public ScratchItem(long id, String name, String content, String img_url, String modify_time) {
		this.id = id;
		this.name = name;
		this.content = content;
		this.img_url = img_url;
		this.modify_time = modify_time;
	}

	/**
	 * This form leaves id at 0.
	 */
	public ScratchItem(String name, String content, String img_url, String modify_time) {
		this.name = name;
		this.content = content;
		this.img_url = img_url;
		this.modify_time = modify_time;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}

	public String getImg_url() {
		return img_url;
	}
}
