/*
 * Keeps one lazily built ConsultMessage DAO: the first getInstance call's Context creates its
 * DBHelper, and later Contexts are ignored.
 */
package com.dorderio.xbb.dao;

import android.content.Context;

import com.tgb.lk.ahibernate.dao.impl.BaseDaoImpl;
import com.dorderio.xbb.db.DBHelper;
import com.dorderio.xbb.model.ConsultMessage;

public class ConsultMessageDao extends BaseDaoImpl<ConsultMessage>{
	
	private static ConsultMessageDao dao=null;
	private ConsultMessageDao(Context context){
		super(new DBHelper(context));
	}
	public static ConsultMessageDao getInstance(Context context){
		if(dao==null){
			dao=new ConsultMessageDao(context);
		}
		return dao;
	}
}
