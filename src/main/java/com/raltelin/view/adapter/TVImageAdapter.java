package com.raltelin.view.adapter;

import java.util.List;

import com.raltelin.view.HomeTVActivity;

/**
 * TV购物轮播大图适配器
 */
public class TVImageAdapter extends GalleryImageAdapter {

	public TVImageAdapter(List<String> urls, HomeTVActivity activity) {
		super(urls, activity, activity.imagesCache);
	}
}
