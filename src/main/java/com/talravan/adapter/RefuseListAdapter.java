/*
 * Shows a list of reason strings as radio buttons, with at most one checked: the one at
 * currentIndex. The caller sets the initial index in the constructor and moves it with setIndex,
 * then redraws. getView checks or unchecks each row by comparing its position with that index.
 */
package com.talravan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.talravan.R;

import java.util.List;

public class RefuseListAdapter extends BaseAdapter {
    private Context mContext;
    private List<String> mArray;
    /**
     * Position of the checked row; a value outside 0..size-1 leaves every row unchecked.
     */
    private int currentIndex=0;

    public RefuseListAdapter(Context mContext,List<String> mArray,int ci) {
        currentIndex=ci;
        this.mContext = mContext;
        this.mArray = mArray;
    }

    /**
     * Only stores the index, so a notifyDataSetChanged call is needed before the checked row moves
     * on screen.
     */
    public void setIndex(int index){
        currentIndex=index;
    }



    @Override
    public int getCount() {
        return mArray.size();
    }



    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_refuse_list, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.radioButton = view.findViewById(R.id.txt_radio);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.radioButton.setText(mArray.get(i));
        // Both states are set explicitly because a recycled row may still be checked from an
        // earlier position.
        if(i==currentIndex)
            viewHolder.radioButton.setChecked(true);
        else
            viewHolder.radioButton.setChecked(false);
        return view;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    static class ViewHolder {
        RadioButton radioButton;

    }
}
