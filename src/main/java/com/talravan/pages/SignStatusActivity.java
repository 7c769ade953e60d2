/*
 * Shows the parent's orders as a paged list that can be filtered by subject and by status. It
 * reloads from page 1 on pull-to-refresh or a new spinner choice, and appends the next page when
 * the list is scrolled to the bottom and left idle. currentPage, isNoMoreData and isLoadingMore
 * are shared paging state. Every reset sets the page back to 1 and clears both flags before
 * calling getListDat(false), and getListDat's replies settle them again. Tapping a row opens
 * SignDetailActivity for that order.
 */
package com.talravan.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talravan.R;
import com.talravan.adapter.SignStatusAdapter;
import com.talravan.base.BaseActivity;
import com.talravan.utils.AppUtil;
import com.talravan.utils.BasicHttp;
import com.talravan.utils.CommonUtil;
import com.talravan.widgets.CustomizeTitleView;
import com.talravan.widgets.spinner.NiceSpinner;

import java.util.ArrayList;

import okhttp3.FormBody;

public class SignStatusActivity extends BaseActivity {
    private Context mContext;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private SignStatusAdapter adapter;
    private CustomizeTitleView customTitle;
    private NiceSpinner spSubject;
    private NiceSpinner spStatus;
    private TextView txtStatus;
    private TextView txtSubject;
    /**
     * Set once a reply holds fewer rows than pageSize. It blocks load-more until a refresh or a
     * filter change clears it.
     */
    private boolean isNoMoreData=false;
    /**
     * Set while a load-more request is out, so scrolling sends no second one; a reset back to page 1
     * clears it, and a load-more reply that then finds it cleared belongs to the old query.
     */
    private boolean isLoadingMore=false;
    /**
     * Sent as "p" and counted from 1. Load-more raises it before the request, and resets put it
     * back to 1.
     */
    private int currentPage=1;
    private int pageSize=20;
    ArrayList<String> listSubject=new ArrayList<>();
    ArrayList<String> listStatus =new ArrayList<>();
    /**
     * The values sent when the first, all-items entry of each spinner is chosen; the spinners
     * replace them with translated codes.
     */
    private String subject="0";
    private String status="-1";
    /**
     * While a flag is true, that spinner's next onItemSelected returns without reloading and
     * lowers the flag. getListDat sets both back to true on every reply and every failure.
     */
    boolean isFirstShowSubject=true;
    boolean isFirstShowStatus=true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_status);
        mContext=this;
        // The order of these entries matters: position 0 is handled as the all-items choice, and
        // every other position's text is translated through CommonUtil.
        listSubject.add("全部科目");
        listSubject.add("语文");
        listSubject.add("数学");
        listSubject.add("英语");
        listStatus.add("全部状态");
        listStatus.add("已批改");
        listStatus.add("未批改");
        txtSubject=findViewById(R.id.txt_subject);
        txtStatus=findViewById(R.id.txt_status);
        spSubject=findViewById(R.id.sp_subject);
        spStatus=findViewById(R.id.sp_status);
        customTitle=findViewById(R.id.custom_title);
        swipeRefreshLayout=findViewById(R.id.smart_refresh);
        listView=findViewById(R.id.recycler_notify);
        customTitle.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        adapter = new SignStatusAdapter(mContext,new JSONArray());
        listView.setAdapter(adapter);
        bindEvent();
        getListDat(false);
    }

    private void bindEvent(){
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isNoMoreData=false;
                isLoadingMore=false;
                currentPage=1;
                getListDat(false);
            }
        });

        //科目选定
        txtSubject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The data source is attached again on each tap, just before the dropdown opens.
                spSubject.attachDataSource(listSubject, true);
                spSubject.showDropDown();
            }
        });
        txtStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spStatus.attachDataSource(listStatus, true);
                spStatus.showDropDown();
            }
        });


        spSubject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(isFirstShowSubject){
                    isFirstShowSubject=false;
                    return;
                }
                txtSubject.setText(listSubject.get(position));
                // Any other position passes its label to getSubjectEn; for example, position 2
                // sends the translation of listSubject.get(2).
                if(position==0){
                    subject="0";
                }else{
                    subject= CommonUtil.getSubjectEn(listSubject.get(position));
                }
                // A new filter must start from page 1 with both paging flags clear, or the first
                // page of the new query would be taken as more of the old one.
                isNoMoreData=false;
                isLoadingMore=false;
                currentPage=1;
                getListDat(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(isFirstShowStatus){
                    isFirstShowStatus=false;
                    return;
                }
                txtStatus.setText(listStatus.get(position));
                if(position==0){
                    status="-1";
                }else{
                    status=CommonUtil.getParentSignStatusEn(listStatus.get(position))+"";
                }
                isNoMoreData=false;
                isLoadingMore=false;
                currentPage=1;
                getListDat(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's JSON comes from the adapter at the clicked position, and its order_id
                // is forwarded under the key SignDetailActivity reads.
                JSONObject json=adapter.getJsonOb(position);
                Intent intent=new Intent(mContext,SignDetailActivity.class);
                intent.putExtra("order_id",json.getString("order_id"));
                startActivity(intent);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                        // 当不滚动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // 判断滚动到底部
                        if (view.getLastVisiblePosition() == (view.getCount() - 1)&&!isNoMoreData&&!isLoadingMore) {
                            // The page is incremented before the request and rolled back on
                            // failure, so the next scroll asks for the failed page again.
                            isLoadingMore=true;
                            currentPage++;
                            getListDat(true);
                        }
                        break;
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * isLoadmore decides whether the reply is appended to the adapter or replaces its contents. It
     * also decides whether the isLoadingMore handshake applies.
     */
    private void getListDat(final boolean isLoadmore){

        FormBody formBody=new FormBody.Builder()
                                 .add("member_id", AppUtil.getMemberId(mContext))
                                 .add("token", AppUtil.getToken(mContext))
                                 .add("p", currentPage+"")
                                 .add("num", pageSize+"")
                                 .add("subject",subject)
                                 .add("order_status",status)
                                 .build();
        BasicHttp.postExec(mContext, "https://www.app-backend.example/api/parent/orderList", formBody, new BasicHttp.IMyCallBack() {
            @Override
            public void onResponse(String response) {
                isFirstShowSubject=true;
                isFirstShowStatus=true;
                if(isLoadmore){
                    // A stale load-more reply returns here before anything else, so it neither
                    // touches the adapter nor stops the refresh indicator.
                    if(!isLoadingMore) return;
                    isLoadingMore=false;
                }
                JSONObject jsonObject= JSONObject.parseObject(response);
                JSONArray array=jsonObject.getJSONObject("info").getJSONArray("data");
                if(isLoadmore){
                    adapter.addData(array);
                }else{
                    adapter.setData(array);
                }
                // A short page ends paging. For example, 12 rows against pageSize 20 sets the
                // flag. A last page of exactly 20 leaves it clear, so one more scroll requests a
                // page that comes back short.
                if(array.size()<pageSize){
                    isNoMoreData=true;
                }
                // The refresh indicator is stopped on every accepted reply, whether it came from a
                // pull, a filter change or a load-more.
                swipeRefreshLayout.setRefreshing(false);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String err) {
                isFirstShowSubject=true;
                isFirstShowStatus=true;
                // The page is rolled back only while this load-more is still the live one. A
                // failure that arrives after a reset leaves currentPage at 1.
                if(isLoadmore&&isLoadingMore){
                    isLoadingMore=false;
                    currentPage--;
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        },false);
    }

}
