package com.raltelin.view.adapter;

import java.util.List;

import com.raltelin.view.catalog.GoodsProductActivity;

/**
 * 商品图片轮播适配器 (product_imgs离线时为null, 此时没有图片)
 */
public class ProductImageAdapter extends GalleryImageAdapter {

	public ProductImageAdapter(List<String> urls, GoodsProductActivity activity) {
		super(urls, activity, GoodsProductActivity.imagesCache);
	}
}
