/*
 * Shows a full-screen splash, then routes after a 1500 ms delay. Build type 1 goes to the intro
 * screen until that version's shown flag is set. Otherwise the saved IS_LOGIN flag chooses between
 * MainActivity and LoginActivity. The back key is ignored while the splash waits.
 */
package com.talravan.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.talravan.BuildConfig;
import com.talravan.MainActivity;
import com.talravan.R;
import com.talravan.base.BaseActivity;
import com.talravan.pages.parent.IntroAppActivity;
import com.talravan.utils.AppUtil;
import com.talravan.utils.PrefUtils;

public class SplashActivity extends BaseActivity {


    private Context mContext;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires requestWindowFeature to be called before content is set, so this must
        // stay ahead of setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        super.onCreate(savedInstanceState);
        mContext=this;

        //设置静态全屏
        AppUtil.hideBottomUIMenu(this);
        new Handler().postDelayed(new Runnable(){
            public void run() {
                // The flag key includes the version code, for example "is_show_12" for version 12,
                // so a new version shows the intro again.
                if(BuildConfig.build_Type==1&&
                    !PrefUtils.getSharedPrefBoolean(mContext,
                            "is_show_" + AppUtil.getVersionCode(mContext))){
                    Intent intent = new Intent(mContext, IntroAppActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                }
                // This flag is set to true by a successful registration in SetPwdActivity.
                if(PrefUtils.getSharedPrefBoolean(mContext,"IS_LOGIN")){
                    Intent intent = new Intent(mContext, MainActivity.class);
                    startActivity(intent);
                    finish();
                }else{
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }, 1500);
    }

    /**
     * The empty body swallows the back key, so the user cannot leave before the delayed routing
     * runs.
     */
    @Override
    public void onBackPressed(){
    }
}
