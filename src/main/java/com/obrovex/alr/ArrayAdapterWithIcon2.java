/*
 * Feeds a list or grid with rows that pair a string with a drawable resource id taken from a
 * parallel array at the same position. Rows reuse the holder type declared in
 * AlReader3GridCatalog, which is stored in the view's tag after the first inflation. Each bind
 * loads the icon from AlApp.main_resource and then passes the ImageView to
 * APIWrap.setFilterImageView.
 */
package com.obrovex.alr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrovex.util.APIWrap;
import com.reader.implement.R;

public class ArrayAdapterWithIcon2 extends BaseAdapter {

    private LayoutInflater mInflater;
    private String[] mText;
    /**
     * Entry i is the drawable id for row i; it needs at least as many entries as mText, since
     * getCount counts only mText.
     */
    private Integer[] mImage;

    public ArrayAdapterWithIcon2(Context context, String[] text, Integer[] image) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mText = text;
        mImage = image;
    }

    @Override
    public int getCount() {
        return mText.length;
    }

    @Override
    public Object getItem(int position) {
        return mText[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Using AlReader3GridCatalog's holder means arr_adapter2 must provide both textFileList0
        // and imageFileList, or the holder fields stay null.
        AlReader3GridCatalog.ViewShortHolder holder;

        if (view == null) {
            view = mInflater.inflate(R.layout.arr_adapter2, null, true);

            holder = new AlReader3GridCatalog.ViewShortHolder();
            holder.textView0 = (TextView) view.findViewById(R.id.textFileList0);
            holder.imageView = (ImageView) view.findViewById(R.id.imageFileList);

            view.setTag(holder);
        } else {
            holder = (AlReader3GridCatalog.ViewShortHolder) view.getTag();
        }

        holder.textView0.setText(mText[position]);

        // The drawable is looked up again on every bind, including for recycled rows, and a null
        // entry in mImage fails when it is unboxed to int.
        holder.imageView.setImageDrawable(AlApp.main_resource.getDrawable(mImage[position]));
        // The filter is applied after the new drawable is set, so each freshly set icon gets it.
        APIWrap.setFilterImageView(holder.imageView);

        return view;
    }
}
