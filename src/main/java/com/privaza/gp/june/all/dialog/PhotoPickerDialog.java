package com.privaza.gp.june.all.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.privaza.gp.june.all.dialog.adapter.PhotoPickerAdapter;

import java.util.ArrayList;

/**
 * AlertDialog类，适合于与后台的选项表
 */
public class PhotoPickerDialog {
	private AlertDialog dialog;
	private ListView listView;

	/**
	 * 显示弹窗
	 * @param context
	 * @param dialogbuttons dialog显示的条目
	 */
	public void show(Context context, ArrayList<String> dialogbuttons) {
		dialog = new AlertDialog.Builder(context).create();//AlertDialog.Builder
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		LayoutInflater inflater = LayoutInflater.from(context);
		View contentView = inflater.inflate(
				getResourceId(context,"off_dialog_photo_pager","layout"), null);
		// setContentView comes after show() so the layout the AlertDialog installs on its first
		// show does not replace this view.
		dialog.show();
		dialog.setContentView(contentView);// 设置布局
		dialog.getWindow().setGravity(Gravity.CENTER);// 设置弹窗的位置，居中
		dialog.getWindow().setBackgroundDrawableResource(getResourceId(context,"off_bg_dialog","drawable"));// 设置背景
		// listView is only set here, so setOnItemClickListener() before show() hits a null field.
		listView=contentView.findViewById(getResourceId(context,"dialog_lv","id"));

		PhotoPickerAdapter adapter = new PhotoPickerAdapter(context,dialogbuttons);// listView的适配器
		listView.setAdapter(adapter);
	}

	/**
	 * Call only after show(); listView is null until then.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener){
		listView.setOnItemClickListener(onItemClickListener);
	}
	/**
	 * Call only after show(); dialog is null until then.
	 */
	public void dismiss() {
		dialog.dismiss();
	}

	/**
	 * 通过resouce名称获得ID
	 * @param context 上下文
	 * @param name 名称
	 * @param type 类型：layout、id、drawable等
	 *
	 * @return 资源id
	 */
	public static int getResourceId(Context context, String name, String type) {
		int id = 0;
		try {
			id = context.getApplicationContext().getResources()
					.getIdentifier(name, type, context.getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}
}
