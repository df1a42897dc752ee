package com.torvivex.client.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The images of a deal, handed to the image browser.
 */
public class ImgListBean implements Serializable {
	private final ArrayList<PostDetailTypeBean> imgList;

	public ImgListBean(List<PostDetailTypeBean> imgList) {
		// Copies the list, so later changes to the caller's list do not reach this bean. A null
		// list throws.
		this.imgList = new ArrayList<PostDetailTypeBean>(imgList);
	}

	public List<PostDetailTypeBean> getImgList() {
		return imgList;
	}
}
