/*
 * Shows the signed-in user's profile page and links to related screens. The build type decides the
 * layout and which rows appear. Build type 1 inflates fragment_parent_mine and fills the grade,
 * relation and child rows; type 3 shows an already-signed entry; every type except 3 shows the
 * relation rows and an edit link. Each time the fragment resumes while visible, it reloads user
 * info from the server, stores the raw reply as USER_INFO and fills the views. Most rows are
 * handled by the shared onClick switch, and the share entry fetches its config once and reuses it
 * afterwards.
 */
package com.talravan.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.talravan.BuildConfig;
import com.talravan.R;
import com.talravan.dialog.LogoutDialog;
import com.talravan.dialog.ShareDialog;
import com.talravan.pages.counsellor.AlreadySignListActivity;
import com.talravan.pages.parent.AddExtraInfoActivity;
import com.talravan.pages.wallet.WalletActivity;
import com.talravan.utils.AppUtil;
import com.talravan.utils.BasicHttp;
import com.talravan.utils.HttpManager;
import com.talravan.utils.PrefUtils;
import com.talravan.utils.StringUtil;
import com.talravan.widgets.CustomizeTitleView;

public class MineFragment extends Fragment implements View.OnClickListener {
    private Context mContext;

    CustomizeTitleView customTitle;
    /**
     * Raw share-config reply; it stays empty until the first successful fetch, after which share
     * taps skip the request.
     */
    private String jsonInfo = "";

    /**
     * Creates a new instance of this fragment; the parameters are not used.
     */
    public static MineFragment newInstance(String param1, String param2) {
        MineFragment fragment = new MineFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Build type 1 gets fragment_parent_mine; any other type gets fragment_help_mine.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (BuildConfig.build_Type == 1) {
            return inflater.inflate(R.layout.fragment_parent_mine, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_help_mine, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContext = getActivity();
        // Views are looked up through the activity, so each lookup uses the first view with that
        // id in the activity's whole hierarchy, and works only once this fragment's view is
        // attached.
        customTitle = getActivity().findViewById(R.id.custom_title);
        getActivity().findViewById(R.id.tv_logout).setOnClickListener(this);
        getActivity().findViewById(R.id.tv_about).setOnClickListener(this);
        getActivity().findViewById(R.id.tv_feedback).setOnClickListener(this);
        getActivity().findViewById(R.id.rel_user_info).setOnClickListener(this);
        getActivity().findViewById(R.id.txt_share1).setOnClickListener(this);
        getActivity().findViewById(R.id.txt_contact_service).setOnClickListener(this);
        getActivity().findViewById(R.id.tv_wallet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, WalletActivity.class);
                startActivity(intent);
            }
        });
        // Type 3 shows the already-signed entry and routes it through onClick. Every other type
        // shows the relation, child-name and relation-phone rows, plus an edit link that opens
        // AddExtraInfoActivity with isEdit set.
        if (BuildConfig.build_Type == 3) {
            View tvAlreadySign = getActivity().findViewById(R.id.tv_already_sign);
            tvAlreadySign.setVisibility(View.VISIBLE);
            tvAlreadySign.setOnClickListener(this);
        } else {
            getActivity().findViewById(R.id.rl_relate).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.rl_child_name).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.rl_relate1).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.rl_relate_phone).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.rl_relate).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.rl_grade).setOnClickListener(this);
            View tvEdit = getActivity().findViewById(R.id.txt_edit);
            tvEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, AddExtraInfoActivity.class);
                    intent.putExtra("isEdit", true);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped while the fragment is hidden; otherwise every resume reloads the profile.
        if (isHidden()) {
            return;
        }
        getUserInfo();
    }

    private void getUserInfo() {
        HttpManager.getUserInfo(mContext, new BasicHttp.IMyCallBack() {
            @Override
            public void onResponse(String response) {
                // The reply can arrive after the activity has closed; stop in that case, before
                // any view lookup through getActivity().
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // The new reply replaces the USER_INFO stored at login.
                PrefUtils.setSharedPrefStringData(mContext, "USER_INFO", response);
                JSONObject jsonObject = JSONObject.parseObject(response);
                JSONObject info = jsonObject.getJSONObject("info");
                TextView tvCode = getActivity().findViewById(R.id.tv_code);
                String promotionCode = "";
                // If promotion_code_num cannot be read as a number, getIntValue throws and the
                // count is shown as 0. For example, code AB12 with a count of 5 shows AB12
                // followed by a note counting 5 promoted users.
                try {
                    int promotionCodeNum = info.getIntValue("promotion_code_num");
                    promotionCode = info.getString("promotion_code") + " (已推广" + promotionCodeNum + "个用户)";
                } catch (Exception e) {
                    promotionCode = info.getString("promotion_code") + " (已推广" + 0 + "个用户)";
                }
                tvCode.setText(promotionCode);

                ImageView ivHead = getActivity().findViewById(R.id.iv_head);
                Glide.with(mContext)
                        .load(info.getString("avatar"))
                        .apply(AppUtil.getGlideOptions())
                        .into(ivHead);
                TextView tv_name = getActivity().findViewById(R.id.tv_name);
                tv_name.setText(info.getString("nick_name"));
                // A non-empty number is shown masked by AppUtil.hideNum; an empty or missing one
                // leaves only the label.
                String phone = info.getString("mobile");
                if (!StringUtil.isEmpty(phone)) {
                    TextView tv_phone = getActivity().findViewById(R.id.tv_phone);
                    tv_phone.setText("手机号：" + AppUtil.hideNum(phone));
                } else {
                    TextView tv_phone = getActivity().findViewById(R.id.tv_phone);
                    tv_phone.setText("手机号：");
                }
                // Only build type 1 fills the grade, relation, child-name, relation-phone and
                // second relation fields from the reply.
                if (BuildConfig.build_Type == 1) {
                    TextView tvGrade = getActivity().findViewById(R.id.tv_grade);
                    tvGrade.setText(info.getString("grade") + " 年级");
                    TextView tvRelate = getActivity().findViewById(R.id.tv_relate);
                    tvRelate.setText(info.getString("part"));
                    TextView tvChildName = getActivity().findViewById(R.id.tv_child_name);
                    tvChildName.setText(info.getString("child_name"));
                    TextView tvRelaPhone = getActivity().findViewById(R.id.tv_relate_phone);
                    tvRelaPhone.setText(info.getString("mobile_relation"));
                    TextView tvRelate1 = getActivity().findViewById(R.id.tv_relate1);
                    tvRelate1.setText(info.getString("part_relation"));
                }


            }

            @Override
            public void onFailure(String errorMsg) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Views registered with this listener in onViewCreated arrive here by id; any id without a
        // case falls to default and does nothing.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.tv_about: //关于
                // Opens the about article in a web view, with the about string as its title.
                WebViewActivity.Jump2WebViewActivity(getActivity(), "http://www.app-server.example/app/h5/article_show?id=3", getString(R.string.about));
                break;
            case R.id.tv_feedback: //意见反馈
                intent = new Intent(getActivity(), FeebBackActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_logout: // 退出登录
                // The dialog handles logging out; this only shows it.
                LogoutDialog logoutDialog = new LogoutDialog();
                logoutDialog.show(getFragmentManager(), "");
                break;
            case R.id.rel_user_info: // 个人资料
                startActivity(new Intent(getActivity(), UserInfoActivity.class));
                break;
            case R.id.tv_already_sign:
                startActivity(new Intent(getActivity(), AlreadySignListActivity.class));
                break;
            case R.id.txt_share1:
                // The share config is fetched only while nothing is cached; the first element of
                // its info array configures the dialog.
                if (StringUtil.isEmpty(jsonInfo)) {
                    HttpManager.getShareConfig(getActivity(), new BasicHttp.IMyCallBack() {
                        @Override
                        public void onResponse(String response) {
                            // Cached before the check below, so a reply that arrives after the
                            // user has left still saves the next tap a request.
                            jsonInfo = response;
                            // The screen may have been left before the reply came.
                            if (!isAdded() || isStateSaved()) return;
                            ShareDialog shareDialog = new ShareDialog();
                            JSONObject jsonObject = JSONObject.parseObject(jsonInfo);
                            shareDialog.setConfigInfo(jsonObject.getJSONArray("info").getJSONObject(0));
                            shareDialog.show(getFragmentManager(), "");
                        }

                        @Override
                        public void onFailure(String errorMsg) {

                        }
                    });
                } else {
                    // The cached reply is parsed again on every tap.
                    ShareDialog shareDialog = new ShareDialog();
                    JSONObject jsonObject = JSONObject.parseObject(jsonInfo);
                    shareDialog.setConfigInfo(jsonObject.getJSONArray("info").getJSONObject(0));
                    shareDialog.show(getFragmentManager(), "");
                }
                break;
            case R.id.txt_contact_service:
                startActivity(new Intent(getActivity(), ContactServicesActivity.class));
                break;
            default:
                break;
        }
    }
}
