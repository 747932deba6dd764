package com.raltelin.view.adapter;

import java.util.HashMap;
import java.util.List;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * 轮播大图适配器(首页/TV/商品图片共用): 每个URL一张铺满Gallery的图片,
 * 加载完成前显示imagesCache中的"background_non_load", 加载完成的图片按URL存入imagesCache.
 */
class GalleryImageAdapter extends BaseAdapter {

	private List<String> urls;
	private Context context;
	private HashMap<String, Bitmap> imagesCache;

	GalleryImageAdapter(List<String> urls, Context context, HashMap<String, Bitmap> imagesCache) {
		this.urls = urls;
		this.context = context;
		this.imagesCache = imagesCache;
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
	}

	public int getCount() {
		return urls == null ? 0 : urls.size();
	}

	public Object getItem(int position) {
		return urls.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setLayoutParams(new Gallery.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		String url = urls.get(position);
		Bitmap image = imagesCache.get(url);
		if (image != null) {
			imageView.setImageBitmap(image);
		} else {
			// 先显示默认图片, 异步加载完成后替换并缓存
			imageView.setImageBitmap(imagesCache.get("background_non_load"));
			ImageLoader.getInstance().displayImage(url, imageView, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					imagesCache.put(imageUri, loadedImage);
				}
			});
		}
		return imageView;
	}
}
