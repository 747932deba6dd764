package com.raltelin.view.adapter;

import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raltelin.view.more.MyListItem;

/**
 * 下拉框适配器: 显示MyListItem的名称, 顺序与list一致
 */
public class MySpinnerAdapter extends BaseAdapter {

	private List<MyListItem> list;
	private LayoutInflater mInflater;

	public MySpinnerAdapter(Context context, List<MyListItem> list) {
		this.list = list;
		this.mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return bindName(position, convertView, parent, android.R.layout.simple_spinner_item);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bindName(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
	}

	private View bindName(int position, View convertView, ViewGroup parent, int resource) {
		TextView tv = (TextView) (convertView == null ? mInflater.inflate(resource, parent, false) : convertView);
		tv.setText(list.get(position).getName());
		return tv;
	}
}
