/*
 * Supplies a single title row for a list. getCount reports one item unless a parent adapter was
 * given and that adapter has no items, so the title hides along with it.
 */
package ru.velsania.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ListTitleAdapter extends BaseAdapter {
	
	Context context = null;
	String text = null;
	
	BaseAdapter parentAdapter = null;
	
    public ListTitleAdapter(Context context, String text) {
    	this(context, text, null);
    }

    public ListTitleAdapter(Context context, String text, BaseAdapter parentAdapter) {
    	this.context = context;
    	this.text = text;
    	if (parentAdapter != null) {
    		this.parentAdapter = parentAdapter;
    	}
    }

	@Override
    public int getCount() {
		
		// The parent's count is read on every call, so the answer follows the parent's current
		// contents.
		if ((parentAdapter == null) || (parentAdapter.getCount() != 0)) {
			return 1;
		}
		
		return 0;
    }

	@Override
    public Object getItem(int position) {
        return position;
    }

	@Override
    public long getItemId(int position) {
        return position;
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is built on every call and convertView is ignored. Margins are dp values
		// scaled by screen density: at density 2.0 the top margin of 40 becomes 80 px.
		LinearLayout linearLayout = new LinearLayout(context);

	    TextView textView = new TextView(context);
	    textView.setText(text);
		textView.setTextColor(context.getResources().getColor(R.color.search_view_hint_color));
	    LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
	    linearLayoutParams.topMargin = (int)(40 * context.getResources().getDisplayMetrics().density);
	    linearLayoutParams.bottomMargin = (int)(15 * context.getResources().getDisplayMetrics().density);
	    linearLayoutParams.leftMargin = (int)(15 * context.getResources().getDisplayMetrics().density);
	    textView.setLayoutParams(linearLayoutParams);
	    
	    linearLayout.addView(textView);
		return linearLayout;
    }
}
