/*
 * Shows one order passed in as a JSON string in the "data" extra, and lets the user open its
 * images, start editing them, or return the order with a reason. onCreate parses that JSON once
 * and keeps it in jo, and keeps the full-size image list in jsonArray_big. The thumbnail taps and
 * the edit path both read jsonArray_big, and the return path reads jo, so both must be set before
 * any button is used. Editing first needs both storage permissions: the grant arrives through
 * onRequestPermissionsResult, is passed to EasyPermissions, and comes back in
 * onPermissionsGranted.
 */
package com.talravan.pages.counsellor;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.talravan.R;
import com.talravan.base.BaseActivity;
import com.talravan.dialog.RefuseCaseDialog;
import com.talravan.pages.ImageLookingActivity;
import com.talravan.utils.AppUtil;
import com.talravan.utils.BasicHttp;
import com.talravan.utils.CommonUtil;
import com.talravan.utils.HttpManager;
import com.talravan.widgets.CustomizeTitleView;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class OrderDetailActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    private CustomizeTitleView customTitle;
    private ImageView img1;
    private ImageView img2;
    private ImageView img3;
    private ImageView img4;
    private Context mContext;
    private RefuseCaseDialog mRefuseCaseDialog;

    /**
     * Shared by all four thumbnail views. It maps the tapped view to a position in the full-size
     * list and opens the image viewer at that position.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Starts at 0, so a view with any other id would open the first image.
            int index = 0;
            if (view.getId() == R.id.img1) {
                index = 0;
            } else if (view.getId() == R.id.img2) {
                index =1;
            } else if (view.getId() == R.id.img3) {
                index =2;
            } else if (view.getId() == R.id.img4) {
                index =3;
            }

            // Skips the tap when the order has fewer full-size images than the slot number. For
            // example, tapping img3 gives index 2, and with two file_names entries 2 >= 2, so
            // nothing opens.
            if (index >= jsonArray_big.size()) return;

            Intent intent = new Intent(mContext, ImageLookingActivity.class);
            // The whole list is sent as JSON text, and image_index picks which entry the viewer
            // shows first.
            intent.putExtra("imgsStr", jsonArray_big.toJSONString());
            intent.putExtra("image_index", index);

            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        mContext = this;
        customTitle = findViewById(R.id.custom_title);
        customTitle.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        img1 = findViewById(R.id.img1);
        img2 = findViewById(R.id.img2);
        img3 = findViewById(R.id.img3);
        img4 = findViewById(R.id.img4);

        img1.setOnClickListener(clickListener);
        img2.setOnClickListener(clickListener);
        img3.setOnClickListener(clickListener);
        img4.setOnClickListener(clickListener);

        //Order_id:订单号
        // Order_status:订单状态
        // pay_price:支付金额
        JSONObject jsonObject = JSONObject.parseObject(getIntent().getStringExtra("data"));

        // A missing or unparsable extra gives null here; the screen closes at once instead of
        // showing empty fields.
        if (jsonObject == null) {
            finish();
            return;
        }

        // Kept in a field because the return dialog callback and startEdit need order_id after
        // onCreate has ended.
        jo = jsonObject;

        Glide.with(mContext).load(jsonObject.getString("avatar"))
                .apply(AppUtil.getGlideOptions()).into((ImageView) findViewById(R.id.img_headview));

        ((TextView)findViewById(R.id.txt_name)).setText(jsonObject.getString("name"));
        ((TextView)findViewById(R.id.txt_time)).setText(jsonObject.getString("add_date"));

        // If grade is missing or not a number, the exception is swallowed and txt_grade keeps its
        // layout text.
        try {
            int grade = Integer.parseInt(jsonObject.getString("grade"));
            ((TextView)findViewById(R.id.txt_grade)).setText(CommonUtil.getGrade(grade));
        } catch (Exception e) { }

        // Full-size image URLs, one per thumbnail position; the tap handler and startEdit both
        // read this field.
        jsonArray_big = jsonObject.getJSONArray("file_names");
        JSONArray smallArr = jsonObject.getJSONArray("thumbnail_file_names");
        // Indexes 0 to 3 go to their own view, so each view shows the image its tap opens; later
        // thumbnails are not shown.
        for (int i = 0; i < smallArr.size(); ++i) {
            if (i == 0) {
                Glide.with(mContext).load(smallArr.getString(i)).into(img1);
            } else if (i == 1) {
                Glide.with(mContext).load(smallArr.getString(i)).into(img2);
            } else if (i == 2) {
                Glide.with(mContext).load(smallArr.getString(i)).into(img3);
            } else if (i == 3) {
                Glide.with(mContext).load(smallArr.getString(i)).into(img4);
            }
        }

        ((TextView)findViewById(R.id.txt_subject)).setText(CommonUtil.getSubjectCn(jsonObject.getString("subject")));
        ((TextView)findViewById(R.id.txt_status))
                .setText(CommonUtil.getParentSignStatusCn(Integer.parseInt(jsonObject.getString("order_status"))));

        ((TextView)findViewById(R.id.txt_money)).setText(jsonObject.getString("pay_price") + "元");


        // Edit entry point. It goes straight to startEdit when both storage permissions are held,
        // and otherwise asks for them first.
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String [] perms = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                };
                if (EasyPermissions.hasPermissions(mContext, perms)) {
                    startEdit();
                } else {
                    // Request code 101. The answer comes back through onRequestPermissionsResult
                    // into onPermissionsGranted or onPermissionsDenied.
                    EasyPermissions.requestPermissions(OrderDetailActivity.this,
                            "需要读取你手机的存储文件",
                            101, perms);
                }
            }
        });

        findViewById(R.id.btn_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Built on the first tap and reused after that, so its callback and the order it
                // refers to stay the same for the life of the activity.
                if (mRefuseCaseDialog == null) {
                    mRefuseCaseDialog = new RefuseCaseDialog(mContext, new RefuseCaseDialog.ISubmitCallback() {
                        @Override
                        public void invoke(String desc) {

                            // Sends the order id with the reason text typed in the dialog.
                            HttpManager.returnWork(mContext, jo.getString("order_id"), desc, new BasicHttp.IMyCallBack() {
                                @Override
                                public void onResponse(String str) {
                                    // The screen closes only after a response; on failure nothing
                                    // happens and the screen stays open.
                                    finish();
                                }

                                @Override
                                public void onFailure(String e) {

                                }
                            });
                        }
                    });
                }

                mRefuseCaseDialog.showDialog();
            }
        });
    }

    /**
     * Both fields are set in onCreate and read later by the click handlers and startEdit.
     */
    JSONArray jsonArray_big;
    JSONObject jo;

    /**
     * Opens the same image viewer as a thumbnail tap, but with isEdit set and the order id under
     * order_no, passing the full-size list.
     */
    private void startEdit() {
        Intent intent = new Intent(mContext, ImageLookingActivity.class);
        intent.putExtra("order_no", jo.getString("order_id"));
        intent.putExtra("isEdit", true);
        intent.putExtra("imgsStr", jsonArray_big.toJSONString());

        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Reached after the request made from the submit button; the edit goes on only once both
        // storage permissions are held, not when just one of them was granted.
        if (EasyPermissions.hasPermissions(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            startEdit();
        }
    }

    /**
     * A refusal does nothing, so the user stays on the detail screen and can tap submit again.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) { }
}
