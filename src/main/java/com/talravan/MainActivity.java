/*
 * Hosts the three-tab home screen for a logged-in user and sends the user elsewhere when the
 * session or profile is incomplete. onCreate starts an update check and a share-config request
 * that can show an ActivityDialog at most once per 12 hours. Then, only when a member id and token
 * are stored, it fetches user info, checks profile completeness, builds the tab views and
 * registers a JPush alias; otherwise it clears IS_LOGIN and opens LoginActivity. setTabSelection
 * switches tabs by hiding every existing fragment and then showing, or adding for the first time,
 * the chosen one in a single transaction. Images returned to onActivityResult are forwarded, with
 * the subject field, to WrokConfirmActivity.
 */
package com.talravan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talravan.base.BaseActivity;
import com.talravan.dialog.ActivityDialog;
import com.talravan.dialog.SelectTakePicDialog;
import com.talravan.pages.FirstFragment;
import com.talravan.pages.LoginActivity;
import com.talravan.pages.MineFragment;
import com.talravan.pages.SecondFragment;
import com.talravan.pages.counsellor.AddHelperExtraInfoActivity;
import com.talravan.pages.counsellor.CounsellorFirstFragment;
import com.talravan.pages.parent.AddExtraInfoActivity;
import com.talravan.pages.parent.WrokConfirmActivity;
import com.talravan.utils.AppUtil;
import com.talravan.utils.BasicHttp;
import com.talravan.utils.CheckUpdate;
import com.talravan.utils.Constant;
import com.talravan.utils.HttpManager;
import com.talravan.utils.PrefUtils;
import com.talravan.utils.StringUtil;

import java.util.List;
import java.util.Set;

import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    private LinearLayout mTabFirst;
    private LinearLayout mTabSecond;

    private LinearLayout mTabThirid;
    private ImageView mTabImg1;
    private ImageView mTabImg2;
    private ImageView mTabImg3;
    private TextView mTxtTab1;
    private TextView mTxtTab2;
    private TextView mTxtTab3;

    /**
     * Typed as Fragment because tab 0 holds either CounsellorFirstFragment or FirstFragment,
     * depending on build_Type.
     */
    private Fragment mFirstFragment;
    private SecondFragment mNoticeFragment;
    private MineFragment mineFragment;

    /**
     * Time of the last back press that showed the exit toast. Because it starts at 0, the first
     * press always falls outside the 1500 ms window.
     */
    private long mkeyTime = 0L;

    private Context mContext;
    /**
     * Not assigned within MainActivity; onActivityResult copies its current value into the
     * WrokConfirmActivity intent along with the image path.
     */
    public String subject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;
        // The update check and the share-config request run before the login test, so both are
        // issued even when the screen is about to redirect to LoginActivity.
        new CheckUpdate().checkUpgrade(this);
        HttpManager.getShareConfig(this, new BasicHttp.IMyCallBack() {
            @Override
            public void onResponse(String s) {
                // Only the first element of "info" is read; an empty array shows nothing. A body that
                // is not JSON makes this callback throw. A finished screen shows no dialog.
                JSONArray array = JSONObject.parseObject(s).getJSONArray("info");
                if (array.size() == 0 || isFinishing() || isDestroyed()) return;
                JSONObject jsonObject = array.getJSONObject(0);
                // Only show_type 1 can show the dialog, and the timestamp stored under
                // IsShowAd_1.4.0 throttles it.
                if (jsonObject.getIntValue("show_type") == 1) {
                    String isShowAd = PrefUtils.getSharedPrefString(mContext, "IsShowAd_1.4.0");
                    // An empty preference means the dialog has never been shown under this key, so
                    // it shows at once and stores the current time in milliseconds as a string.
                    if (StringUtil.isEmpty(isShowAd)) {
                        new ActivityDialog(mContext, jsonObject).show();
                        PrefUtils.setSharedPrefStringData(mContext, "IsShowAd_1.4.0", System.currentTimeMillis() + "");
                    } else {
                        long time = Long.parseLong(PrefUtils.getSharedPrefString(mContext, "IsShowAd_1.4.0"));
                        // 12 * 60 * 60 * 1000 = 43,200,000 ms. A dialog last shown 13 hours ago
                        // shows again and resets the stamp; one shown 11 hours ago does not.
                        if (System.currentTimeMillis() - time > 12 * 60 * 60 * 1000) {
                            new ActivityDialog(mContext, jsonObject).show();
                            PrefUtils.setSharedPrefStringData(mContext, "IsShowAd_1.4.0", System.currentTimeMillis() + "");
                        }
                    }
                }

            }

            @Override
            public void onFailure(String s) {

            }
        });
        // A member id and a token must both be non-empty; if either is empty, the else branch
        // sends the user to login with IS_LOGIN cleared.
        if (!StringUtil.isEmpty(AppUtil.getMemberId(this)) && !StringUtil.isEmpty(AppUtil.getToken(this))) {
            HttpManager.getUserInfo(mContext, new BasicHttp.IMyCallBack() {
                @Override
                public void onResponse(String s) {
                    try {
                        // The raw user-info response is cached under USER_INFO before the
                        // completeness check runs.
                        PrefUtils.setSharedPrefStringData(mContext, "USER_INFO", s);
                        HttpManager.isInfoComplete(mContext, AppUtil.getMemberId(mContext), new BasicHttp.IMyCallBack() {
                            @Override
                            public void onResponse(String s) {
                                JSONObject jsonObject = JSONObject.parseObject(s);
                                // An isComplete of 0 leaves the tabs for the extra-info screen:
                                // build_Type 1 opens AddExtraInfoActivity and any other value
                                // opens AddHelperExtraInfoActivity. If isComplete is missing,
                                // unboxing the null value throws.
                                if (jsonObject.getJSONObject("info").getInteger("isComplete") == 0) {
                                    Intent intent = null;
                                    if (BuildConfig.build_Type == 1) {
                                        intent = new Intent(mContext, AddExtraInfoActivity.class);
                                    } else {
                                        intent = new Intent(mContext, AddHelperExtraInfoActivity.class);
                                    }
                                    startActivity(intent);
                                    finish();
                                }
                            }

                            @Override
                            public void onFailure(String s) {

                            }
                        });
                    } catch (Exception e) {
                        // Any exception raised while caching the response or issuing the
                        // completeness request is handled like a lost session: IS_LOGIN is set to
                        // false and the login screen opens.
                        Intent intent = new Intent(mContext, LoginActivity.class);
                        PrefUtils.setSharedPrefBooleanData(mContext, "IS_LOGIN", false);
                        startActivity(intent);
                        finish();
                    }

                }

                @Override
                public void onFailure(String s) {
                }
            });
            // Views are built only on this logged-in path, so the tab methods depend on onCreate
            // having taken this branch.
            initViews();
            // Push is resumed if it had been stopped, before the alias is set.
            if (JPushInterface.isPushStopped(this)) {
                JPushInterface.resumePush(this);
            }
            String member_id = AppUtil.getMemberId(this);
            String alias = "";
            // The alias prefix follows build_Type: 1 gives parent_, 2 gives teacher_, any other
            // value gives counselor_. With member id 42 and this build's build_Type of 1, the
            // alias is parent_42.
            if (BuildConfig.build_Type == 1) {
                alias = "parent_" + member_id;
            } else if (BuildConfig.build_Type == 2) {
                alias = "teacher_" + member_id;
            } else {
                alias = "counselor_" + member_id;
            }
            JPushInterface.setAlias(this, alias, new TagAliasCallback() {
                @Override
                public void gotResult(int i, String s, Set<String> set) {
                    // The result code of the alias call is stored in the static
                    // Constant.JpushAliasResult.
                    Constant.JpushAliasResult = i;
                }
            });
        } else {
            Intent intent = new Intent(mContext, LoginActivity.class);
            PrefUtils.setSharedPrefBooleanData(mContext, "IS_LOGIN", false);
            startActivity(intent);
            finish();
        }

    }

    //极光推送
    public static boolean isForeground = false;

    @Override
    protected void onResume() {
        isForeground = true;
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A relaunch that carries an isPush extra returns to the first tab; any other new intent
        // leaves the current tab selected.
        if (intent.hasExtra("isPush"))
            setTabSelection(0);
    }

    private void initViews() {
        mTabFirst = findViewById(R.id.linear_tab_1);
        mTabSecond = findViewById(R.id.linear_tab_2);
        mTabThirid = findViewById(R.id.linear_tab_3);
        mTabImg1 = findViewById(R.id.tab_img_1);
        mTabImg2 = findViewById(R.id.tab_img_2);
        mTabImg3 = findViewById(R.id.tab_img_3);
        mTxtTab1 = findViewById(R.id.tab_txt_1);
        mTxtTab2 = findViewById(R.id.tab_txt_2);
        mTxtTab3 = findViewById(R.id.tab_txt_3);
        mTabFirst.setOnClickListener(this);
        mTabSecond.setOnClickListener(this);
        mTabThirid.setOnClickListener(this);
        // A recreated screen takes up the tab fragments the fragment manager restored.
        mFirstFragment = getSupportFragmentManager().findFragmentByTag("first");
        mNoticeFragment = (SecondFragment) getSupportFragmentManager().findFragmentByTag("notice");
        mineFragment = (MineFragment) getSupportFragmentManager().findFragmentByTag("mine");

        setTabSelection(0);
    }

    /**
     * Steps run in a fixed order: grey every tab, hide all existing fragments, then highlight the
     * chosen tab and show or add its fragment, all in one commit. An index outside 0 to 2 leaves
     * every tab greyed and every fragment hidden.
     */
    private void setTabSelection(int index) {
        resetBtn();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideFragments(transaction);
        switch (index) {
            case 0:
                mTxtTab1.setTextColor(getResources().getColor(R.color.text_high_light));
                mTabImg1.setImageDrawable(getResources().getDrawable(R.drawable.bottomicona));
                // build_Type 3 puts CounsellorFirstFragment in tab 0, and other values use
                // FirstFragment. Either way the fragment is tagged first, so initViews finds it
                // after the screen is recreated.
                if (BuildConfig.build_Type == 3) {
                    if (mFirstFragment == null) {
                        mFirstFragment = new CounsellorFirstFragment();
                        transaction.add(R.id.fragment_content1, mFirstFragment, "first");
                    } else {
                        transaction.show(mFirstFragment);
                    }
                } else {
                    if (mFirstFragment == null) {
                        mFirstFragment = new FirstFragment();
                        transaction.add(R.id.fragment_content1, mFirstFragment, "first");
                    } else {
                        transaction.show(mFirstFragment);
                    }
                }
                break;

            case 1:
                mTxtTab2.setTextColor(getResources().getColor(R.color.text_high_light));
                mTabImg2.setImageDrawable(getResources().getDrawable(R.drawable.bottomiconc));
                if (mNoticeFragment == null) {
                    mNoticeFragment = new SecondFragment();
                    // All three tabs share the container fragment_content1. Hiding fragments
                    // instead of replacing them keeps each one attached, with its state, across
                    // tab switches.
                    transaction.add(R.id.fragment_content1, mNoticeFragment, "notice");
                } else {
                    transaction.show(mNoticeFragment);
                }
                break;
            case 2:
                mTxtTab3.setTextColor(getResources().getColor(R.color.text_high_light));
                mTabImg3.setImageDrawable(getResources().getDrawable(R.drawable.bottomicond));
                if (mineFragment == null) {
                    mineFragment = new MineFragment();
                    transaction.add(R.id.fragment_content1, mineFragment, "mine");
                } else {
                    transaction.show(mineFragment);
                }
                break;
        }
        transaction.commit();

    }

    /**
     * Hides whichever tab fragments exist; a null field means that fragment has never been added.
     */
    private void hideFragments(FragmentTransaction transaction) {
        if (mFirstFragment != null) {
            transaction.hide(mFirstFragment);
        }
        if (mineFragment != null) {
            transaction.hide(mineFragment);
        }
        if (mNoticeFragment != null) {
            transaction.hide(mNoticeFragment);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_tab_1:
                setTabSelection(0);
                break;
            case R.id.linear_tab_2:
                setTabSelection(1);
                break;
            case R.id.linear_tab_3:
                setTabSelection(2);
                break;

        }
    }

    /**
     * Greys all three tabs before setTabSelection highlights one, so for indices 0 to 2 exactly
     * one tab ends up highlighted.
     */
    private void resetBtn() {
        mTabImg1.setImageDrawable(getResources().getDrawable(R.drawable.bottomiconaa));
        mTabImg2.setImageDrawable(getResources().getDrawable(R.drawable.bottomiconcc));
        mTabImg3.setImageDrawable(getResources().getDrawable(R.drawable.bottomicondd));
        mTxtTab1.setTextColor(getResources().getColor(R.color.text_grey));
        mTxtTab2.setTextColor(getResources().getColor(R.color.text_grey));
        mTxtTab3.setTextColor(getResources().getColor(R.color.text_grey));
    }

    @Override
    public void onBackPressed() {
        // Two presses within 1500 ms exit. A second press 1000 ms after the toast finishes the
        // activity; a press 2000 ms after shows the toast again and restarts the window.
        if ((System.currentTimeMillis() - mkeyTime) > 1500L) {
            mkeyTime = System.currentTimeMillis();
            Toast.makeText(MainActivity.this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored.
        if (resultCode != RESULT_OK) return;
        String path = "";
        //判断上传
        switch (requestCode) {
            // Code 100 takes the path from the URI held in Constant.mCamRequestedUri, and code 101
            // resolves the returned data URI through AppUtil. Any other code leaves the path
            // empty, so nothing is opened.
            case 100:
                path = Constant.mCamRequestedUri.getPath();
                break;
            case 101:
                path = AppUtil.getRealPathFromURI(this, data.getData());
                break;
            default:
                break;

        }
        if (!StringUtil.isEmpty(path)) {
            Intent intent = new Intent(mContext, WrokConfirmActivity.class);
            intent.putExtra("subject", subject);
            intent.putExtra("path", path);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw result into a call to onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, MainActivity.this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Any granted request, whatever its code, opens SelectTakePicDialog with an empty tag.
        new SelectTakePicDialog().show(getSupportFragmentManager(), "");
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    protected void onPause() {
        // Clears the flag that onResume set.
        isForeground = false;
        super.onPause();
    }

}
