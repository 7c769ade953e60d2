/*
 * Shows a grid of picked image file paths, followed by an "add" tile while fewer than
 * MAX_IMAGE_COUNT images are present. Each image cell decodes its file at reduced size and shows a
 * delete button. That button reports the cell's index to the IDeleteClickListener given at
 * construction. The owner changes the list, or replaces it with setList, and redraws the grid.
 */
package com.talravan.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talravan.R;

import java.util.ArrayList;

public class MyGridViewAdapter extends BaseAdapter {
    /**
     * Cap on images before the add tile disappears.
     */
    private int MAX_IMAGE_COUNT=4;
    private Context context;
    private ArrayList<String> lists;
    IDeleteClickListener deleteClickListener;

    /**
     * Callback for removing the image at a given index; the owner is expected to update the list
     * and redraw.
     */
    public interface IDeleteClickListener{
        void onDelete(int index);
    }

    public MyGridViewAdapter(Context ctx,ArrayList<String> list, IDeleteClickListener listener){
        deleteClickListener=listener;
        context=ctx;
        lists=list;
    }

    /**
     * Swaps the list reference only; no redraw is triggered here.
     */
    public void setList(ArrayList<String> list){
        lists=list;
    }

    @Override
    public int getCount() {
        // One extra slot holds the add tile while under the cap. For example, 2 paths give 3 cells
        // with the add tile at index 2, while 4 paths give 4 cells and no add tile.
        if(lists.size()<MAX_IMAGE_COUNT){
            return lists.size()+1;
        }
        else
            return lists.size();
    }

    @Override
    public Object getItem(int i) {
        // Unlike the other adapters, this returns the position itself as the item.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_image_view, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.imageView = view.findViewById(R.id.imgView);
            viewHolder.imgDelete = view.findViewById(R.id.imgDelete);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // The index equal to the list size can only be the add tile, because getCount adds that
        // slot only when the list is below the cap.
        if(i==lists.size()){
            viewHolder.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.add_image));
            // The "add" tag marks this cell for code that reads the ImageView's tag.
            viewHolder.imageView.setTag("add");
            viewHolder.imgDelete.setVisibility(View.GONE);
        }
        else {
            // Clears the tag so a recycled add-tile view is no longer marked as the add tile.
            viewHolder.imageView.setTag(null);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at one eighth of the width and height (1/64 of the pixels) to keep thumbnail
            // memory small.
            options.inSampleSize = 8;
            viewHolder.imageView.setImageBitmap(BitmapFactory.decodeFile(lists.get(i), options));
            viewHolder.imgDelete.setVisibility(View.VISIBLE);

            // With a null listener the delete button stays visible but no click handler is set on
            // this bind.
            if (deleteClickListener != null) {
                viewHolder.imgDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteClickListener.onDelete(i);
                    }
                });
            }
        }

        return view;
    }

    static class ViewHolder{
        ImageView imageView;
        ImageView imgDelete;
    }

}
