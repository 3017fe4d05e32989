package com.pelrotia.vantop.common.weiboapi;

/**
 * 应用申请的APPKEY及应用相对应的权限，第三方开发者如果使用此demo，只需要将APPKEY替换成自己的应用
 * 
 * 
 */
public interface Constants {

	// 微博 Open API 的appkey
	String APP_KEY = "YOUR_WEIBO_APP_KEY";

	// 当前应用的回调页，第三方应用可以使用自己的回调页。
	// 注：也可以在新浪微博客户端登录后，查看"我的应用－我创建的应用－应用详情－应用信息"中的"高级信息-授权设置-应用回调地址"
	String REDIRECT_URL = "http://www.vendor.example/";
	// 授权验证所需的scope,请使用逗号分隔
	String SCOPE = "email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,"
			+ "statuses_to_me_read,follow_app_official_microblog,"
			+ "invitation_write";

}
