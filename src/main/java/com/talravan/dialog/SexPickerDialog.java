package com.talravan.dialog;

import android.view.View;
import android.widget.TextView;

import com.talravan.BuildConfig;
import com.talravan.R;
import com.talravan.base.BaseBottomFragmentDialog;
import com.talravan.utils.AppUtil;
import com.talravan.utils.BasicHttp;

import okhttp3.FormBody;

/**
 * Reuses the logout_dialog layout and relabels its two text views as the male and female choices.
 */
public class SexPickerDialog extends BaseBottomFragmentDialog {


    private TextView tvMale;
    private TextView tvFemale;
    private IChangeSucess changeSucess;

    public void setPickerDialogCallback(IChangeSucess changeSucess) {
        this.changeSucess = changeSucess;
    }


    @Override
    public int getResLayoutId() {
        return R.layout.logout_dialog;
    }

    @Override
    public void initData() {

    }

    @Override
    protected void initListener() {
        tvMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // Sex is sent as "0" for male and "1" for female.
                    changeUserInfo("0");
                    dismiss();
                }
            }
        });
        tvFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeUserInfo("1");

                dismiss();
            }
        });
    }

    @Override
    public void initView() {
        // tv_logout becomes the male option and tv_cancel the female option.
        tvMale = (TextView) findViewById(R.id.tv_logout);
        tvFemale = (TextView) findViewById(R.id.tv_cancel);
        tvMale.setText("男");
        tvFemale.setText("女");

    }

    private void changeUserInfo(String sex){
        final FormBody.Builder params = new FormBody.Builder()
                .add("member_id", AppUtil.getMemberId(getActivity()))
                .add("token", AppUtil.getToken(getActivity()))
                .add("sex", sex);

        String  url;
        // build_Type 3 posts to the counselor endpoint. Every other build type uses the member
        // endpoint.
        if(BuildConfig.build_Type==3) {
            url = "http://www.app-server.example/api/counselor/member_save";
        }else {
            url="http://www.app-server.example/app/member/member_save";
        }
        // setPickerDialogCallback must be called before a choice is made, because onResponse
        // invokes the callback directly. The dialog is dismissed on both success and failure.
        BasicHttp.postExec(getActivity(), url, params.build() , new BasicHttp.IMyCallBack() {
            @Override
            public void onResponse(String result) {
                changeSucess.invoke();
                dismiss();

            }
            @Override
            public void onFailure(final String result) {
                    dismiss();
            }
        });
    }



    public interface IChangeSucess {
        void invoke();
    }
}
