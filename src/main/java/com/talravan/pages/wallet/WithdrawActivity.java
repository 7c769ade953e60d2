/*
 * Collects a withdrawal request: the amount, account, account name and the channel chosen in the
 * radio group. The upper limit comes from the money extra that WalletActivity passes. On submit
 * the fields are checked in order, stopping at the first failing check with a toast, before
 * HttpManager.withDraw is called. A successful reply shows a dialog whose confirmation closes the
 * screen; the title's more action opens the withdrawal history.
 */
package com.talravan.pages.wallet;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talravan.R;
import com.talravan.base.BaseActivity;
import com.talravan.utils.BasicHttp;
import com.talravan.utils.DialogUtils;
import com.talravan.utils.HttpManager;
import com.talravan.utils.StringUtil;
import com.talravan.widgets.CustomizeTitleView;

public class WithdrawActivity extends BaseActivity {
     /**
      * Stays -1 until a radio button is checked; submit stops while it is still -1.
      */
     private  int applyType=-1;  //1为支付宝，2为微信
     /**
      * Replaced in onCreate by the parsed money extra, so the initial value matters only before
      * that point.
      */
     private float maxMoney=102;  //最多可提现金额
    private EditText edMoney,edAccout,edName;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);
        mContext=this;
        CustomizeTitleView view=findViewById(R.id.custom_title);
        view.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        view.setMoreListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(mContext,WithDrawListActivity.class);
                startActivity(intent);
            }
        });
        // Example: an extra of "102.5" gives a limit of 102.5, shown in the tip as 最多可提现102.5元.
        maxMoney=Float.parseFloat(getIntent().getStringExtra("money"));
        TextView txt_tip=findViewById(R.id.txt_tip);
        txt_tip.setText("最多可提现"+maxMoney+"元");

        edMoney=findViewById(R.id.ed_money);
        edAccout=findViewById(R.id.ed_account);
        edName=findViewById(R.id.ed_name);
        RadioGroup rg=findViewById(R.id.rg);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Any checked id other than alipay maps to 2.
                if(i==R.id.alipay)
                  applyType=1;
                else
                    applyType=2;
            }
        });

        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String money=edMoney.getText().toString().trim();
                if(StringUtil.isEmpty(money)){
                    showToast("提现金额不能为空");
                    return;
                }
                String account=edAccout.getText().toString().trim();
                if(StringUtil.isEmpty(account)){
                    showToast("提现账户不能为空");
                    return;
                }
                String name=edName.getText().toString().trim();
                if(StringUtil.isEmpty(name)){
                    showToast("账户名称不能为空");
                    return;
                }
                if(applyType==-1){
                    showToast("请选择提现到支付宝或者微信");
                    return;
                }
                // Compared as floats: with a limit of 100.0, "100" passes and "100.01" is
                // rejected. The checks run in this order, so an empty amount is reported before a
                // missing channel.
                if(Float.parseFloat(money)>maxMoney){
                    showToast("您输入的提现金额超过了可允许提现金额");
                    return;
                }
                //发送提现请求
                HttpManager.withDraw(mContext, applyType + "", account, name, money, new BasicHttp.IMyCallBack() {
                    @Override
                    public void onResponse(String response) {
                        // Confirming the dialog only closes the screen; the wallet balance is
                        // fetched again by WalletActivity's onResume.
                        DialogUtils.showOkDialog(WithdrawActivity.this, "提示", "已提交成功，我们会在3-5工作日内帮您完成提现", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onFailure(String errorMsg) {

                    }
                });

            }
        });
    }
}
