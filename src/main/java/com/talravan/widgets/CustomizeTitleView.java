/*
 * Builds a title bar from XML: the constructor inflates the view_title layout into this
 * RelativeLayout, reads the CustomizeTitleView attributes into fields, then setUpView applies them
 * to a return label, a title label and a "more" label. The public setters then change those labels
 * directly. The order matters, since the labels can only be found after inflation.
 */
package com.talravan.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talravan.R;

public class CustomizeTitleView extends RelativeLayout {

    private TextView tvReturn, tvTitle, tvMore;
    private boolean canBack, isText;
    private String titleText,
            backText,
            moreText;
    /**
     * Drawable resource ids default to R.drawable.empty, so setUpView always has a resource to
     * load; both colors default to light_gray.
     */
    private int tvBackImg,
            tvMoreImg,
            titleColor,
            moreTextColor;
    /**
     * Hands out the "more" label itself, so callers can change it beyond what the setters cover.
     */
    public TextView getMoreTv(){
        return tvMore;
    }
    public CustomizeTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_title, this);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomizeTitleView, 0, 0);
        // setUpView runs inside the try, so the finally still recycles the TypedArray if setup
        // throws.
        try {
            titleText = a.getString(R.styleable.CustomizeTitleView_ctTitleText);
            // When ctCanBack and ctIsText are absent, both count as true: the return label shows,
            // and the "more" label shows text rather than an image.
            canBack = a.getBoolean(R.styleable.CustomizeTitleView_ctCanBack, true);
            isText = a.getBoolean(R.styleable.CustomizeTitleView_ctIsText, true);
            backText = a.getString(R.styleable.CustomizeTitleView_ctBackText);
            moreText = a.getString(R.styleable.CustomizeTitleView_ctMoreText);
            tvBackImg = a.getResourceId(R.styleable.CustomizeTitleView_ctBackImg, R.drawable.empty);
            tvMoreImg = a.getResourceId(R.styleable.CustomizeTitleView_ctMoreImg, R.drawable.empty);
            titleColor = a.getColor(R.styleable.CustomizeTitleView_ctTitleColor, context.getResources().getColor(R.color.light_gray));
            moreTextColor = a.getColor(R.styleable.CustomizeTitleView_ctMoreTextColor, context.getResources().getColor(R.color.light_gray));
            setUpView(context);
        } finally {
            a.recycle();
        }
    }

    private void setUpView(Context context) {
        tvReturn = findViewById(R.id.menu_return);
        tvTitle = findViewById(R.id.title);
        tvTitle.setTextColor(titleColor);
        tvMore = findViewById(R.id.menu_more);
        tvMore.setTextColor(moreTextColor);
        if (!canBack) {
            tvReturn.setVisibility(GONE);
        }
        // set Image
        Drawable tvReturnImg = context.getResources().getDrawable(tvBackImg);
        // The local Drawable shadows the int field of the same name, so "this." selects the
        // resource id.
        Drawable tvMoreImg = context.getResources().getDrawable(this.tvMoreImg);
        // setCompoundDrawables draws with whatever bounds the drawable already has, so each one is
        // first sized to its minimum width and height.
        tvReturnImg.setBounds(0, 0, tvReturnImg.getMinimumWidth(), tvReturnImg.getMinimumHeight());
        tvReturn.setCompoundDrawables(tvReturnImg, null, null, null);
        // set Text
        tvReturn.setText(backText);
        // Only one content is applied to the "more" label, either its text or an image on its
        // left, though the image is loaded in both cases.
        if (isText) {
            tvMore.setText(moreText);
        } else {
            tvMoreImg.setBounds(0, 0, tvMoreImg.getMinimumWidth(), tvMoreImg.getMinimumHeight());
            tvMore.setCompoundDrawables(tvMoreImg, null, null, null);
        }
        tvTitle.setText(titleText);
    }

    public void setTitle(String title) {
        titleText = title;
        tvTitle.setText(title);
    }

    public void setTitleColor(int color) {
        titleColor = color;
        tvTitle.setTextColor(color);
    }

    public void setMoreText(String more){
        moreText  = more;
        tvMore.setText(moreText);
    }

    /**
     * Changes visibility only: the text and listener stay, so showMoreText brings the label back
     * as it was.
     */
    public void hideMoreText() {
        tvMore.setVisibility(GONE);
    }

    public void hideReturn() {
        tvReturn.setVisibility(GONE);
    }

    public void showMoreText(){
        tvMore.setVisibility(VISIBLE);
    }
    public void setReturnText(String text) {
        backText = text;
        tvReturn.setText(text);
    }

    public void setReturnImg(int img) {
        Drawable bg = getContext().getResources().getDrawable(img);
        bg.setBounds(0, 0, bg.getMinimumWidth(), bg.getMinimumHeight());
        tvReturn.setCompoundDrawables(bg, null, null, null);
    }

    /**
     * A GONE label takes no clicks, so this listener does nothing after hideReturn or when
     * ctCanBack is false.
     */
    public void setReturnListener(View.OnClickListener listener) {
        tvReturn.setOnClickListener(listener);
    }

    public void setMoreListener(View.OnClickListener listener) {
        tvMore.setOnClickListener(listener);
    }




}
