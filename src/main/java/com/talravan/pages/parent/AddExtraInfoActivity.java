/*
 * Collects a child's name and grade, the user's relation to the child, and an optional second
 * guardian's relation and phone, then submits them with the device's coarse address through
 * HttpManager.completeInfo. The boolean intent extra "isEdit" picks one of two modes. Edit mode
 * fills the form from the cached "USER_INFO" JSON and hides the agreement row. The other mode
 * shows the agreement checkbox with tappable links and starts location updates once both location
 * permissions are held. listRelation is the fixed source list, and listOtherRelation is rebuilt
 * from it to hold every relation except the one picked in spRelate.
 */
package com.talravan.pages.parent;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.talravan.MainActivity;
import com.talravan.R;
import com.talravan.base.BaseActivity;
import com.talravan.pages.WebViewActivity;
import com.talravan.utils.AppUtil;
import com.talravan.utils.BasicHttp;
import com.talravan.utils.HttpManager;
import com.talravan.utils.PrefUtils;
import com.talravan.utils.StringUtil;
import com.talravan.widgets.CustomizeTitleView;
import com.talravan.widgets.spinner.NiceSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class AddExtraInfoActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
    private Context mContext;
    private CustomizeTitleView customTitle;

    private NiceSpinner spGrade, spRelate, spOtherRelate;
    private EditText edRelatePhone, edChildName;
    private CheckBox cbRegisterProtocol;

    /**
     * Fixed source for spRelate. Its four entries are added in onCreate before any spinner is
     * attached, and a spRelate selection index is an index into this list.
     */
    ArrayList<String> listRelation = new ArrayList<>();

    /**
     * Holds listRelation minus the currently selected relation, in the same order. spOtherRelate's
     * selected index is read as an index into this list on submit, so the two must stay in step.
     */
    ArrayList<String> listOtherRelation = new ArrayList<>();

    AMapLocationClient mAMapLocationClient;

    /**
     * Stays empty until the first location fix arrives, then holds "province-city-district". It is
     * sent as it stands, so a submit made before any fix sends an empty address.
     */
    private String address = "";

    private boolean isEdit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_extra_info);

        mContext = this;
        customTitle = findViewById(R.id.custom_title);
        customTitle.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listRelation.add("爸爸");
        listRelation.add("妈妈");
        listRelation.add("爷爷");
        listRelation.add("奶奶");

        Intent intent = getIntent();
        // Decides the whole screen mode: prefilling and no agreement in edit mode, or agreement
        // plus location lookup otherwise.
        isEdit = intent.getBooleanExtra("isEdit", false);

        cbRegisterProtocol = findViewById(R.id.cb_register_protocol);
        spGrade = findViewById(R.id.sp_grade);
        spRelate = findViewById(R.id.sp_relation);
        spOtherRelate = findViewById(R.id.sp_other_relation);
        edRelatePhone = findViewById(R.id.et_relate_phone);
        edChildName = findViewById(R.id.et_child_name);

        if (isEdit) {
            customTitle.setTitle("信息编辑");

            spGrade.attachDataSource(Arrays.asList(getResources().getStringArray(R.array.grade)), true);
            spRelate.attachDataSource(listRelation, true);

            findViewById(R.id.lin_agree).setVisibility(View.GONE);

            // The cached user JSON keeps the form fields under a nested "info" object.
            JSONObject info = JSONObject.parseObject(PrefUtils.getSharedPrefString(mContext, "USER_INFO"));
            info =  info.getJSONObject("info");

            edChildName.setText(info.getString("child_name"));
            // Selects the stored relation and gathers the others in order. If "part" matches the
            // second entry, index 1 is selected and entries 0, 2 and 3 fill listOtherRelation. If
            // nothing matches, all four are gathered and spRelate keeps no selection.
            for (int i = 0; i < listRelation.size(); i++) {
                if (listRelation.get(i).equals(info.getString("part"))) {
                    spRelate.setSelectedIndex(i);
                } else {
                    listOtherRelation.add(listRelation.get(i));
                }
            }
            spOtherRelate.attachDataSource(listOtherRelation, true);
            // Looks up part_relation in the reduced list, not in listRelation, because
            // spOtherRelate shows the reduced list.
            for (int i = 0; i < listOtherRelation.size(); i++) {
                if (listOtherRelation.get(i).equals(info.getString("part_relation"))) {
                    spOtherRelate.setSelectedIndex(i);
                }
            }
            edRelatePhone.setText(info.getString("mobile_relation"));
            try {
                // The grade is stored 1-based and the spinner is 0-based, so "3" selects index 2.
                // A missing or non-numeric grade throws here and leaves the spinner as it was.
                spGrade.setSelectedIndex(Integer.parseInt(info.getString("grade"))-1);
            } catch (Exception ex) {}
        } else {
            SpannableString spannableString = new SpannableString(getResources().getString(R.string.protocol));
            // The first seven characters of the protocol string are greyed out, and the rest, from
            // index 7 to the end, becomes the link. This depends on how the string resource is
            // laid out.
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 0, 7, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    WebViewActivity.Jump2WebViewActivity(mContext, "http://www.app-host.example/app/h5/article_show?id=1", "平台服务协议");
                }
            }, 7, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            // Applied over the same range as the link, it recolours the linked text and turns its
            // underline off.
            spannableString.setSpan(new UnderlineSpan() {
                @Override
                public void updateDrawState(TextPaint tp) {
                    tp.setColor(Color.parseColor("#2e8b57"));
                    tp.setUnderlineText(false);
                }
            }, 7, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            cbRegisterProtocol.setText(spannableString);
            // Without LinkMovementMethod the ClickableSpan would get no taps.
            cbRegisterProtocol.setMovementMethod(LinkMovementMethod.getInstance());
            findViewById(R.id.txt_policy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewActivity.Jump2WebViewActivity(mContext, "http://www.app-host.example/app/h5/article_show?id=5", "平台隐私政策");
                }
            });

            // Location starts at once only if both permissions are held. Otherwise request 101
            // goes out, and its result comes back through onRequestPermissionsResult to
            // EasyPermissions, which calls onPermissionsGranted and so regAmap.
            final String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            if (EasyPermissions.hasPermissions(mContext, permissions)) {
                regAmap();
            } else {
                EasyPermissions.requestPermissions(this, "需要获取您的位置", 101, permissions);
            }
        }

        spGrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A spinner with no selection has its data attached again before the dropdown
                // opens, so the first open always shows the full grade list.
                if (spGrade.getSelectedIndex() == -1) {
                    spGrade.attachDataSource(Arrays.asList(getResources().getStringArray(R.array.grade)), true);
                }
                spGrade.showDropDown();
            }
        });

        spRelate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (spRelate.getSelectedIndex() == -1) {
                    spRelate.attachDataSource(listRelation, true);
                }
                spRelate.showDropDown();
            }
        });

        spOtherRelate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The size check keeps an empty list from being attached before any relation has
                // been chosen.
                if (spOtherRelate.getSelectedIndex() == -1 && listOtherRelation.size() > 0) {
                    spOtherRelate.attachDataSource(listOtherRelation, true);
                }
                spOtherRelate.showDropDown();
            }
        });

        spRelate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                //去除当前身份
                listOtherRelation.clear();
                // Rebuilds the reduced list without the picked position. For example, position 0
                // leaves entries 1, 2 and 3.
                for (int i = 0; i < listRelation.size(); i++) {
                    if (i != position) {
                        listOtherRelation.add(listRelation.get(i));
                    }
                }

                // The new list is attached here only when spOtherRelate already has a selection.
                // Otherwise its click handler attaches the fresh list the next time it opens.
                if (spOtherRelate.getSelectedIndex() > -1) {
                    spOtherRelate.attachDataSource(listOtherRelation, true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        findViewById(R.id.sb_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The checks run in this order: agreement (new users only), relation, grade, then
                // child name. The first one that fails shows its toast and stops the submit.
                if (!isEdit && !cbRegisterProtocol.isChecked()) {
                    showToast("请勾选注册协议");
                    return;
                }

                if (spRelate.getSelectedIndex() == -1) {
                    showToast("请选择您的身份");
                    return;
                }

                if (spGrade.getSelectedIndex() == -1) {
                    showToast("请选择孩子的年级");
                    return;
                }

                String completeChildName = edChildName.getText().toString().trim();
                if (StringUtil.isEmpty(completeChildName)) {
                    showToast("请输入孩子姓名");
                    return;
                }

                String otherRelatePhone = edRelatePhone.getText().toString().trim();

                // The second relation is optional. It stays empty when spOtherRelate has no
                // selection, and the phone is sent as typed, even when blank.
                String otherRelation = "";
                if (spOtherRelate.getSelectedIndex() > -1) {
                    otherRelation = listOtherRelation.get(spOtherRelate.getSelectedIndex());
                }

                final String relation = listRelation.get(spRelate.getSelectedIndex());
                // Rejects a second relation equal to the user's own.
                if (otherRelation.equals(relation)) {
                    showToast("当前身份和关联人身份不能相同");
                    return;
                }

                // The grade is sent 1-based as a string, so index 0 is sent as "1".
                HttpManager.completeInfo(mContext, completeChildName, spGrade.getSelectedIndex()+1+"", relation,
                        AppUtil.getMemberId(mContext), address, otherRelatePhone, otherRelation, new BasicHttp.IMyCallBack() {
                            @Override
                            public void onResponse(String responseContent) {

                                Intent intent;
                                // Edit mode simply returns to the caller. A newly completed
                                // profile starts MainActivity with a cleared task, so Back cannot
                                // come back to this form.
                                if (isEdit) {
                                    showToast("修改成功");
                                    finish();
                                } else {
                                    showToast("完善成功");
                                    intent = new Intent(mContext, MainActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                }

                            }

                            @Override
                            public void onFailure(String errorCodeCode) {

                            }
                        });
            }
        });

    }

    /**
     * Called from onCreate or onPermissionsGranted. Each fix that is not null overwrites address,
     * and updates keep coming at the interval set in getLocationClientOption until onDestroy stops
     * the client.
     */
    private void regAmap() {
        mAMapLocationClient = new AMapLocationClient(mContext);
        mAMapLocationClient.setLocationOption(getLocationClientOption());
        //设置定位监听
        mAMapLocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                if (aMapLocation != null) {
                    address = aMapLocation.getProvince() + "-" + aMapLocation.getCity() + "-" + aMapLocation.getDistrict();
                }
            }
        });
        mAMapLocationClient.startLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client exists only if regAmap ran, meaning permissions were granted outside edit
        // mode.
        if (mAMapLocationClient != null) {
            mAMapLocationClient.stopLocation();
            mAMapLocationClient.onDestroy();
        }
    }

    /**
     * Asks for high-accuracy fixes every 10000 ms with the cache off. setNeedAddress(true) is what
     * fills in the province, city and district read by the listener.
     */
    private AMapLocationClientOption getLocationClientOption() {
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mOption.setInterval(10000);
        mOption.setNeedAddress(true);
        mOption.setLocationCacheEnable(false);
        return mOption;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result is what lets EasyPermissions call onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        regAmap();
    }

    /**
     * When permission is denied, no location client is created and address stays empty for the
     * submit.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
    }
}
