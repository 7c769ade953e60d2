/*
 * Runs as a bottom sheet through the base class. initView wires both buttons; initData and
 * initListener stay empty.
 */
package com.talravan.dialog;

import android.content.Intent;
import android.view.View;

import com.talravan.R;
import com.talravan.base.BaseBottomFragmentDialog;
import com.talravan.pages.LoginActivity;
import com.talravan.utils.PrefUtils;

/**
 * Logout confirmation: clears the login flag and the stored user info, then opens login on a
 * cleared task.
 */
public class LogoutDialog extends BaseBottomFragmentDialog {

    @Override
    public int getResLayoutId() {
        return R.layout.logout_dialog;
    }

    @Override
    public void initView() {
        findViewById(R.id.tv_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both keys are reset before leaving, so any later read of the login flag or the
                // user info finds no logged-in member.
                PrefUtils.setSharedPrefBooleanData(getActivity(), "IS_LOGIN", false);
                PrefUtils.setSharedPrefStringData(getActivity(), "USER_INFO", "");
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                // NEW_TASK with CLEAR_TASK finishes every activity in the current task, so back
                // cannot return to a logged-in screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                dismiss();
            }
        });
        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void initData() {
    }

    @Override
    protected void initListener() {
    }
}
