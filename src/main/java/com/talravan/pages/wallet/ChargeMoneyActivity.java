/*
 * Lets the user choose a top-up amount and a payment channel, asks the server to create the
 * charge, then passes the server's reply to either the WeChat SDK or the Alipay SDK, depending on
 * the returned pay_type. The amount buttons and channel rows change the highlight and set the
 * money and chargeType fields. Nothing is sent until the charge image is tapped, which passes both
 * fields to HttpManager.chargeMoney. An Alipay result comes back from a worker thread through
 * mHandler. A WeChat result ends the screen through the static callback registered in onCreate.
 */
package com.talravan.pages.wallet;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.talravan.R;
import com.talravan.base.BaseActivity;
import com.talravan.parent.wxapi.WXPayEntryActivity;
import com.talravan.utils.BasicHttp;
import com.talravan.utils.Constant;
import com.talravan.utils.HttpManager;
import com.talravan.widgets.CustomizeTitleView;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.HashMap;
import java.util.Map;

public class ChargeMoneyActivity extends BaseActivity {
    private Context mContext;
    /**
     * chargeType is sent to the server as the requested channel, but the branch taken after the
     * reply depends on the server's pay_type, not on this field.
     */
    private int chargeType=1; //1表示微信，2表示支付宝
    /**
     * Defaults to 50, so a charge can be requested before any amount button is tapped; each button
     * overwrites it with the number in its tag.
     */
    private float money=50; //充值的金额
    private Button btn50,btn100,btn150,btn200,btn300;


    //支付宝
    private final int AliPayRequestCode = 1012;
    /**
     * The activity is created on the main thread, so this Handler is bound to that thread's looper
     * and handleMessage runs there. That lets it show toasts and call finish even though the pay
     * result was produced on a background thread.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case AliPayRequestCode:
                    // msg.obj carries the map that payV2 returned in the pay thread.
                    HashMap<String,Object> data = (HashMap<String, Object>) msg.obj;
                    String resultStatus = data.get("resultStatus").toString();
                    if(resultStatus.equals("9000")){

                        showToast("支付成功");
                        finish();
                    }else {

                        // 判断resultStatus 为非“9000”则代表可能支付失败
                        // “8000”代表支付结果还在等待确认
                        if ("8000".equals(resultStatus)) {

                            showToast("支付结果确认中");

                        } else {
                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                           showToast("支付失败");
                        }


                    }

                    break;
                default:
                    break;
            }
            // Returning false hands the message on to the Handler's own handleMessage, which this
            // anonymous Handler does not override.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_money);
        mContext=this;
        CustomizeTitleView view=findViewById(R.id.custom_title);
        view.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.lin_wx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only one of the two check images is visible at a time, mirroring the current
                // chargeType.
                chargeType=1;
                findViewById(R.id.img_wx).setVisibility(View.VISIBLE);
                findViewById(R.id.img_alipay).setVisibility(View.GONE);
            }
        });

        findViewById(R.id.lin_alipay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chargeType=2;
                findViewById(R.id.img_wx).setVisibility(View.GONE);
                findViewById(R.id.img_alipay).setVisibility(View.VISIBLE);
            }
        });

        btn50=findViewById(R.id.btn_50);
        btn100=findViewById(R.id.btn_100);
        btn150=findViewById(R.id.btn_150);
        btn200=findViewById(R.id.btn_200);
        btn300=findViewById(R.id.btn_300);
        // All five amount buttons share clickListener, which reads the amount from the tapped
        // button's tag.
        btn50.setOnClickListener(clickListener);
        btn100.setOnClickListener(clickListener);
        btn150.setOnClickListener(clickListener);
        btn200.setOnClickListener(clickListener);
        btn300.setOnClickListener(clickListener);
        // The callback is static on WXPayEntryActivity, so the most recently created charge screen
        // receives it. That screen closes once WeChat reports back, and clears it when destroyed.
        WXPayEntryActivity.setWechatPayCallback(new WXPayEntryActivity.WechatPayCallback() {
            @Override
            public void callback() {
                   finish();
            }
        });


        findViewById(R.id.imgCharge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                   //调用充值接口
                HttpManager.chargeMoney(mContext, money, chargeType, new BasicHttp.IMyCallBack() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jo = JSONObject.parseObject(response);
                        JSONObject info = jo.getJSONObject("info");
                        String type = info.getString("pay_type");
                        // A pay_type of "1" takes the WeChat path; any other value takes the
                        // Alipay path.
                        if(type.equals("1")){
                            //微信支付
                            JSONObject jo1 = info.getJSONObject("data");
                            // Every PayReq field except appId and packageValue is copied from
                            // info.data as the server sent it.
                            final PayReq req = new PayReq();
                            req.appId = Constant.wxAppId;
                            req.partnerId = jo1.getString("partnerid");
                            req.prepayId = jo1.getString("prepayid");
                            req.nonceStr = jo1.getString("noncestr");
                            req.timeStamp = jo1.getString("timestamp");
                            req.packageValue = "Sign=WXPay";
                            req.sign = jo1.getString("sign");
                            // sendReq hands control to WeChat; the outcome arrives later in
                            // WXPayEntryActivity, which calls the callback set above.
                            Constant.getWxApi().sendReq(req);


                        }else{
                            //支付宝支付
                            final String orderInfo   = info.getString("data");  // 订单信息

                            Runnable payRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    PayTask alipay = new PayTask(ChargeMoneyActivity.this);
                                    // payV2 blocks until the Alipay flow returns, so it runs on
                                    // its own thread and must not run on the main thread.
                                    Map<String,String> result = alipay.payV2(orderInfo,true);
                                    Message msg = new Message();
                                    msg.what = AliPayRequestCode;
                                    msg.obj = result;
                                    // Posting to mHandler moves the result back to the main thread
                                    // for the toast and finish.
                                    mHandler.sendMessage(msg);
                                }
                            };

                            // 必须异步调用
                            new Thread(payRunnable).start();

                        }
                    }

                    @Override
                    public void onFailure(String errorMsg) {

                    }
                });
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WXPayEntryActivity.setWechatPayCallback(null);
    }



    /**
     * Puts all five buttons back to the unselected background and black text, so that after
     * clickListener runs only the tapped one is highlighted.
     */
    private void resetBtn(){
        btn50.setBackground(getDrawable(R.drawable.shape_money_charge));
        btn50.setTextColor(getResources().getColor(R.color.text_black));
        btn100.setBackground(getDrawable(R.drawable.shape_money_charge));
        btn100.setTextColor(getResources().getColor(R.color.text_black));
        btn150.setBackground(getDrawable(R.drawable.shape_money_charge));
        btn150.setTextColor(getResources().getColor(R.color.text_black));
        btn200.setBackground(getDrawable(R.drawable.shape_money_charge));
        btn200.setTextColor(getResources().getColor(R.color.text_black));
        btn300.setBackground(getDrawable(R.drawable.shape_money_charge));
        btn300.setTextColor(getResources().getColor(R.color.text_black));
    }
    /**
     * Clears every button's highlight first, then reads the amount and highlights the tapped
     * button.
     */
    View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            resetBtn();
            Button btn=((Button)view);
            // Example: a button whose tag is "100" sets money to 100.0f; the tag must hold an
            // integer string.
            money=Integer.parseInt(btn.getTag().toString());
            btn.setBackground(getDrawable(R.drawable.shape_money_charge_sel));
            btn.setTextColor(getResources().getColor(R.color.white));
        }
    };


}
