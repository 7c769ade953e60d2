package com.talravan.dialog;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.talravan.BuildConfig;
import com.talravan.R;
import com.talravan.base.BaseBottomFragmentDialog;
import com.talravan.utils.Constant;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

/**
 * Shares a page to WeChat chat, WeChat Moments, QQ or QQ Zone. setConfigInfo must be called before
 * any option is tapped. Every share reads url, title and content from jsonInfo, and WeChat also
 * reads img.
 */
public class ShareDialog extends BaseBottomFragmentDialog {

    JSONObject jsonInfo;

    public void setConfigInfo(JSONObject info){
        jsonInfo =info;
    }

    @Override
    public void initView() {

        findViewById(R.id.lin_wx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wxShare(SendMessageToWX.Req.WXSceneSession);
                dismiss();
            }
        });

        findViewById(R.id.lin_friend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wxShare(SendMessageToWX.Req.WXSceneTimeline);

                dismiss();
            }
        });

        findViewById(R.id.lin_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToQQ();

                dismiss();
            }
        });

        findViewById(R.id.lin_qq_zone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                shareToQQZone();

                dismiss();
            }
        });
    }


    /**
     * 微信 分享
     * @param scene 0 为会话，其他为朋友圈
     */
    private void wxShare(final int scene){
        // Runs on a worker thread because futureTarget.get() blocks until Glide has loaded the
        // thumbnail.
        new Thread(new Runnable() {
            @Override
            public void run() {
                IWXAPI msgApi = Constant.getWxApi();
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = jsonInfo.getString("url");
                WXMediaMessage mediaMessage = new WXMediaMessage(webpage);
                mediaMessage.title=   jsonInfo.getString("title");
                mediaMessage.description =  jsonInfo.getString("content");
                FutureTarget<Bitmap> futureTarget =Glide.with(getContext()).asBitmap()
                        .load(jsonInfo.getString("img")).submit();
                // If the thumbnail cannot be loaded, the message is still sent without one.
                try {
                    mediaMessage.setThumbImage(futureTarget.get());
                }catch (Exception e){
                    Log.i("ccccc",e.getLocalizedMessage());
                    e.printStackTrace();
                }
                // 构造一个Req
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // Every share uses the same transaction tag, so WeChat responses cannot tell these
                // requests apart.
                req.transaction = "wx_share";
                req.message = mediaMessage;
                // Any scene other than WXSceneSession goes to WXSceneTimeline, so only those two
                // scenes are ever sent.
                req.scene = scene==SendMessageToWX.Req.WXSceneSession? SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline;
                msgApi.sendReq(req);
            }
        }).start();
    }

    private void shareToQQ(){
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", jsonInfo.getString("title"));
        params.putString("summary", jsonInfo.getString("content"));
        params.putString("targetUrl", jsonInfo.getString("url"));

        // build_Type 2 and 3 each get their own app name, and any other value keeps the default.
        // shareToQQZone repeats this choice, so change both together.
        String appName="天天辅导家长端";
        if(BuildConfig.build_Type==2){
            appName="天天辅导教师端";
        }else if(BuildConfig.build_Type==3) {
            appName="天天辅导辅导员端";
        }
        params.putString("appName",appName);

        // All callbacks are empty, so success, error and cancel from QQ are ignored.
        IUiListener iUiListener = new IUiListener() {
            @Override
            public void onComplete(Object o) {

            }

            @Override
            public void onError(UiError uiError) {

            }

            @Override
            public void onCancel() {

            }
        };
        Constant.getQQApi().shareToQQ(getActivity(), params,iUiListener);
    }

    public void shareToQQZone() {


        Bundle params = new Bundle();
        params.putInt("req_type", 0);
        params.putString("title", jsonInfo.getString("title"));
        params.putString("summary", jsonInfo.getString("content"));
        params.putString("targetUrl", jsonInfo.getString("url"));
        ArrayList<String> imgs = new ArrayList<>();
        // QQ Zone always gets this one fixed image, never the img value from jsonInfo.
        imgs.add("http://www.app-server.example/storage/app/uploads/2019-06-27-17-57-25-5d14930535c1d.png");
        params.putStringArrayList("imageUrl", imgs);

        String appName="天天辅导家长端";
        if(BuildConfig.build_Type==2){
            appName="天天辅导教师端";
        }else if(BuildConfig.build_Type==3) {
            appName="天天辅导辅导员端";
        }
        params.putString("appName",appName);

        IUiListener iUiListener = new IUiListener() {
            @Override
            public void onComplete(Object o) {

            }

            @Override
            public void onError(UiError uiError) {

            }

            @Override
            public void onCancel() {

            }
        };
        Constant.getQQApi().shareToQzone(getActivity(), params,iUiListener);
    }


    @Override
    public int getResLayoutId() {
        return R.layout.share_dialog;
    }

    @Override
    public void initData() {

    }

    @Override
    protected void initListener() {

    }
}
