package com.torvivex.client.bean;

import java.io.Serializable;

/**
 * One element of a deal's detail: a text, or an image whose URL is msg.
 */
public class PostDetailTypeBean implements Serializable {
	public static final String TYPE_IMAGE = "img";
	/**
	 * Either text or an image URL. Nothing in this class records which one it is.
	 */
	private final String msg;

	public PostDetailTypeBean(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}
}
