package com.raltelin.util;

import java.io.IOException;

/**
 * 文件读取
 */
public class FilesUtil {

	/**
	 * 下载图片, 返回字节
	 */
	public static byte[] readImage(String url) throws IOException {
		return HttpUtil.doGet(url);
	}

}
