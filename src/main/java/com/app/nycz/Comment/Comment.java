/*
 * Holds app-wide constants and shared static state: the WeChat app id read by AppRegister, the
 * last stored coordinates, the cached user token and the server endpoints for the home list,
 * account, photo, payment and like requests.
 */
package com.app.nycz.Comment;

public class Comment {
	
	public static final String weichat_appid = "YOUR_WECHAT_APP_ID";//微信
	
	/**
	 * Both coordinates start at 0 and are plain statics, so every class in the process reads the
	 * same last-written pair.
	 */
	public static double latitude = 0;  //经纬度
	public static double longitude = 0;	
	/**
	 * Stays null until something stores a token, and is lost when the process ends because nothing
	 * here persists it.
	 */
	public static String token = null; 	//缓存用户token
	public static String home_list_URL = "https://www.app-server.example/api/home/list";
	public static String agree_URL = "https://www.app-server.example/Agreement.html";	
	public static String send_msg_URL = "https://www.app-server.example/api/account/snssend";//验证码
	public static String login_URL = "https://www.app-server.example/api/account/login";//登录
	public static String userinfo_URL = "https://www.app-server.example/api/account/detail";//获取用户信息
	public static String updateOld_URL = "https://www.app-server.example/api/account/age";//更新年龄
	public static String updatePrice_URL = "https://www.app-server.example/api/account/price";//更新价格接口
	public static String updateHeight_URL = "https://www.app-server.example/api/account/height";//更新身高接口
	public static String deletepic_URL = "https://www.app-server.example/api/photo/deleteprc";//删除照片
	public static String upload_URL = "https://www.app-server.example/api/photo/upload";//上传图片
	/**
	 * Payment notification endpoints, one for WeChat Pay and one for Alipay.
	 */
	public static String payWechat_URL = "https://www.app-server.example/pay/notify/wx";
	public static String alipay_URL = "https://www.app-server.example/pay/notify/url";	
	public static String dig_URL = "https://www.app-server.example/api/home/dig";//点赞接口
	
	
}
