/*
 * Holds one person's listing as the server sends it in JSON. The constructor copies nine fields,
 * and afterwards only the dig and bury counts can change.
 */
package com.app.nycz.Model;

import org.json.JSONObject;

public class UserInfo {
	
	private int uid;
	private int age;
	private int height;
	private int price;
	private String phone;
	private double distance;	//米
	private String createDate;
	private int digCount;
	private int buryCount;
	
	public UserInfo(JSONObject json){
		// The keys are read in order inside one try, so a missing or mistyped key stops the
		// reading there. That field and every later one keep their defaults (0, 0.0 or null), and
		// the caller gets no exception.
		try {
			this.uid = json.getInt("uid");
			this.age = json.getInt("age");
			this.height = json.getInt("height");
			this.price = json.getInt("price");
			this.phone = json.getString("phone");
			this.distance = json.getDouble("distance");
			this.createDate = json.getString("createDate");
			this.digCount = json.getInt("digCount");
			this.buryCount = json.getInt("buryCount");
		} catch (Exception e) {			
			e.printStackTrace();
		}		
	}
	
	public int getUid() {
		return uid;
	}
	
	public int getAge() {
		return age;
	}
	
	public int getHeight() {
		return height;
	}
	
	public int getPrice() {
		return price;
	}
	
	public String getPhone() {
		return phone;
	}
	
	public double getDistance() {
		return distance;
	}
	
	/**
	 * Returns createDate exactly as the server sent it; nothing is formatted here.
	 */
	public String getDateFromat() {
		return createDate;
	}
	
	public int getDigCount() {
		return digCount;
	}

	public void setDigCount(int digCount) {
		this.digCount = digCount;
	}
	
	public int getBuryCount() {
		return buryCount;
	}

	public void setBuryCount(int buryCount) {
		this.buryCount = buryCount;
	}

}
