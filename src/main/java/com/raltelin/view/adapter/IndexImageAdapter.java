package com.raltelin.view.adapter;

import java.util.List;

import com.raltelin.view.HomeIndexActivity;

/**
 * 首页轮播大图适配器
 */
public class IndexImageAdapter extends GalleryImageAdapter {

	public IndexImageAdapter(List<String> urls, HomeIndexActivity activity) {
		super(urls, activity, activity.imagesCache);
	}
}
