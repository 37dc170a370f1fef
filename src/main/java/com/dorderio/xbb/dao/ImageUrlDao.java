/*
 * Supplies the one ImageUrlDao instance, built on the first getInstance call from that call's
 * Context and reused for every later call.
 */
package com.dorderio.xbb.dao;

import android.content.Context;

import com.tgb.lk.ahibernate.dao.impl.BaseDaoImpl;
import com.dorderio.xbb.db.DBHelper;
import com.dorderio.xbb.model.ImageUrl;

public class ImageUrlDao extends BaseDaoImpl<ImageUrl> {
	
	private static ImageUrlDao dao=null;
	private ImageUrlDao(Context context){
		super(new DBHelper(context));
	}
	public static ImageUrlDao getInstance(Context context){
		if(dao==null){
			dao=new ImageUrlDao(context);
		}
		return dao;
	}
}
