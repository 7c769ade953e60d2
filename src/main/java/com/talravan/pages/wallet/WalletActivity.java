/*
 * Shows the wallet balance and, when BuildConfig.build_Type is 1, also the charge button, the
 * record link and two voucher cards. The balance is fetched again in every onResume, so returning
 * from a charge or withdrawal refreshes it. The reply is also saved under USER_INFO in shared
 * preferences. The withdraw button forwards the last fetched balance string to WithdrawActivity,
 * which uses it as the upper limit.
 */
package com.talravan.pages.wallet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.talravan.BuildConfig;
import com.talravan.R;
import com.talravan.base.BaseActivity;
import com.talravan.utils.BasicHttp;
import com.talravan.utils.HttpManager;
import com.talravan.utils.PrefUtils;
import com.talravan.widgets.CustomizeTitleView;

public class WalletActivity extends BaseActivity {
    Context mContext;
    /**
     * Holds the info object of the latest user-info reply; null until the first reply arrives; the
     * withdraw button reads it.
     */
    JSONObject jo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        mContext=this;
        CustomizeTitleView view=findViewById(R.id.custom_title);
        view.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // With build_Type 1 the title's more action opens the wallet record list; with other
        // values this code sets no listener on it.
        if(BuildConfig.build_Type==1){
            view.setMoreListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(BuildConfig.build_Type==1){
                        //跳转到查看钱包记录
                        Intent intent=new Intent(mContext,WalletDeatilActivity.class);
                        startActivity(intent);
                    }

                }
            });
        }


        // The charge button is made visible and wired only when build_Type is 1; otherwise it
        // keeps the visibility set in the layout.
        if(BuildConfig.build_Type==1){
            View btn_charge=findViewById(R.id.btn_charge);
            btn_charge.setVisibility(View.VISIBLE);
            btn_charge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent(mContext,ChargeMoneyActivity.class);
                    startActivity(intent);
                }
            });
        }

        findViewById(R.id.btn_withdraw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Until a user-info reply has filled jo (none yet, or it failed) the tap does nothing.
                if(jo==null) return;
                Intent intent=new Intent(mContext,WithdrawActivity.class);
                // Passes money as the raw string from the reply; WithdrawActivity parses it as a
                // float.
                intent.putExtra("money",jo.getString("money"));
                startActivity(intent);
            }
        });



        // Both voucher areas and the voucher request are tied to build_Type 1.
        if(BuildConfig.build_Type==1){
            findViewById(R.id.rea1).setVisibility(View.VISIBLE);
            findViewById(R.id.rea2).setVisibility(View.VISIBLE);
            //获取优惠劵
            HttpManager.getVoucher(this, new BasicHttp.IMyCallBack() {
                @Override
                public void onResponse(String response) {
                    // This local jo shadows the field, so the voucher reply never replaces the
                    // user info the withdraw button reads.
                    JSONObject jo = JSONObject.parseObject(response);
                    //优惠券1
                    JSONObject jo1 = jo.getJSONObject("info").getJSONObject("card1");
                    //优惠券2
                    JSONObject jo2 = jo.getJSONObject("info").getJSONObject("card2");

                    TextView txt_title= findViewById(R.id.txt_title);
                    txt_title.setText(jo1.getString("title"));
                    TextView txt_subTitle=   findViewById(R.id.txt_subtitle);
                    txt_subTitle.setText(jo1.getString("content"));
                    TextView txt_money=findViewById(R.id.txt_card_money);
                    txt_money.setText(jo1.getString("card_left"));
                    TextView txt_right= findViewById(R.id.txt_right);
                    // The first card's card_right is shown as a remaining count, while the second
                    // card's card_right below is shown as an amount with a ¥ prefix.
                    txt_right.setText("剩余"+jo1.getString("card_right")+"次");
                    TextView txt_remark=findViewById(R.id.txt_remark);
                    txt_remark.setText(jo1.getString("remark"));


                    TextView txt_title1= findViewById(R.id.txt_title1);
                    txt_title1.setText(jo2.getString("title"));
                    TextView txt_subTitle1=   findViewById(R.id.txt_subtitle1);
                    txt_subTitle1.setText(jo2.getString("content"));
                    TextView txt_money1=findViewById(R.id.txt_card_money1);
                    txt_money1.setText(jo2.getString("card_left"));
                    TextView txt_right1= findViewById(R.id.txt_right1);
                    txt_right1.setText("¥"+jo2.getString("card_right"));
                    TextView txt_remark1=findViewById(R.id.txt_remark1);
                    txt_remark1.setText(jo2.getString("remark"));

                }

                @Override
                public void onFailure(String errorMsg) {

                }
            });
        }




    }
    @Override
    protected void onResume() {
        // Fetching here rather than in onCreate updates the balance each time the user comes back
        // from charging or withdrawing.
        super.onResume();
         //获取个人信息
        getUserInfo();
    }
    private void getUserInfo(){
        HttpManager.getUserInfo(mContext, new BasicHttp.IMyCallBack() {
            @Override
            public void onResponse(String response) {
                // Stores the whole raw reply, not just its info object, under USER_INFO.
                PrefUtils.setSharedPrefStringData(mContext, "USER_INFO", response);
                JSONObject object = JSONObject.parseObject(response);
                 // Reassigning the field here makes the withdraw button pass on the newest
                 // balance.
                 jo=object.getJSONObject("info");
                TextView txt_money= findViewById(R.id.txt_money);
                txt_money.setText("¥"+jo.getString("money"));
            }

            @Override
            public void onFailure(String errorMsg) {

            }
        });
    }
}
