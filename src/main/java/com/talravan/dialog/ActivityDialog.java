/*
 * Builds a title-less dialog around one remote image. The JSON object supplies the image address,
 * the link target and the page title for the link. Both the image tap and the close control
 * dismiss the dialog.
 */
package com.talravan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.talravan.R;
import com.talravan.pages.WebViewActivity;

/**
 * The ad from the share config entry: its "img", a tap opens its "url" (titled "title") in
 * WebViewActivity, and a close control.
 */
public class ActivityDialog extends Dialog {

    public ActivityDialog(final Context context, final JSONObject info) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_activity);
        // A transparent window background lets the layout's own shape show in place of the default
        // dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView imgActivity = findViewById(R.id.img_activity);
        Glide.with(context).load(info.getString("img")).into(imgActivity);
        imgActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The web screen is opened with the same context the dialog was built from, and
                // then the dialog is dismissed.
                WebViewActivity.Jump2WebViewActivity(context, info.getString("url"), info.getString("title"));
                dismiss();
            }
        });
        findViewById(R.id.tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
