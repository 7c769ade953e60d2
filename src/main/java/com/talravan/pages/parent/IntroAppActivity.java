/*
 * Shows a three-page full-screen intro in a ViewPager. The enter button appears only on the last
 * page. Tapping it opens MainActivity if the "IS_LOGIN" preference is true, or LoginActivity
 * otherwise. It also stores "is_show_" plus the app's version code as true, so each app version
 * keeps its own flag.
 */
package com.talravan.pages.parent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.talravan.MainActivity;
import com.talravan.R;
import com.talravan.base.BaseActivity;
import com.talravan.pages.LoginActivity;
import com.talravan.utils.AppUtil;
import com.talravan.utils.PrefUtils;

public class IntroAppActivity extends BaseActivity {

    private ViewPager mViewPager;
    Button mBtnEnter;

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_intro_app);
        super.onCreate(savedInstanceState);

        // Hides the system navigation bar for the full-screen intro.
        AppUtil.hideBottomUIMenu(this);

        mContext = this;
        mViewPager = findViewById(R.id.v_view_pager);
        mViewPager.setAdapter(new ViewPagerAdapter());

        mBtnEnter = findViewById(R.id.btn_enter);
        mBtnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //如果登陆，直接进主页;否则，跳转登陆页面
                if (PrefUtils.getSharedPrefBoolean(mContext, "IS_LOGIN")) {
                    Intent intent = new Intent(mContext, MainActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
                // This still runs after finish(), because finish only schedules the close. For
                // version code 12 the key is "is_show_12".
                PrefUtils.setSharedPrefBooleanData(mContext, "is_show_" + AppUtil.getVersionCode(mContext), true);
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Index 2 is the last of the three images in ViewPagerAdapter. If the image count
                // changes, this index must change with it.
                if (position == 2) {
                    mBtnEnter.setVisibility(View.VISIBLE);
                } else {
                    mBtnEnter.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

    }

    /**
     * ViewPager适配器
     */
    public class ViewPagerAdapter extends PagerAdapter {
        /**
         * Created when the adapter is built, and used to inflate one page view for each position.
         */
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE); // 需要引入页面布局文件，所以需要依赖一个LayoutInflater
        /**
         * The order here is the page order, and the length sets getCount.
         */
        private Integer[] mIntroduceImageIds = {R.drawable.a, R.drawable.b, R.drawable.c};//需要显示的图片内容

        @Override
        public int getCount() {
            return mIntroduceImageIds.length;
        }

        /**
         * Removes exactly the view that instantiateItem returned for this page.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // The page is inflated with no parent and then added to the pager by hand. The view is
            // returned as the page key.
            View view = inflater.inflate(R.layout.introduce_pager_view_new, null);
            ImageView imageView = view.findViewById(R.id.i_pager_image);
            imageView.setImageDrawable(getResources().getDrawable(mIntroduceImageIds[position]));
            ((ViewPager) container).addView(view, 0);
            return view;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page whenever the data set is reported
            // changed.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // The key returned by instantiateItem is the page view itself, so identity is all that
            // is compared.
            return arg0 == arg1;
        }
    }
}
