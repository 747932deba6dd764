package com.raltelin.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件读取
 */
public class FilesUtil {

	/**
	 * 下载图片, 返回字节
	 */
	public static byte[] readImage(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			return HttpUtil.readAll(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

}
