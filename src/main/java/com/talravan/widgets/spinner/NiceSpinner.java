package com.talravan.widgets.spinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * A text view with a drop-down list. Nothing is selected (-1) until a list is attached; a pick in
 * the drop-down selects it, shows its text and tells the item-selected listener.
 */
public class NiceSpinner extends TextView {

    private List<String> mItems;
    private int mSelectedIndex = -1;
    private ListPopupWindow mPopup;
    private AdapterView.OnItemSelectedListener mListener;

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A modal popup takes all touch input while shown, so taps outside it only close it.
        mPopup = new ListPopupWindow(context);
        mPopup.setAnchorView(this);
        mPopup.setModal(true);
        mPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The index is set before the listener runs, so getSelectedIndex() already returns
                // position inside it.
                setSelectedIndex(position);
                mPopup.dismiss();
                if (mListener != null) {
                    mListener.onItemSelected(parent, view, position, id);
                }
            }
        });
    }

    /** Sets the list and selects its first item; with notify the listener is told of it. */
    public void attachDataSource(List<String> items, boolean notify) {
        // items must hold at least one entry, because index 0 is selected at once. The list is
        // kept, not copied.
        mItems = items;
        mPopup.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items));
        setSelectedIndex(0);
        if (notify && mListener != null) {
            // On this path the listener gets a null parent and id 0, so it must not rely on
            // parent.
            mListener.onItemSelected(null, this, 0, 0);
        }
    }

    public void setSelectedIndex(int index) {
        // There is no range check. An index outside the list, or any call before a list is
        // attached, throws.
        mSelectedIndex = index;
        setText(mItems.get(index));
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        mListener = listener;
    }

    /** Opens the list; does nothing while no list is attached. */
    public void showDropDown() {
        if (mItems != null) {
            mPopup.show();
        }
    }
}
