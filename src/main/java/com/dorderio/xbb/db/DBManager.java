/*
 * Gathers the per-model DAOs behind one facade for strategies, image URLs, departments, hospitals
 * and consult messages. Inserts and reads go through the DAO singletons, while bulk deletes run
 * raw SQL on a separate DBHelper, so those table names must match the tables the model classes map
 * to. Consult messages also get per-consultation queries and an update-or-insert keyed by
 * messageId.
 */
package com.dorderio.xbb.db;

import android.content.Context;

import com.dorderio.xbb.dao.ConsultMessageDao;
import com.dorderio.xbb.dao.DepartDao;
import com.dorderio.xbb.dao.HospitalDao;
import com.dorderio.xbb.dao.ImageUrlDao;
import com.dorderio.xbb.dao.StrategyDao;
import com.dorderio.xbb.model.ConsultMessage;
import com.dorderio.xbb.model.Depart;
import com.dorderio.xbb.model.Hospital;
import com.dorderio.xbb.model.ImageUrl;
import com.dorderio.xbb.model.Strategy;

import java.util.List;

public class DBManager {
	private StrategyDao strategyDao;
	private ImageUrlDao imageUrlDao;
	private HospitalDao hospitalDao;
	private DepartDao departDao;
	private ConsultMessageDao messageDao;
	private DBHelper helper;
	public DBManager(Context context){
		this.strategyDao=StrategyDao.getInstance(context);
		this.imageUrlDao=ImageUrlDao.getInstance(context);
		this.hospitalDao=HospitalDao.getInstance(context);
		this.departDao=DepartDao.getInstance(context);
		this.messageDao=ConsultMessageDao.getInstance(context);
		// Used only for the raw DELETE statements below; reads and writes go through the DAOs.
		this.helper=new DBHelper(context);
	}
	
	public int addStrategy(Strategy strategy){
		// The insert result is narrowed from long to int, so a value above Integer.MAX_VALUE would
		// wrap.
		return (int)strategyDao.insert(strategy);
	}
	public List<Strategy> getStrategys(){
		return strategyDao.find();
	}
	public void deleteStrategys() {
		helper.getWritableDatabase().execSQL("DELETE FROM ylxs_strategy");
	}

	
	//图片
	public int addImageUrl(ImageUrl imageUrl){
		return (int)imageUrlDao.insert(imageUrl);
	}
	public List<ImageUrl> getImageUrls(){
		return imageUrlDao.find();
	}
	public void deleteImageUrls() {
		helper.getWritableDatabase().execSQL("DELETE FROM ylxs_imageurl");
	}
	
	//科室
	public int addDepart(Depart depart){
		return (int)departDao.insert(depart);
	}
	public List<Depart> getDeparts(){
		return departDao.find();
	}
	public void deleteDeparts() {
		helper.getWritableDatabase().execSQL("DELETE FROM ylxs_depart");
	}
	
	//医院
	public int addHospital(Hospital hospital){
		return (int)hospitalDao.insert(hospital);
	}
	public List<Hospital> getHospitals(){
		return hospitalDao.find();
	}
	public void deleteHospitals() {
		helper.getWritableDatabase().execSQL("DELETE FROM ylxs_hospital");
	}
	
	//动态消息
	public int addMessage(ConsultMessage message){
		return (int)messageDao.insert(message);
	}
	public List<ConsultMessage> getMessages(){
		return messageDao.find();
	}
	public List<ConsultMessage> getMessagesById(String id){
		// Selects rows whose consultId equals id, oldest time first.
		return messageDao.find(null, " consultId = ? ",
				new String[] { id }, null, null, "time asc", null);
	}
	public void updateMessage(ConsultMessage message){
		// Looks up a stored row with the same messageId; a match turns this call into an update,
		// otherwise the message is inserted.
		List<ConsultMessage> list=messageDao.find(null, " messageId = ? ", 
				new String[]{ message.getMessageId() }, null, null, null, null);
		if(list.size()>0){
			// Copying the stored local id makes the update hit the existing row, and copying
			// hasRead keeps the read flag from being overwritten by the incoming message. If
			// several rows share the messageId, only the first is used.
			message.setId(list.get(0).getId());
			message.setHasRead(list.get(0).getHasRead());
			messageDao.update(message);
		}else{
			messageDao.insert(message);
		}
	}
	public void deleteMessages() {
		helper.getWritableDatabase().execSQL("DELETE FROM consult_message");
	}
	public void deleteMessagesById(String id){
		List<ConsultMessage> consultMessages=messageDao.find(null, " consultId = ? ",
				new String[] { id }, null, null, null, null);
		// Deletes matching rows one at a time by local id; an empty result deletes nothing.
		for(ConsultMessage consultMessage:consultMessages){
			messageDao.delete(consultMessage.getId());
		}
	}
}
