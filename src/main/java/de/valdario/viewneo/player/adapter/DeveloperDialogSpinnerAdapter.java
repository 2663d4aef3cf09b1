/*
 * Spinner adapter for a string array that uses one layout for the closed spinner and another for
 * its dropdown rows. Both paths go through getCustomView, which inflates the given layout and puts
 * the string into its android.R.id.text1 TextView.
 */
package de.valdario.viewneo.player.adapter;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

@SuppressWarnings("JavadocBlankLines")
public class DeveloperDialogSpinnerAdapter extends ArrayAdapter<String> {
	private final int	mDropDownResId;
	private final int	mViewResId;
	private final Context mContext;
	
	/**
	 * resource is the layout for the selected item and dropdownResource the layout for the open
	 * list. Both layouts must contain a TextView with the id android.R.id.text1.
	 */
	public DeveloperDialogSpinnerAdapter(@NonNull final Context context, @LayoutRes final int resource, @LayoutRes final int dropdownResource, @NonNull final String[] objects) {
		super(context, resource, objects);
		
		mContext = context;
		mViewResId = resource;
		mDropDownResId = dropdownResource;
	}
	
	@NonNull
	@Override
	public View getView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
		return getCustomView(mViewResId, position, convertView, parent);
	}
	
	@Override
	public View getDropDownView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
		return getCustomView(mDropDownResId, position, convertView, parent);
	}
	
	/**
	 * Shared binder. getView passes mViewResId and getDropDownView passes mDropDownResId, so each
	 * path inflates its own layout. A recycled view is expected to come from the same path,
	 * because its holder is taken from the tag that was set after its first bind.
	 */
	private View getCustomView(@LayoutRes final int resource, final int position, @Nullable View convertView, @NonNull final ViewGroup parent) {
		ViewHolder viewHolder;
		
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(resource, parent, false);
			viewHolder = new ViewHolder();
			// If the inflated layout lacks android.R.id.text1, the holder's field stays null and
			// setText throws.
			viewHolder.text = (TextView) convertView.findViewById(android.R.id.text1);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.text.setText(getItem(position));
		convertView.setTag(viewHolder);
		return convertView;
	}
	
	private class ViewHolder {
		TextView text;
	}
}
