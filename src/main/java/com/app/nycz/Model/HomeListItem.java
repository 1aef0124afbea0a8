/*
 * Plain holder for one home-list entry: a user, that user's images, a pay flag and a like count,
 * all set and read through accessors with no checks.
 */
package com.app.nycz.Model;

import java.util.ArrayList;

public class HomeListItem {
	
	/**
	 * Package-private, so classes in this package can skip the setters; both stay null until
	 * assigned.
	 */
	UserInfo user;
	ArrayList<ImgInfo> imgs;
	private int isPay;
	private int digNum;
	
	public UserInfo getUser() {
		return user;
	}
	public void setUser(UserInfo user) {
		this.user = user;
	}
	public ArrayList<ImgInfo> getImgs() {
		return imgs;
	}
	public void setImgs(ArrayList<ImgInfo> imgs) {
		this.imgs = imgs;
	}
	public int getIsPay() {
		return isPay;
	}
	public void setIsPay(int isPay) {
		this.isPay = isPay;
	}
	public int getDigNum() {
		return digNum;
	}
	public void setDigNum(int digNum) {
		this.digNum = digNum;
	}

}
