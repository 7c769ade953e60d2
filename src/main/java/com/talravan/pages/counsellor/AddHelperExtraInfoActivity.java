/*
 * Collects a helper's subject, optional email and located region, then submits them and restarts
 * the app at the main screen. On creation it builds the agreement checkbox text with a tappable
 * link and opens the privacy page from a separate text. It also starts the location client once
 * location permission is held, either at once or after EasyPermissions reports a grant. Each
 * location fix overwrites the shared address field. The next button sends that field as it stands,
 * so an empty address goes out if no fix has arrived yet. The location client is stopped and
 * released in onDestroy.
 */
package com.talravan.pages.counsellor;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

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
import com.talravan.utils.CommonUtil;
import com.talravan.utils.HttpManager;
import com.talravan.utils.StringUtil;
import com.talravan.widgets.CustomizeTitleView;
import com.talravan.widgets.spinner.NiceSpinner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pub.devrel.easypermissions.EasyPermissions;

public class AddHelperExtraInfoActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
    private Context mContext;
    private CustomizeTitleView customTitle;
    /**
     * Chinese subject labels shown in the spinner. The selected index maps back to one of these
     * labels, which CommonUtil.getSubjectEn converts before it is uploaded.
     */
    ArrayList<String> listSubject = new ArrayList<>();
    private CheckBox cbRegisterProtocol;
    private NiceSpinner spJubject;
    AMapLocationClient mAMapLocationClient;
    /**
     * Region as "province-city-district". It stays empty until the first location callback and is
     * rewritten on every later fix.
     */
    private String address = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_helper_extra_info);
        mContext = this;
        customTitle = findViewById(R.id.custom_title);
        customTitle.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }

        });
        listSubject.add("语文");
        listSubject.add("数学");
        listSubject.add("英语");

        cbRegisterProtocol = findViewById(R.id.cb_register_protocol);
        SpannableString spanString = new SpannableString(getResources().getString(R.string.protocol));
        // The first seven characters of the agreement string are drawn grey, and the clickable
        // span below starts at the same index 7. The string resource must keep that prefix length
        // for the link range to line up.
        spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 0, 7, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebViewActivity.Jump2WebViewActivity(mContext, "http://www.app-host.example/app/h5/article_show?id=1", "平台服务协议");
            }
        };
        spanString.setSpan(span, 7, spanString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // Covers the same range as the click span, so the link text is drawn in green with no
        // underline. updateDrawState runs whenever that text is drawn.
        UnderlineSpan underlinespan = new UnderlineSpan() {
            //再次自定义下划线
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#2e8b57")); //颜色
                ds.setUnderlineText(false); //去掉下划线
            }
        };
        spanString.setSpan(underlinespan, 7, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cbRegisterProtocol.setText(spanString);

        // Without LinkMovementMethod the ClickableSpan never receives taps on the checkbox text.
        cbRegisterProtocol.setMovementMethod(LinkMovementMethod.getInstance());

        spJubject = findViewById(R.id.sp_jubject);
        findViewById(R.id.txt_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.Jump2WebViewActivity(mContext, "http://www.app-host.example/app/h5/article_show?id=5", "平台隐私政策");
            }
        });
        // Both coarse and fine location must be held before regAmap runs. Request code 101 is not
        // checked in onPermissionsGranted, so any grant starts location.
        String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        if (EasyPermissions.hasPermissions(mContext, perms)) {
            regAmap();
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this,
                    "需要获取您的位置", 101, perms);

        }

        spJubject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The option list is attached only while nothing is selected (index -1). Later
                // taps just reopen the dropdown over the data already bound.
                if (spJubject.getSelectedIndex() == -1) {
                    spJubject.attachDataSource(listSubject, true);
                }
                spJubject.showDropDown();
            }
        });

        findViewById(R.id.sb_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order (agreement, subject, email), and each stops at the first
                // failure with a toast.
                if (!cbRegisterProtocol.isChecked()) {
                    showToast("请勾选注册协议");
                    return;
                }

                if (spJubject.getSelectedIndex() == -1) {
                    showToast("请选择科目");
                    return;
                }

                String selectedText = CommonUtil.getSubjectEn(listSubject.get(spJubject.getSelectedIndex()));

                final String email = ((EditText) findViewById(R.id.et_email)).getText().toString().trim();
                // Email is optional; only non-empty input is checked against the pattern.
                if (!StringUtil.isEmpty(email)) {
                    String emailRegex = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$"; // 邮箱验证
                    Pattern pattern = Pattern.compile(emailRegex);
                    Matcher matcher = pattern.matcher(email);
                    if (!matcher.matches()) {
                        showToast("邮箱格式不正确");
                        return;
                    }
                }
                HttpManager.completeHelperInfo(mContext, selectedText, AppUtil.getMemberId(mContext), address, email, new BasicHttp.IMyCallBack() {
                    @Override
                    public void onResponse(String response) {
                        Intent intent = new Intent(mContext, MainActivity.class);
                        // NEW_TASK with CLEAR_TASK drops every activity in the task, including
                        // this one, so pressing back from the main screen does not return to this
                        // form.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onFailure(String response) {
                    }
                });
            }


        });


    }

    /**
     * Builds a location client with the options below and starts continuous updates. It is called
     * from onCreate when permission is already held, or from onPermissionsGranted.
     */
    private void regAmap() {
        mAMapLocationClient = new AMapLocationClient(mContext);

        mAMapLocationClient.setLocationOption(getLocationClientOption());
        mAMapLocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // A null fix is ignored, leaving the previous address in place.
                if (null != aMapLocation) {
                    address = aMapLocation.getProvince() + "-" + aMapLocation.getCity() + "-" + aMapLocation.getDistrict();
                }
            }
        });
        mAMapLocationClient.startLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the client only exists once location permission was granted
        if (mAMapLocationClient != null) {
            mAMapLocationClient.stopLocation();
            mAMapLocationClient.onDestroy();
        }
    }

    private AMapLocationClientOption getLocationClientOption() {
        AMapLocationClientOption option = new AMapLocationClientOption();
        // 设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置定位间隔,单位毫秒
        option.setInterval(10000);
        // 设置是否需要显示地址信息
        option.setNeedAddress(true);
        // Caching is turned off so a stored earlier result is not handed back as a fix.
        option.setLocationCacheEnable(false);
        return option;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the system result so EasyPermissions can call onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        regAmap();
    }

    /**
     * On denial nothing runs, so the location client is never created and address stays empty.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {

    }
}
