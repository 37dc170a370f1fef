/*
 * Backs a grid of images in which position 0 is always an add-picture button and every later
 * position shows a picture. Two lists are kept in step by index: list holds URLs and dirs holds
 * local file paths. getView uses the local file when it exists and otherwise loads the URL through
 * the Volley ImageLoader, with a placeholder shown while loading and on failure. delete removes
 * the same index from both lists so they stay aligned.
 */
package com.dorderio.xbb.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.dorderio.xbb.R;
import com.dorderio.xbb.util.YMBBUtil;

import java.io.File;
import java.util.List;

public class AddImageGridAdapter extends BaseAdapter {

	private List<String> list;
	private List<String> dirs;
	private Context context;
	protected RequestQueue mQueue;
	private ImageLoader mImageLoader;

	public AddImageGridAdapter(List<String> list,List<String> dirs, Context context,
			RequestQueue mQueue, ImageLoader mImageLoader) {
		this.list = list;
		this.dirs = dirs;
		this.context = context;
		this.mQueue = mQueue;
		this.mImageLoader = mImageLoader;
	}

	@Override
	public int getCount() {

		return list.size();
	}

	public void addToList(String url){
		list.add(url);
	}

	public void setList(List<String> list) {
		this.list = list;
	}

	public void setDirs(List<String> dirs) {
		this.dirs = dirs;
	}
	
	/**
	 * Each list is trimmed only if it is long enough, so a dirs list shorter than list doesn't
	 * throw.
	 */
	public void delete(int position){
		if(list.size() > position)
			list.remove(position);
		if(dirs.size() > position)
			dirs.remove(position);
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end return null instead of throwing; getUrl and getDir follow the
		// same rule.
		return (position < list.size() ? list.get(position) :null);
	}
	
	public String getUrl(int position) {
		return (position < list.size() ? list.get(position) :null);
	}
	
	public String getDir(int position) {
		return (position < dirs.size() ? dirs.get(position) :null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.add_image_item, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.iv_add);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Log.i("xbb_tag", "position : " + position);
		// 第一项为添加图片按钮
		if (position == 0) {
			holder.imageView.setImageResource(R.drawable.add_pic);
		} else {
			String s = list.get(position);
			// A local path at this index takes priority over the URL, as long as its file still
			// exists.
			if(dirs != null && dirs.size() > position){
				String dir = dirs.get(position);
				File file = new File(dir);
				if(file.exists()){
					Log.i("xbb_tag", "adapter dir : " + dirs.get(position));
					// The bitmap comes from YMBBUtil.compressBySize with 450 and 800 as its size
					// arguments, the same bounds passed to the network load below.
					holder.imageView.setImageBitmap(YMBBUtil.compressBySize(dir,
							450, 800));
				}else{
					// A null URL with no usable file shows the placeholder directly, and no
					// request is made.
					if(s == null){
						holder.imageView.setImageResource(R.drawable.hos_image);
					}else{
						ImageLoader.ImageListener listener = ImageLoader.getImageListener(
								holder.imageView, R.drawable.hos_image, R.drawable.hos_image);
						// Volley decodes the response to at most 450 wide and 800 high; the
						// placeholder covers both the loading and the error states.
						mImageLoader.get(s, listener,450,800);
					}
				}
			}else{
				if(s == null){
					holder.imageView.setImageResource(R.drawable.hos_image);
				}else{
					ImageLoader.ImageListener listener = ImageLoader.getImageListener(
							holder.imageView, R.drawable.hos_image, R.drawable.hos_image);
					mImageLoader.get(s, listener,450,800);
				}
			}
			
		}

		return convertView;
	}

	class ViewHolder {
		ImageView imageView;
	}

}
