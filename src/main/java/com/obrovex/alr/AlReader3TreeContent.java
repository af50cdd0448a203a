/*
 * Shows the open book's table of contents as a collapsible tree and returns the chosen entry's
 * text position to the caller. The list is built only when the launching intent carries a true
 * "LAST" extra: init_list(-1) copies the contents from AlApp, builds AlOneContentNode objects over
 * them, marks the entry holding the current reading point, expands the path to it and attaches
 * ContentAdapter. ttl1 holds the ids of the visible nodes in display order, and the adapter maps
 * each row through it to a node and its AlContent in ttl0. Toggling, collapsing and expanding only
 * rebuild ttl1. Tapping a row finishes the activity with the entry's positionS under "POSITION".
 */
package com.obrovex.alr;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obteVo.TitleView;
import com.obrovex.formats.AlContent;
import com.obrovex.util.APIWrap;
import com.reader.implement.R;

import java.util.ArrayList;

public class AlReader3TreeContent extends ListActivity {

	/**
	 * Created in onCreate but attached to the list only by init_list(-1), after ttl1 exists,
	 * because getCount reads ttl1.
	 */
	private ContentAdapter contentAdapter = null;

	public static ListView lw;
	
	private ArrayList<AlContent> ttl0 = null;
	/**
	 * Node ids of the rows currently shown, in display order; setVisibleArray rebuilds it after
	 * every change to the tree.
	 */
	private ArrayList<Integer> ttl1 = null;
	private ArrayList<AlOneContentNode> ttlNode = null;

	/**
	 * Book length in the same units as positionS; the last row's span and every percentage are
	 * measured against it.
	 */
	private int sizeBook = 0;

	/**
	 * Node id of the entry holding the current reading point; its title is drawn highlighted.
	 */
	private int active0 = -1;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);
		APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.openfile, true);

		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		contentAdapter = new ContentAdapter(this);
	}

	private void readContent(Intent intent) {
		if (intent != null)
			try {
				Bundle b = intent.getExtras();
				if (b != null) {
					Boolean flag = b.getBoolean("LAST");
					if (flag != null && flag) {
						init_list(-1);
					}
				}

				// Removing the extra makes later onStart calls with the same intent skip the
				// reload, so the tree keeps its expanded state when the activity returns to the
				// foreground.
				intent.removeExtra("LAST");
			} catch (Exception e) {
				e.printStackTrace();
			}
		
	}

	/**
	 * -2 collapses all nodes, -3 expands all nodes, -1 reloads the content;
	 * any other value toggles the node with that id.
	 */
	private void init_list(int command) {
		if (command == -2) {
			AlOneContentNode.collapseAll(ttlNode);
			AlOneContentNode.setVisibleArray(ttlNode, ttl1);
		} else if (command == -3) {
			AlOneContentNode.expandAll(ttlNode);
			AlOneContentNode.setVisibleArray(ttlNode, ttl1);
		} else if (command == -1) {
			
			ttl0 = AlApp.ourInstance.getContent();
			ttl1 = new ArrayList<Integer>();
	 		
			sizeBook = AlApp.ourInstance.getBookSize();
			
			// Defaults to the last entry, or 0 when there are none; this stays chosen when the
			// reading point lies past every entry's position.
			active0 = ttl0.size();
			if (active0 > 0)
				active0--;
			
			ttlNode = AlOneContentNode.initAllNode(ttl0);


			int pos = AlApp.main_calc.getStartPoint();

			// Picks the entry just before the first one that starts after the reading point. For
			// example, entries at 0, 100 and 500 with pos 250 stop at i = 2 and give active0 = 1.
			// If the first entry already starts after pos, the result is 0.
			for (int i = 0; i < ttl0.size(); i++) {
				AlContent n = ttl0.get(i);
			    if (n.positionS > pos) {
			    	active0 = (i > 0 ? i - 1 : 0);
			    	break;
			    }
			}

			AlOneContentNode.expantToNodeId(ttlNode, active0);
			AlOneContentNode.setVisibleArray(ttlNode, ttl1);
			setListAdapter(contentAdapter);

			// Finds the row that shows the active entry; it is visible because the tree was
			// expanded to it just above.
			for (int i = 0; i < ttl1.size(); i++)
				if (ttl1.get(i) == active0) getListView().setSelection(i);

			
		} else {
			// When pressNode returns false the method ends here and skips both the rebuild of ttl1
			// and the adapter refresh.
			if (!AlOneContentNode.getNodeById(ttlNode, command).pressNode())
				return;
			
			AlOneContentNode.setVisibleArray(ttlNode, ttl1);
		}
		
		
		contentAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.content, menu);
		APIWrap.setMenuColor(this, menu, false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.contentmenu_collaps:
			init_list(-2);
			return true;
		case R.id.contentmenu_expand:
			init_list(-3);
			return true;
		}
		return false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		readContent(getIntent());
	}
	
	
	/**
	 * Handling new intent (when the activity is already run)
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		readContent(intent);
	}

	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		// The row position maps through ttl1 to a node, and the node's id indexes ttl0.
		AlOneContentNode nn = (AlOneContentNode) contentAdapter.getItem(position);
		AlContent n0 = ttl0.get(nn.id);
		
		Intent intent = new Intent();
		intent.putExtra("POSITION", n0.positionS);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Toggles the node whose id is stored in the view's tag, the same handling getView attaches to
	 * each row icon; a view without a tag is ignored.
	 */
	public void onImageClick(final View view) {
		Integer i = (Integer) view.getTag();
		if (i != null) {
			init_list(i);
			Log.i("ImageView", view.getTag().toString());
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		APIWrap.setOnResume(this, true);
	}
	
	
	/**
	 * Caches a row's child views so that findViewById runs only when a row is first inflated;
	 * recycled rows fetch the holder from the view tag.
	 */
	static class ViewHolder {
		public	TitleView textView0;
		public	TextView textView1;
		public	TextView textView2;
		public ImageView imageView;
		public LinearLayout allLayout;
		public LinearLayout linearLayout;
	}

	public class ContentAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ContentAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return ttl1.size();
		}

		@Override
		public Object getItem(int keyId) {
			// Converts a row position to a node: ttl1 gives the id of the node shown at that row.
			return AlOneContentNode.getNodeById(ttlNode, ttl1.get(keyId));
		}

		@Override
		public long getItemId(int keyId) {
			return keyId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.openfile_item, null, true);
				
				holder = new ViewHolder();
				
				holder.allLayout = (LinearLayout) convertView.findViewById(R.id.layoutBack);
				holder.textView0 = (TitleView) convertView.findViewById(R.id.textFileList0);
				holder.textView1 = (TextView) convertView.findViewById(R.id.textFileList1);
				holder.textView2 = (TextView) convertView.findViewById(R.id.textFileList2);
				holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout3);
				holder.imageView = (ImageView) convertView.findViewById(R.id.imageFileList);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			AlOneContentNode nn = (AlOneContentNode) getItem(position);
			AlContent n0 = ttl0.get(nn.id);

			int size;
			// A row's span runs to the next visible row, or to the end of the book for the last
			// row, so a collapsed node's span includes its hidden children. For example, a row at
			// 1000 followed by a visible row at 5000 gets size 4000.
			if (position < getCount() - 1)
				size = ttl0.get(((AlOneContentNode) getItem(position + 1)).id).positionS - n0.positionS;
			else
				size =  sizeBook - n0.positionS;
			
			// Indents each row by 15 dp per iType level, converted to pixels with the screen
			// density.
			holder.allLayout.setPadding((int) (15 * AlApp.main_metrics.density) * n0.iType, 0, 2, 0);
			holder.textView0.setText(n0.name);
			
			// The icon's tag carries the node id that the click handler passes to init_list; it is
			// set again on every bind because rows are recycled.
			holder.imageView.setTag(new Integer(nn.id));
			holder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					Integer i = (Integer) view.getTag();
					if (i != null) {
						init_list(i);
						Log.i("ImageView", view.getTag().toString());
					}
				}
			});
			APIWrap.setFilterImageView(holder.imageView);
			
			switch (nn.getImageType()) {
			case 2:
				holder.imageView.setImageResource(R.drawable.il019);
				break;
			case 3:
				holder.imageView.setImageResource(R.drawable.il020);
				break;
			default:
				holder.imageView.setImageResource(R.drawable.il021);
				break;
			}
			
			int o1 = Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG;
			if (PrefManager.isNeedWhiteTheme())
				o1 = Paint.UNDERLINE_TEXT_FLAG;
			
			// Clears the highlight flags first, since a recycled view may still carry them from
			// another row, then adds them back only for the active entry; on the white theme only
			// underlining is used.
			int ooo = holder.textView0.getPaintFlags() & (~o1);
			holder.textView0.setPaintFlags(nn.id == active0 ? ooo | o1 : ooo);

			int pagesize = PrefManager.getInt(R.string.keymain_pagesize);
			String s0 = AlApp.main_resource.getString(R.string.content_information1);
			String s1 = "";
			// values 9..12 are page sizes given as a power of two
			switch (pagesize) {
			case 9:
			case 10:
			case 11:
			case 12:
				// A pagesize of 9 to 12 gives the page by shifting: with pagesize 10 and positionS
				// 5000, 5000 >> 10 = 4, so the page is 5. The percentage falls back to 0 when
				// sizeBook is 0, which avoids dividing by zero.
				s1 = String.format(s0, sizeBook > 0 ? n0.positionS * 100.0f / sizeBook : 0.0f, (n0.positionS >> pagesize) + 1);
				break;
			default:
				// Otherwise the page size comes from main_calc, and 1024 is used when it reports
				// less than 1.
				int ppp0 = AlApp.main_calc.getPageSize();
				if (ppp0 < 1) ppp0 = 1024;
				s1 = String.format(s0, sizeBook > 0 ? n0.positionS * 100.0f / sizeBook : 0.0f, n0.positionS / ppp0 + 1); 
				break;
			}

			s0 = AlApp.main_resource.getString(R.string.content_information2);
			String s2 = "";
			switch (pagesize) {
			case 9:
			case 10:
			case 11:
			case 12:
				// The span in pages follows the same rule with one page added; for example, size
				// 4000 with pagesize 10 gives 3 + 1 = 4.
				s2 = String.format(s0, (size >> pagesize) + 1);
				break;
			default:
				int ppp0 = AlApp.main_calc.getPageSize();
				if (ppp0 < 1) ppp0 = 1024;
				s2 = String.format(s0, size / ppp0 + 1); 
				break;
			}

			holder.textView1.setText(s1);
			holder.textView2.setText(s2);
			
			// A non-zero preference is an offset added to 22 dip for the title, or to 15 dip for
			// the detail lines below, and the result is never below 5 dip. For example, -20 gives
			// 2, which is raised to 5. Zero leaves the layout's size.
			int xx = PrefManager.getInt(R.string.keyoptuser_dialog_size0);
			if (xx != 0) {
				xx += 22;
				if (xx < 5) xx = 5;
				holder.textView0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, xx);
			}
			
			xx = PrefManager.getInt(R.string.keyoptuser_dialog_size1);
			if (xx != 0) {
				xx += 15;
				if (xx < 5) xx = 5;
				holder.textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, xx);
				holder.textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, xx);
			}
			
			// The width preference is a percentage applied as horizontal text scale; 90 leaves the
			// scaling as it is.
			xx = PrefManager.getInt(R.string.keyoptuser_dialog_width);
			if (xx != 90) {
				float aa = ((float) xx / 100.0f);
				holder.textView0.setTextScaleX(aa);
				holder.textView1.setTextScaleX(aa);
				holder.textView2.setTextScaleX(aa);
			}
			
			return convertView;
		}

	}

}
