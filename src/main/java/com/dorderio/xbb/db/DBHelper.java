/*
 * Configures the database helper used by the DAOs: the file name, schema version 3 and the five
 * model classes are passed to the base helper's constructor on every construction.
 */
package com.dorderio.xbb.db;

import android.content.Context;

import com.tgb.lk.ahibernate.util.MyDBHelper;
import com.dorderio.xbb.model.ConsultMessage;
import com.dorderio.xbb.model.Depart;
import com.dorderio.xbb.model.Hospital;
import com.dorderio.xbb.model.ImageUrl;
import com.dorderio.xbb.model.Strategy;

public class DBHelper extends MyDBHelper {
	private static final String DBNAME = "ylxs.db";
	private static final int DBVERSION = 3;
	private static final Class<?>[] clazz = { 
		Strategy.class,ImageUrl.class,Depart.class
		,Hospital.class,ConsultMessage.class
	};

	public DBHelper(Context context) {
		super(context, DBNAME, null, DBVERSION, clazz);
	}

}
