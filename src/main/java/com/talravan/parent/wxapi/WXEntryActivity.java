/*
 * Runs the app's side of a WeChat login once WeChat returns to it. After a successful
 * authorization it makes two chained OkHttp calls: it trades the returned code for an access token
 * and openid, then fetches the user's profile. It passes the openid to HttpManager.thirdPartyLogin
 * and, from the server's isReg flag, either opens RegisterActivity with the profile or stores the
 * login in preferences and opens MainActivity. A share success, a cancel, a denial or any other
 * result just closes the activity, with a toast for each non-success case. Both request URLs are
 * built by filling placeholders in the template fields below.
 */
package com.talravan.parent.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.talravan.MainActivity;
import com.talravan.pages.RegisterActivity;
import com.talravan.utils.BasicHttp;
import com.talravan.utils.Constant;
import com.talravan.utils.HttpManager;
import com.talravan.utils.PrefUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	//微信回应
	private IWXAPI api;
	/**
	 * Set to this activity in onCreate so the inner callbacks can use it as a Context for
	 * preferences and intents.
	 */
	private Context mContext;
	private BaseResp resp = null;

	/**
	 * Holds the APPID, SECRET and CODE placeholders that getCodeRequest replaces.
	 */
	private String  GetCodeRequest = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code";
	/**
	 * Holds the ACCESS_TOKEN and OPENID placeholders that getUserInfoUrl replaces.
	 */
	private String GetUserInfo="https://api.weixin.qq.com/sns/userinfo?access_token=ACCESS_TOKEN&openid=OPENID";
	/**
	 * A single client sends the token request and the profile request.
	 */
	OkHttpClient client = new OkHttpClient();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		api = Constant.getWxApi();
		// Passes the launching intent to the SDK, which calls back onReq or onResp on this
		// handler.
		api.handleIntent(getIntent(), this);

	}
	@Override
	public void onReq(BaseReq req) {
		// Requests that start in WeChat are not handled; the activity just closes.
		finish();
	}

	@Override
	public void onResp(BaseResp baseResp) {
		//对于微信返回结果的判断
		switch (baseResp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				//判断是否为分享成功
				if("wx_share".equals(baseResp.transaction))
				{
					// A share reports success through the "wx_share" transaction tag, and nothing
					// more has to happen for it.
					finish();
				}
				else
				{//回调成功取得code
					// Every other successful response is read as a login authorization, and its
					// one-time code starts the token exchange.
					String responseCode = ((SendAuth.Resp) baseResp).code;
					//使用okhttp
					Request.Builder builder = new Request.Builder().url(BasicHttp.serverUrl(getCodeRequest(responseCode)));

					client.newCall(builder.build()).enqueue(new Callback() {
						@Override
						public void onFailure(Call call, IOException e) {
							Log.i("MainActivity","onFailure");
							e.printStackTrace();
						}

						@Override
						public void onResponse(Call call, Response response) throws IOException {
							// Reads the whole body as UTF-8 text for fastjson.
							final String res = new String(response.body().bytes(),"utf-8");
							JSONObject jo=JSONObject.parseObject(res);
							String access_token=jo.getString("access_token");
							String open_id=jo.getString("openid");
							// If the reply lacks either field, for example an error reply, the
							// chain stops here with no profile request and no message.
							if (access_token == null || open_id == null) return;
							String userInfoUrl=getUserInfoUrl(access_token,open_id);
							getUserInfo(userInfoUrl);
						}
					});
					// The activity closes without waiting for the request; the callbacks run later
					// on OkHttp's thread.
					finish();
				}
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				Toast.makeText(this, "发送取消", Toast.LENGTH_LONG).show();
				finish();
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				Toast.makeText(this, "发送被拒绝", Toast.LENGTH_LONG).show();
				finish();
				break;
			default:
				Toast.makeText(this, "发送返回", Toast.LENGTH_LONG).show();
				finish();
				break;
		}
	}
	/**
	 * Second step of the chain: it loads the profile, then runs the server-side third-party login
	 * keyed by the profile's openid.
	 */
	private void getUserInfo(String userInfoUrl)
	{
		Request.Builder builder = new Request.Builder().url(BasicHttp.serverUrl(userInfoUrl));
		client.newCall(builder.build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.i("MainActivity","onFailure");
				e.printStackTrace();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final String res = new String(response.body().bytes(),"utf-8");
				final JSONObject jo=JSONObject.parseObject(res);
				//调用方法使用第三方登录。
				HttpManager.thirdPartyLogin(WXEntryActivity.this, "wx", jo.getString("openid"), new BasicHttp.IMyCallBack() {
					@Override
					public void onResponse(String json) {
						// The login answer is expected to hold its fields inside an "info" object.
						JSONObject jsonObject = JSONObject.parseObject(json).getJSONObject("info");
						// 没有isReg字段时按已注册处理
						boolean isReg=true;
						// A missing isReg counts as registered, so only an explicit false leads to
						// registration.
						if(jsonObject.containsKey("isReg")){isReg=jsonObject.getBoolean("isReg");}
						//isReg值为true则忽略此逻辑。
						if(!isReg){
							//isReg值不是true。则直接转到注册页面。
							Intent intent = new Intent(WXEntryActivity.this, RegisterActivity.class);
							intent.putExtra("isComeFromThird", true);
							intent.putExtra("whichPart", "wx");
							// The whole WeChat profile goes to the registration page as a JSON
							// string, tagged "wx" in whichPart.
							intent.putExtra("thirdPartData", jo.toJSONString());
							startActivity(intent);
							finish();
						}else{
							//已注册用户，保存登录信息
							//是否登录
							PrefUtils.setSharedPrefBooleanData(mContext,"IS_LOGIN",true);
							// The raw login response JSON is saved as USER_INFO next to the
							// IS_LOGIN flag.
							PrefUtils.setSharedPrefStringData(mContext,"USER_INFO",json);

							Intent intent = new Intent(mContext, MainActivity.class);
							WXEntryActivity.this.startActivity(intent);
							finish();
						}
					}
					@Override
					public void onFailure(String error) {

					}
				});
			}
		});
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// A relaunch of this same instance delivers its result here, and the activity closes right
		// after the SDK handles it.
		api.handleIntent(intent, this);
		finish();
	}

	/**
	 * Each value is URL-encoded before it goes in, so an '&' or '=' inside the code cannot break
	 * the query string.
	 */
	private String getCodeRequest(String code) {
		GetCodeRequest = GetCodeRequest.replace("APPID",urlEnodeUTF8(Constant.wxAppId));
		GetCodeRequest = GetCodeRequest.replace("SECRET", urlEnodeUTF8(Constant.wxSecret));
		GetCodeRequest = GetCodeRequest.replace("CODE",urlEnodeUTF8(code));
		return GetCodeRequest;
	}
	private String getUserInfoUrl(String accessToken,String openId)
	{
		GetUserInfo=GetUserInfo.replace("ACCESS_TOKEN",urlEnodeUTF8(accessToken));
		GetUserInfo=GetUserInfo.replace("OPENID",urlEnodeUTF8(openId));
		return GetUserInfo;
	}

	/**
	 * Returns the input unchanged if encoding throws.
	 */
	private String urlEnodeUTF8(String str)
	{
		String result = str;
		try {
			result = URLEncoder.encode(str,"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}


}
