package com.raltelin.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import android.util.Log;

/**
 * 读取并解析XML
 */
public class XMLParser {

	private static final String TAG = "XMLParser";

	/**
	 * GET取得XML文本, 失败返回null
	 */
	public static String getXmlFromUrl(String url) {
		try {
			return new String(HttpUtil.doGet(url), "UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "getXmlFromUrl " + url, e);
			return null;
		}
	}

	/**
	 * 解析XML文本, 失败返回null
	 */
	public Document getDomElement(String xml) {
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			return db.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			Log.e(TAG, "getDomElement", e);
			return null;
		}
	}

	/**
	 * 第一个tag子节点的文本, 没有则为""
	 */
	public String getValue(Element item, String tag) {
		NodeList n = item.getElementsByTagName(tag);
		if (n.getLength() == 0) {
			return "";
		}
		return n.item(0).getTextContent();
	}

}
