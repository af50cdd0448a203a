/*
 * Fills a list with rows built from ResolveInfo entries, each showing an app's label and icon
 * loaded through the PackageManager passed in.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.reader.implement.R;

public class ShareIntentListAdapter extends ArrayAdapter {
  private final Activity context;
  Object[] items;
  private PackageManager pm = null;

  public ShareIntentListAdapter(final Activity context, final Object[] items, final PackageManager pm) {
    super(context, R.layout.share_text, items);

    this.context = context;
    this.items = items;
    this.pm = pm;
  }

  @Override
  public View getView(final int position, final View view, final ViewGroup parent) {
    final LayoutInflater inflater = context.getLayoutInflater();
    // A fresh row is inflated on every call and the recycled view is ignored. Each entry in items
    // must be a ResolveInfo, or the cast below throws ClassCastException.
    final View rowView = inflater.inflate(R.layout.share_text, null, true);

    final TextView txtTitle = rowView.findViewById(R.id.shareName);

    txtTitle.setText(((ResolveInfo)(this.items[position])).activityInfo.applicationInfo.loadLabel(pm).toString());
    txtTitle.setCompoundDrawablesWithIntrinsicBounds(((ResolveInfo)(this.items[position])).activityInfo.applicationInfo.loadIcon(pm), null, null, null);
    // Converts 12 dp to pixels: a density of 2 gives 24.
    txtTitle.setCompoundDrawablePadding((int)(12f * AlApp.main_metrics.density));


    return rowView;
  }
}
