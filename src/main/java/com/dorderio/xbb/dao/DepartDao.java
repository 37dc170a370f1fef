/*
 * Holds a single DepartDao, created on first request with a DBHelper for the first Context passed
 * in; later getInstance calls return it unchanged.
 */
package com.dorderio.xbb.dao;

import android.content.Context;

import com.tgb.lk.ahibernate.dao.impl.BaseDaoImpl;
import com.dorderio.xbb.db.DBHelper;
import com.dorderio.xbb.model.Depart;

public class DepartDao extends BaseDaoImpl<Depart> {
	
	private static DepartDao dao=null;
	private DepartDao(Context context){
		super(new DBHelper(context));
	}
	public static DepartDao getInstance(Context context){
		if(dao==null){
			dao=new DepartDao(context);
		}
		return dao;
	}
}
