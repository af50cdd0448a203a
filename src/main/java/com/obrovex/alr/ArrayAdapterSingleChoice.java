/*
 * Shows an array of strings as rows with check marks, where only the row whose position equals the
 * stored selection index is checked. Each row is inflated once, and a holder kept in the view's
 * tag lets recycled rows be rebound. Calling setSelected stores the new index and notifies
 * observers, so the visible rows redraw with the check moved.
 */
package com.obrovex.alr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.reader.implement.R;

public class ArrayAdapterSingleChoice extends BaseAdapter {

    /**
     * Keeps the row's CheckedTextView so that a recycled row skips findViewById.
     */
    static class ViewShortHolder {
        public CheckedTextView textView1;
    }

    private LayoutInflater mInflater;
    private String[] mText;
    /**
     * A value outside 0..length-1, such as -1, leaves every row unchecked, because getView
     * compares it with each position.
     */
    private int mSelected;

    public ArrayAdapterSingleChoice(Context context, String[] text, int selected) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mText = text;
        setSelected(selected);
    }

    public void setSelected(int selected) {
        mSelected = selected;
        notifyDataSetChanged();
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
        // The position doubles as the row id, so ids follow array order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewShortHolder holder;

        // convertView is null the first time a row slot is filled; a recycled row already carries
        // its holder in the tag.
        if (view == null) {
            view = mInflater.inflate(R.layout.arr_adapter3, null, true);

            holder = new ViewShortHolder();
            holder.textView1 = (CheckedTextView) view.findViewById(R.id.text1);
            view.setTag(holder);
        } else {
            holder = (ViewShortHolder) view.getTag();
        }

        holder.textView1.setText(mText[position]);
        // The checked state is set on every bind so that a recycled row loses a stale check: with
        // selection 2, the view from row 2 reused for row 7 gets setChecked(false).
        holder.textView1.setChecked(mSelected == position);
        return view;
    }

    private View.OnClickListener radioClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };
}
