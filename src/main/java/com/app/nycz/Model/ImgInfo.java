/*
 * Describes one photo by photo id, owner id, image address and creation date, built either from
 * explicit values or from a JSON object.
 */
package com.app.nycz.Model;

import org.json.JSONObject;

public class ImgInfo {
	
	private int pid;
	private int uid;
	private String imageUrl;
	private String createDate;
	
	public ImgInfo(int pid,int uid,String imgUrl,String date){
		this.pid = pid;
		this.uid = uid;
		this.imageUrl = imgUrl;
		this.createDate = date;
	}
	
	/**
	 * Reads pid, uid, imageUrl and createDate in that order; a missing or mistyped key throws, the
	 * exception is only printed, and that field and all later ones keep their defaults (0 or
	 * null).
	 */
	public ImgInfo(JSONObject json){
		try {
			this.pid = json.getInt("pid");
			this.uid = json.getInt("uid");
			this.imageUrl = json.getString("imageUrl");
			this.createDate= json.getString("createDate");
		} catch (Exception e) {			
			e.printStackTrace();
		}		
	}
	
	public void setImageUrl(String imgUrl){
		this.imageUrl = imgUrl;
	}
	
	public void setPid(int pid) {
		this.pid = pid;
	}
	
	public void setUid(int uid) {
		this.uid = uid;
	}
	
	public String getImageUrl(){
		return imageUrl;
	}
	
	public int getUid() {
		return uid;
	}
	
	public int getPid() {
		return pid;
	}
	
	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

}
