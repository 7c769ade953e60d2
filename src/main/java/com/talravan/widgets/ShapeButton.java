/*
 * Gives a button a rounded GradientDrawable background built from the ShapeButton attributes,
 * which the three-argument constructor reads and the shorter constructors chain to. init and both
 * color setters build the drawable the same way. None of them touches the background when sbRadius
 * is 0.
 */
package com.talravan.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.talravan.R;

public class ShapeButton extends AppCompatButton {

    private int radius,
            strokeWidth,
            strokeColor,
            fillColor;

    public ShapeButton(Context context) {
        this(context, null);
    }

    public ShapeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShapeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShapeButton, 0, 0);
        try {
            radius = a.getInteger(R.styleable.ShapeButton_sbRadius, 0);
            strokeWidth = a.getInteger(R.styleable.ShapeButton_sbStrokeWidth, 0);
            strokeColor = a.getColor(R.styleable.ShapeButton_sbStrokeColor, context.getResources().getColor(R.color.light_gray));
            fillColor = a.getColor(R.styleable.ShapeButton_sbFillColor, context.getResources().getColor(R.color.light_gray));
        } finally {
            a.recycle();
        }
        init(context);
    }

    private void init(Context context) {
        GradientDrawable shape = new GradientDrawable();
        // radius only works as a switch: any nonzero value gives a fixed corner radius of 15
        // pixels, and 0 returns before a background is set.
        if (radius != 0) {
            shape.setCornerRadius(15);
        } else {
            return;
        }
        if (strokeWidth != 0) {
            shape.setStroke(strokeWidth, strokeColor);
        }
        shape.setColor(fillColor);
        setBackgroundDrawable(shape);

    }

    /**
     * The color is not stored in fillColor, so a later setStrokeColor call paints with the
     * attribute fill color.
     */
    public void setFillColor(int color) {
        GradientDrawable shape = new GradientDrawable();
        if (radius != 0) {
            shape.setCornerRadius(15);
        } else {
            return;
        }
        if (strokeWidth != 0) {
            shape.setStroke(strokeWidth, strokeColor);
        }
        shape.setColor(color);
        setBackgroundDrawable(shape);
    }

    public void setStrokeColor(int color) {
        GradientDrawable shape = new GradientDrawable();
        if (radius != 0) {
            shape.setCornerRadius(15);
        } else {
            return;
        }
        // With strokeWidth 0 no stroke is drawn, so the new color has no visible effect.
        if (strokeWidth != 0) {
            shape.setStroke(strokeWidth, color);
        }
        shape.setColor(fillColor);
        setBackgroundDrawable(shape);
    }

}
