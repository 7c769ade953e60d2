package com.talravan.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.bumptech.glide.Glide;
import com.talravan.pages.ImageLookingActivity;

/**
 * Maps server codes and keys to the Chinese labels the screens show, and builds the homework
 * picture rows.
 */
public class CommonUtil {

    /** Grade labels, 1-based grade n at index n-1 (same labels as the array resource "grade"). */
    private static final String[] GRADES = {"一年级", "二年级", "三年级", "四年级", "五年级", "六年级",
            "初一", "初二", "初三", "高一", "高二", "高三"};

    /**
     * Server subject key to its label. An unknown or null key gives "", never null.
     */
    public static String getSubjectCn(String subject) {
        if ("YuWen".equals(subject)) return "语文";
        if ("Math".equals(subject)) return "数学";
        if ("English".equals(subject)) return "英语";
        return "";
    }

    /**
     * Reverse of getSubjectCn. Any label it does not produce maps to "".
     */
    public static String getSubjectEn(String subject) {
        if ("语文".equals(subject)) return "YuWen";
        if ("数学".equals(subject)) return "Math";
        if ("英语".equals(subject)) return "English";
        return "";
    }

    /**
     * For example, grade 7 gives 初一 and 12 gives 高三. Zero, negatives and anything above 12 give
     * "".
     */
    public static String getGrade(int grade) {
        return grade >= 1 && grade <= GRADES.length ? GRADES[grade - 1] : "";
    }

    /** Order status code to its label. */
    public static String getParentSignStatusCn(int status) {
        // Only these five codes have a label. Any other code gives "".
        switch (status) {
            case 0:
                return "已上传";
            case 10:
                return "批改中";
            case 20:
                return "待审核";
            case 30:
                return "已批改";
            case -20:
                return "已退回";
            default:
                return "";
        }
    }

    /**
     * Status filter label to the code the server filters on: 30 for 已批改 (marked), 0 for 未批改
     * (every status from 0 to 20, as SignStatusAdapter labels them).
     */
    public static int getParentSignStatusEn(String label) {
        // Any label other than 已批改, null included, maps to 0.
        return "已批改".equals(label) ? 30 : 0;
    }

    /** The homework's pictures. */
    public static void imgShow(Context context, LinearLayout container, JSONArray thumbnails, JSONArray fullSize) {
        addImages(context, container, thumbnails, fullSize);
    }

    /** The marked homework's pictures (批改作业). */
    public static void imgShowPgzt(Context context, LinearLayout container, JSONArray thumbnails, JSONArray fullSize) {
        // Drawn exactly the same way as imgShow.
        addImages(context, container, thumbnails, fullSize);
    }

    /** The marking report's pictures (批改报告). */
    public static void imgShowPgbg(Context context, LinearLayout container, JSONArray thumbnails, JSONArray fullSize) {
        addImages(context, container, thumbnails, fullSize);
    }

    /** Adds each thumbnail as an image; a tap opens the full-size list at that index. */
    private static void addImages(final Context context, LinearLayout container, JSONArray thumbnails, final JSONArray fullSize) {
        // A null list adds nothing. The container is never cleared, so calling this twice on the
        // same container adds every image twice.
        if (thumbnails == null) return;
        // A 100 dp square in pixels: density 3.0 gives 300 px, with a margin of 300 / 20 = 15 px.
        int size = (int) (100 * context.getResources().getDisplayMetrics().density);
        int margin = size / 20;
        for (int i = 0; i < thumbnails.size(); i++) {
            ImageView img = new ImageView(context);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(margin, margin, margin, margin);
            container.addView(img, lp);
            Glide.with(context).load(thumbnails.getString(i)).into(img);
            // The loop variable cannot be captured by the listener, so each image keeps its own
            // copy of its position.
            final int index = i;
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ImageLookingActivity.class);
                    // The whole full-size list is sent, and the tapped position indexes into it.
                    // The two arrays must be in the same order, and fullSize must not be null.
                    intent.putExtra("imgsStr", fullSize.toJSONString());
                    intent.putExtra(ImageLookingActivity.EXTRA_IMAGE_INDEX, index);
                    context.startActivity(intent);
                }
            });
        }
    }

    /** Picked video Uri to its file path. */
    public static String getPath(Context context, Uri uri) {
        return AppUtil.getRealPathFromURI(context, uri);
    }
}
