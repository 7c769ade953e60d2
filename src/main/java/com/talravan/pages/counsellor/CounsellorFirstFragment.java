/*
 * Counsellor home tab that shows the profile header from stored user info and, once the counsellor
 * has started work, a paged order list with pull-to-refresh and load-more. The start button calls
 * the start-work service. Success marks the fragment as started and loads page 1, while a failure
 * with code 10000 opens the ID card submission page. initData runs on resume and when the fragment
 * is shown again; it refreshes the header and, only after start, the list. getListDat does nothing
 * while the fragment is hidden. All views are found through the host activity rather than the
 * inflated view.
 */
package com.talravan.pages.counsellor;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.talravan.R;
import com.talravan.adapter.CounselorListAdapter;
import com.talravan.base.BaseActivity;
import com.talravan.utils.AppUtil;
import com.talravan.utils.BasicHttp;
import com.talravan.utils.HttpManager;
import com.talravan.utils.PrefUtils;

import okhttp3.FormBody;

public class CounsellorFirstFragment extends Fragment {
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private CounselorListAdapter adapter;
    private int currentPage = 1;
    private int pageSize = 15;
    private boolean isNoMoreData = false;
    // Set while a load-more request is out; a reload from page 1 clears it, which drops that reply.
    private boolean isLoadingMore = false;
    /**
     * False for each new fragment instance, so initData skips loading the list until startJob
     * succeeds.
     */
    private boolean isStartWork = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_counsellor_first, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefreshLayout = getActivity().findViewById(R.id.counselor_smart_refresh);

        listView = getActivity().findViewById(R.id.counselor_order_list);
        adapter = new CounselorListAdapter(getActivity(), new JSONArray(), false);

        listView.setAdapter(adapter);
        bindEvent();

        TextView title = getActivity().findViewById(R.id.txt_title);
        // The title switches to the test label only when the host string contains "test.".
        if ("http://www.app-host.example/".contains("test.")) {
            title.setText("测试版本");
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            initData();
        }
    }

    private void initData() {
        // The list reload depends on isStartWork, but the header below refreshes on every call.
        if (isStartWork) {
            isNoMoreData = false;
            isLoadingMore = false;
            currentPage = 1;
            getListDat(false);
        }
        // USER_INFO must hold JSON with an "info" object carrying nick_name, id and avatar. The id
        // is shown inside the 工号 label.
        JSONObject jsonObject = JSONObject.parseObject(PrefUtils.getSharedPrefString(getActivity(), "USER_INFO"));
        jsonObject = jsonObject.getJSONObject("info");
        TextView txtNickName = getActivity().findViewById(R.id.txt_nick_name);
        txtNickName.setText(jsonObject.getString("nick_name"));
        TextView txtNo = getActivity().findViewById(R.id.txt_no);
        txtNo.setText("(工号：" + jsonObject.getString("id") + ")");
        Glide.with(getActivity()).load(jsonObject.getString("avatar")).apply(AppUtil.getGlideOptions()).into((ImageView) getActivity().findViewById(R.id.img_head));
    }

    @Override
    public void onResume() {
        super.onResume();
        initData();
    }

    private void startJob() {
        HttpManager.startWork(getActivity(), new BasicHttp.IMyCallBack() {
            @Override
            public void onResponse(String response) {
                TextView btnStartWork = getActivity().findViewById(R.id.btn_start_work);
                btnStartWork.setText("已上岗");
                // Setting the flag also lets later initData calls reload the list; the first list
                // is loaded right here.
                isStartWork = true;
                getListDat(false);
            }

            @Override
            public void onFailure(String response) {
                JSONObject jsonObject = JSONObject.parseObject(response);
                // Code 10000 sends the counsellor to submit an ID card; any other failure code
                // does nothing here.
                if (jsonObject.getInteger("code") == 10000) {
                    Intent intent = new Intent(getActivity(), SubmitIdCardActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    private void bindEvent() {
        TextView btnStartWork = getActivity().findViewById(R.id.btn_start_work);
        btnStartWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once a start has succeeded, further taps are ignored.
                if (isStartWork) return;
                startJob();
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isNoMoreData = false;
                isLoadingMore = false;
                currentPage = 1;
                getListDat(false);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (view.getLastVisiblePosition() == view.getCount() - 1 && !isNoMoreData && !isLoadingMore) {
                        isLoadingMore = true;
                        currentPage++;
                        getListDat(true);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }


    private void getListDat(final boolean isLoadmore) {
        // A hidden tab sends no request. onHiddenChanged(false) calls initData, which reloads once
        // the tab is shown.
        if (isHidden()) return;
        FormBody formBody = new FormBody.Builder()
                .add("num", pageSize + "")
                .add("page", currentPage + "")
                .add("token", AppUtil.getToken(getActivity()))
                .add("member_id", AppUtil.getMemberId(getActivity()))
                .build();

        BasicHttp.postExec(getActivity(), "http://www.app-host.example/api/order/list", formBody, new BasicHttp.IMyCallBack() {
            @Override
            public void onResponse(String response) {
                // As in the signed-up list, a load-more reply is dropped if a refresh cleared
                // isLoadingMore while it was out.
                if (isLoadmore) {
                    if (!isLoadingMore) return;
                    isLoadingMore = false;
                }
                JSONObject jsonObject = JSONObject.parseObject(response);
                jsonObject = jsonObject.getJSONObject("info");
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                if (isLoadmore) {
                    adapter.addData(jsonArray);
                } else {
                    adapter.setData(jsonArray);
                }

                // Paging stops when the count in info is below 15.
                if (jsonObject.getIntValue("count") < pageSize) {
                    isNoMoreData = true;
                }
                swipeRefreshLayout.setRefreshing(false);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String response) {
                // A failed load-more rolls back currentPage, so the next idle scroll at the end
                // retries the same page.
                if (isLoadmore && isLoadingMore) {
                    isLoadingMore = false;
                    currentPage--;
                }
                // The failure body is parsed as JSON, and its "msg" is shown through the host
                // BaseActivity's toast.
                JSONObject object = JSONObject.parseObject(response);
                ((BaseActivity) getActivity()).showToast(object.getString("msg"));
                swipeRefreshLayout.setRefreshing(false);
            }
        }, false);
    }
}
