/*
 * Lazily creates and caches one HospitalDao backed by a DBHelper for the Context given first; any
 * later Context argument has no effect.
 */
package com.dorderio.xbb.dao;

import android.content.Context;

import com.tgb.lk.ahibernate.dao.impl.BaseDaoImpl;
import com.dorderio.xbb.db.DBHelper;
import com.dorderio.xbb.model.Hospital;

public class HospitalDao extends BaseDaoImpl<Hospital> {
	
	private static HospitalDao dao=null;
	private HospitalDao(Context context){
		super(new DBHelper(context));
	}
	public static HospitalDao getInstance(Context context){
		if(dao==null){
			dao=new HospitalDao(context);
		}
		return dao;
	}
}
