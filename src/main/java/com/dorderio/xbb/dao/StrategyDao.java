/*
 * Returns a shared StrategyDao, constructing it over a new DBHelper only when none exists yet, so
 * only the first Context is used.
 */
package com.dorderio.xbb.dao;

import android.content.Context;

import com.tgb.lk.ahibernate.dao.impl.BaseDaoImpl;
import com.dorderio.xbb.db.DBHelper;
import com.dorderio.xbb.model.Strategy;

public class StrategyDao extends BaseDaoImpl<Strategy> {

	private static StrategyDao dao=null;
	private StrategyDao(Context context){
		super(new DBHelper(context));
	}
	public static StrategyDao getInstance(Context context){
		if(dao==null){
			dao=new StrategyDao(context);
		}
		return dao;
	}
}
