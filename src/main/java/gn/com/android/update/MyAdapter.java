package gn.com.android.update;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Rows of the backup list: what request 116 backs up, contacts and then messages, each shown
 * checked.
 */
public class MyAdapter extends BaseAdapter {

    private static final int[] ITEMS = {
            R.string.contacts, R.string.note
    };

    private Context mContext;
    private LayoutInflater mInflater;

    public MyAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return ITEMS.length;
    }

    public Object getItem(int position) {
        return mContext.getString(ITEMS[position]);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.title)).setText(ITEMS[position]);
        CheckBox cb = (CheckBox) convertView.findViewById(R.id.cb);
        // Both items are always backed up, so the box only shows that.
        cb.setChecked(true);
        cb.setClickable(false);
        return convertView;
    }
}
