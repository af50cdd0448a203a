package com.obrovex.alr;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obteVo.TitleView;
import com.obrovex.util.APIWrap;
import com.reader.implement.R;

public class AlReader3ReadBookmark extends ListActivity implements
        OnTaskCompleteListener {
    public static final int REQUEST_ALLBOOKMARK = 1;

    private FileAdapter fileAdapter = null;
    private Cursor mCursor;
    private AsyncTaskManager mAsyncTaskManager;
    private static final int CM_DELETE_ID = Menu.FIRST;

    String activeBook = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        APIWrap.setWhiteTheme(this);
        super.onCreate(savedInstanceState);
        APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.openfile, true);

        mAsyncTaskManager = new AsyncTaskManager(this, this);
        mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());

       getListView().setChoiceMode(1);

        registerForContextMenu(getListView());
    }

    @Override
    protected void onStart() {
        super.onStart();
        readIntent(this.getIntent());
    }

    private void readIntent(final Intent paramIntent) {
        if (paramIntent != null) {
            try {
                Bundle b = paramIntent.getExtras();
                if (b != null) {
                    activeBook = b.getString("LAST");
                    if (activeBook == null) {
                        finish();
                    }
                    init_list();
                }
                paramIntent.removeExtra("LAST");
            } catch (Exception E) {
                E.printStackTrace();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        readIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        if (requestCode == REQUEST_ALLBOOKMARK) {
            Log.e("MAIN", "request table " + resultCode);
            if (resultCode == RESULT_OK) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String val = bundle
                            .getString("LAST");
                    if (val != null) {
                        activeBook = val;
                        init_list();
                    }
                }
            }
        }
    }

    private void init_list() {

        if (mCursor != null)
            mCursor.close();
        mCursor = AlApp.getMainFavor().getBookmarkCursor(false, activeBook, 1);
        mCursor.moveToFirst();

        fileAdapter = new FileAdapter(AlReader3ReadBookmark.this);
        setListAdapter(fileAdapter);
        fileAdapter.notifyDataSetChanged();

        if (fileAdapter.getCount() == 0)
            finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.bookmarkviewmenu, menu);
        APIWrap.setMenuColor(this, menu, false);
        return true;
    }

    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == CM_DELETE_ID) {
            AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
                    .getMenuInfo();

            long id = this.fileAdapter
                    .getItemId(info != null ? info.position : this.getListView()
                            .getSelectedItemPosition());

            if (!AlApp.getMainFavor().BookmarkdelDeletedNum(id))
                Toast.makeText(
                        this,
                        AlApp.main_resource
                                .getString(R.string.error_deletefile),
                        Toast.LENGTH_SHORT).show();

            init_list();
            return (true);
        }
        return super.onContextItemSelected(item);
    }

    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        int id;
        if (menuInfo != null)
            id = ((AdapterContextMenuInfo) menuInfo).position;
        else
            id = this.getListView().getSelectedItemPosition();

        // the first row opens the global bookmark list and cannot be deleted
        if (id == (-1))
            return;
        if (id == 0)
            return;

        menu.setHeaderTitle(R.string.contextmenu_title);
        menu.add(0, CM_DELETE_ID, 0,
                AlApp.main_resource.getString(R.string.openfilemenu_deletefile));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.bookmark_deletedall:
            mAsyncTaskManager.setupTask(new Task(24),
                    activeBook);
            return (true);
        case R.id.bookmark_export:
            mAsyncTaskManager.setupTask(new Task(25),
                    activeBook);

            return (true);
        }
        return false;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (position == 0) {
            startActivityForResult(new Intent(this,
                    AlReader3GridBookmark.class).putExtra("LAST", activeBook),
                    REQUEST_ALLBOOKMARK);
            return;
        }

        OneFileItem fl = (OneFileItem) fileAdapter.getItem(position);
        Intent data = new Intent();

        if (AlApp.main_book != null
                && AlApp.main_book.getActiveFormat() != null
                && activeBook
                        .equalsIgnoreCase(AlApp.main_book.getActiveFormat()
                                .getFullName())) {
            data.putExtra("POSITION", fl.pos);
            setResult(RESULT_OK, data);
            finish();
        } else {
            // '\u0001' marks the fragment as a bookmark position
            data.putExtra("NEWFILE", "file://" + activeBook + "#"
                    + '\u0001' + Integer.toString(fl.pos));

            setResult(RESULT_FIRST_USER, data);
            finish();
        }
    }

    @Override
    public void onTaskComplete(Task task) {
        if (task == null) {
            init_list();
            return;
        }

        if (task.mState == 25)
            Toast.makeText(
                    this,
                    task.getResult() ? R.string.message_ok_savetxt
                            : R.string.message_not_savetxt, Toast.LENGTH_SHORT)
                    .show();
        else
            init_list();

    }

    @Override
    public void onResume() {
        super.onResume();
        APIWrap.setOnResume(this, true);
    }

    @Override
    protected void onDestroy() {
        if (mCursor != null)
            mCursor.close();
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!AlApp.is_touch) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!AlApp.is_touch) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                openContextMenu(this.getListView());
                return (true);

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                openContextMenu(this.getListView());
                return (true);

            }
        }
        return super.onKeyUp(keyCode, event);
    }

    public class FileAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;

        public FileAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return AlReader3ReadBookmark.this.mCursor.getCount() + 1;
        }

        public Object getItem(int position) {
            OneFileItem res = null;
            AlReader3ReadBookmark.this.mCursor.moveToPosition(position - 1);
            res = new OneFileItem(
                    AlReader3ReadBookmark.this.mCursor.getInt(0),
                    AlReader3ReadBookmark.this.mCursor.getString(1),
                    AlReader3ReadBookmark.this.mCursor.getLong(2),
                    AlReader3ReadBookmark.this.mCursor.getInt(3),
                    AlReader3ReadBookmark.this.mCursor.getInt(4));

            return res;
        }

        public long getItemId(int position) {
            if (position == 0)
                return -1;

            AlReader3ReadBookmark.this.mCursor.moveToPosition(position - 1);
            long res = AlReader3ReadBookmark.this.mCursor.getInt(0);
            return res;
        }

        public String prepareName(String recv) {
            StringBuilder sb = new StringBuilder();

            sb.setLength(0);

            if (recv != null) {
                char tc = 0;
                for (int Li = 0; Li < recv.length(); Li++) {
                    tc = recv.charAt(Li);
                    switch (tc) {
                    case 0x00a0:
                        tc = ' ';
                        break;
                    case 0x0009:
                    case 0x000a:
                        tc = ' ';
                        break;
                    }

                    if (tc == ' ') {
                        if ((sb.length() > 0)
                                && (sb.charAt(sb.length() - 1) != ' '))
                            sb.append(tc);
                    } else
                        sb.append(tc);
                }
            }

            if (sb.length() > 0)
                return sb.toString();
            else
                return "*";
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            AlReader3GridOpenFile.ViewHolder holder;

            if (v == null) {
                v = mInflater.inflate(R.layout.openfile_item, null, true);

                holder = new AlReader3GridOpenFile.ViewHolder();

                holder.textMain = (TitleView) v.findViewById(R.id.textFileList0);
                holder.textLastTime = (TextView) v
                        .findViewById(R.id.textFileList1);
                holder.textType = (TextView) v.findViewById(R.id.textFileList2);

                holder.linearLayout = (LinearLayout) v
                        .findViewById(R.id.linearLayout3);
                holder.imageView = (ImageView) v
                        .findViewById(R.id.imageFileList);

                v.setTag(holder);
            } else
                holder = (AlReader3GridOpenFile.ViewHolder) v.getTag();

            APIWrap.setFilterImageView(holder.imageView);

            OneFileItem fl = null;
            if (position > 0)
                fl = (OneFileItem) getItem(position);

            int img = 0;

            if (fl == null) {
                img = R.drawable.il005;
                holder.textMain.setText(R.string.command_viewglobalbookmark);
                holder.textLastTime.setText(null);
                holder.textType.setText(R.string.hint_viewglobalbookmark);
            } else {
                img = R.drawable.tb063;
                holder.textMain.setText(prepareName(fl.bname));
                holder.textLastTime.setText(fl.info0);
                holder.textType.setText(fl.info1);
            }

            holder.imageView.setImageResource(img);

            int size;

            size = PrefManager.getInt(R.string.keyoptuser_dialog_size0);
            if (size != 0) {
                size = size + 22;
                if (size < 5)
                    size = 5;
                holder.textMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
            }

            size = PrefManager.getInt(R.string.keyoptuser_dialog_size1);
            if (size != 0) {
                size = size + 15;
                if (size < 5)
                    size = 5;
                holder.textLastTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                        size);
                holder.textType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
            }

            size = PrefManager.getInt(R.string.keyoptuser_dialog_width);
            if (size != 90) {
                holder.textMain.setTextScaleX(size / 100f);
                holder.textLastTime.setTextScaleX(size / 100f);
                holder.textType.setTextScaleX(size / 100f);
            }

            return v;
        }

    };

    public class OneFileItem {

        public OneFileItem(int id, String bname, long add, int pos, int size) {
            this.id = id;
            this.bname = bname;
            this.pos = pos;
            this.size = size;

            int ps = PrefManager.getInt(R.string.keymain_pagesize);
            switch (ps) {
            case 9:
            case 10:
            case 11:
            case 12:
                break;
            default:
                ps = 0;
                break;
            }

            info0 = String.format("%.2f%%", this.size <= 0 ? 0
                    : (100f * this.pos / this.size));

            if (ps != 0) {
                info0 += String.format(", %d %s", 1 + (this.size >> ps),
                        AlApp.main_context
                                .getString(R.string.recentfiles_pages));
            }

            myTime.set(add);

            info1 = String.format(" %04d-%02d-%02d %02d:%02d", myTime.year,
                    myTime.month + 1, myTime.monthDay, myTime.hour,
                    myTime.minute);

        }

        public int id = 0;
        public String bname = null;
        public int size = 0;
        public int pos = 0;

        public String info0 = null;
        public String info1 = null;

        private Time myTime = new Time(Time.getCurrentTimezone());

    }

}
