/*
 * Opens the Weibo client's share screen with a fixed webpage message through the Weibo share SDK.
 * sendSingleMessage first calls initWeibo, which creates the SDK API with the app key from
 * Constants, registers the app and keeps the API in a static field. It then wraps the
 * WebpageObject built by getWebpageObj in a WeiboMessage. That message goes into a
 * SendMessageToWeiboRequest, and the request is sent with the calling activity.
 */
package com.pelrotia.vantop.common.weiboapi;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;

/**
 * 第三方应用发送请求消息到微博，唤起微博分享界面。
 */
public class WBShareActivity implements View.OnClickListener, IWeiboHandler.Response {
	private CheckBox mTextCheckbox;
	private CheckBox mImageCheckbox;
	private ImageView mImageView;
	private Button mSharedBtn;
	private TextView mTitleView;

	/**
	 * Static and shared by every caller, and replaced on each initWeibo call. sendRequest relies
	 * on initWeibo having set it first.
	 */
	private static IWeiboShareAPI mWeiboShareAPI = null;
	public static final String KEY_SHARE_TYPE = "key_share_type";
	public static final int SHARE_CLIENT = 1;
	public static final int SHARE_ALL_IN_ONE = 2;


	private static final String TAG = "WBShareActivity";
	/**
	 * Starts as SHARE_CLIENT, one of the two share-type constants above.
	 */
	private int mShareType = SHARE_CLIENT;
	public static void initWeibo(Activity context){

		// 创建微博 SDK 接口实例
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(context, Constants.APP_KEY);
		// 注册第三方应用到微博客户端中，注册成功后该应用将显示在微博的应用列表中。
		mWeiboShareAPI.registerApp();
	}

	/**
	 * 接收微客户端博请求的数据。 当微博客户端唤起当前应用并进行分享时，该方法被调用。
	 * 
	 * @see {@link IWeiboHandler.Response#onResponse}
	 */
	@Override
	public void onResponse(BaseResponse baseResp) {
		switch (baseResp.errCode) {
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
	}
    public static void sendSingleMessage(Activity activity) {
		// Creating and registering the API again on every send guarantees the static field is set
		// before sendRequest runs below.
		initWeibo(activity);
        // 1. 初始化微博的分享消息
    	WeiboMessage weiboMessage = new WeiboMessage();

		
		// The message carries only this webpage object, with no separate text or image object.
		weiboMessage.mediaObject = getWebpageObj();
	
		

        // 2. 初始化从第三方到微博的消息请求
        SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.message = weiboMessage;
        
        // 3. 发送请求消息到微博，唤起微博分享界面
        mWeiboShareAPI.sendRequest(activity, request);
    }

	/**
	 * 创建多媒体（网页）消息对象。
	 * 
	 * @return 多媒体（网页）消息对象。
	 */
	private static WebpageObject getWebpageObj() {
		WebpageObject mediaObject = new WebpageObject();
		// A new GUID on each call gives every webpage object its own identify value.
		mediaObject.identify = Utility.generateGUID();
		mediaObject.title = "测试";
		mediaObject.description = "测试description";
		mediaObject.defaultText = "Webpage 默认文案";
		return mediaObject;
	}

}
