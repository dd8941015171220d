/*
 * Supplies three fixed rows, the middle showing "--" and the outer two showing empty text, each
 * inflated from the placeholder layout via the application-wide inflater.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obronex.cumulus.R;
import com.obronex.cumulus.app.CumulusApplication;

public class PlaceholderAdapter extends BaseAdapter {

	private final LayoutInflater inflater;

	public PlaceholderAdapter() {
		inflater = (LayoutInflater) CumulusApplication.getAppContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return 3;
	}

	@Override
	public String getItem(int position) {
		if (position == 1)
			return "--";
		else
			return "";
	}

	@Override
	public long getItemId(int position) {
		// All rows share id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only if its root has the placeholder id; a view from any other
		// layout is replaced by a fresh inflation.
		if (convertView == null || convertView.getId() != R.id.menu_item_placeholder) {
			convertView = inflater.inflate(R.layout.menu_item_placeholder,
					parent, false);
		}
		TextView itemText = (TextView) convertView.findViewById(android.R.id.text1);
		itemText.setText(getItem(position));

		return convertView;
	}

}
