/*
 * Receives WeChat Pay results and reports them to whichever WechatPayCallback was registered
 * beforehand through the static setter. The SDK hands it the launching or new intent, and onResp
 * reacts only to pay responses, calling the callback and closing the activity. The callback is a
 * static field, so one registration covers the whole process until it is replaced.
 */
package com.talravan.parent.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.talravan.parent.R;
import com.talravan.utils.Constant;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	/**
	 * The callback receives no arguments, so the caller cannot see the result code from it.
	 */
	public static interface WechatPayCallback{
		public void callback();
	}
    private IWXAPI api;
	/**
	 * Static and process-wide; it stays in place after a payment until setWechatPayCallback
	 * replaces it.
	 */
	public static WechatPayCallback callback;
	public static void setWechatPayCallback(WechatPayCallback wechatPayCallback){
		callback = wechatPayCallback;
	}
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the pay_result layout while the SDK handles the intent.
        setContentView(R.layout.pay_result);
        
    	api = Constant.getWxApi();
		api.handleIntent(getIntent(), this);
    }

	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Handles a result delivered to an instance that is already running, just as onCreate
        // does.
        api.handleIntent(intent, this);
		Log.i("cccccc","parent-onNewIntent");
    }

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.i("cccccc","parent");
		// Only pay responses are handled; any other response type leaves the activity open.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			if(callback!=null){
				// Called for success, cancel and failure alike, since errCode is not checked
				// first.
				callback.callback();
			}
			WechatPayEvent.WXPayRep wxPayRep = new WechatPayEvent.WXPayRep();
			wxPayRep.code=resp.errCode;
			finish();
		}
	}
}
