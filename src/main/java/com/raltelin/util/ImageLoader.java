package com.raltelin.util;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.raltelin.R;

/**
 * 列表图片异步加载(内存和文件缓存), 使用Universal Image Loader
 */
public class ImageLoader {

	private com.nostra13.universalimageloader.core.ImageLoader loader;

	private DisplayImageOptions options;

	public ImageLoader(Context context) {
		loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		if (!loader.isInited()) {
			loader.init(ImageLoaderConfiguration.createDefault(context));
		}
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_stub)
				.showImageOnFail(R.drawable.ic_stub)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}

	public void DisplayImage(String url, ImageView imageView) {
		loader.displayImage(url, imageView, options);
	}

}
