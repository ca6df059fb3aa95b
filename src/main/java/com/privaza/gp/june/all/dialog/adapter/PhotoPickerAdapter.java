package com.privaza.gp.june.all.dialog.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privaza.gp.june.all.dialog.PhotoPickerDialog;

import java.util.ArrayList;

/**
 * listView的适配器
 */
public class PhotoPickerAdapter  extends BaseAdapter {

	private Context context;
	private ArrayList<String> items;

	/**
	 * The caller's list is kept by reference, not copied.
	 */
	public PhotoPickerAdapter(Context context,ArrayList<String> items) {
		this.items = items;
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			holder=new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(PhotoPickerDialog.getResourceId(context,
			"off_item_dialog", "layout"), null);

			holder.label=convertView.findViewById(PhotoPickerDialog.getResourceId(context,
			"tv_dialog", "id"));// 通过id找到条目
			convertView.setTag(holder);//把每个item的内容存入标签中，View数据结构，提交效率
		}else{
			holder=(ViewHolder) convertView.getTag();
		}


		// The background is set on every bind, not only on inflate, because a recycled view may
		// have shown another position. The first row gets the top selector, the last the bottom
		// one, and the rest the middle one. With a single item, position 0 wins, so it uses the
		// top drawable.
		if(position==0){
			holder.label.setBackgroundResource(PhotoPickerDialog.getResourceId(context,
			"off_dialog_selector_top", "drawable"));
		}else if(position==getCount()-1){
			holder.label.setBackgroundResource(PhotoPickerDialog.getResourceId(context,
			"off_dialog_selector_bottom", "drawable"));
		}else{
			holder.label.setBackgroundResource(PhotoPickerDialog.getResourceId(context,
					"off_dialog_selector", "drawable"));// 选择项由selector显示
		}
		holder.label.setText(items.get(position));// 设置条目的文字信息
		return convertView;
	}


	/**
	 * Caches the row's TextView so findViewById runs only when a row is inflated.
	 */
	class ViewHolder {//条目上的分类选项
		TextView label;
	}
}
