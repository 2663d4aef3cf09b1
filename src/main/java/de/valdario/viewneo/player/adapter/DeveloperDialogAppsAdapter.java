/*
 * Shows ResolveInfo entries as list rows with the app icon, label and package name. It reuses
 * recycled rows through a holder stored in the view tag. The icon and label are loaded through the
 * PackageManager each time a row is bound.
 */
package de.valdario.viewneo.player.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.valdario.viewneo.player.R;

import java.util.List;

public class DeveloperDialogAppsAdapter extends ArrayAdapter<ResolveInfo> {
	private static final String TAG = DeveloperDialogAppsAdapter.class.getSimpleName();
	
	private final Context mContext;
	/**
	 * Fetched once in the constructor and used for every icon and label load in getView.
	 */
	private final PackageManager mPackageManager;
	
	public DeveloperDialogAppsAdapter(final Context context, final List<ResolveInfo> objects) {
		super(context, R.layout.view_develop_apps_list_item, objects);
		mContext = context;
		mPackageManager = mContext.getPackageManager();
	}
	
	
	@NonNull
	@Override
	public View getView(final int position, View convertView, @NonNull final ViewGroup parent)  {
		ViewHolder viewHolder;
		
		// A new row inflates the layout and caches its three child views in a holder. A recycled
		// row takes its holder from the tag that was set when it was first bound.
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.view_develop_apps_list_item, parent, false);
			
			viewHolder = new ViewHolder();
			viewHolder.image = (ImageView) convertView.findViewById(R.id.view_develop_apps_item_app_image);
			viewHolder.label = (TextView) convertView.findViewById(R.id.view_develop_apps_item_app_label_text);
			viewHolder.packageName = (TextView) convertView.findViewById(R.id.view_develop_apps_item_app_package_name_text);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// A null entry leaves the row's views unchanged, so a recycled row keeps showing the app
		// it showed before.
		final ResolveInfo application = getItem(position);
		
		if (application != null) {
			// The icon and label are loaded on every bind, on the thread that calls getView.
			viewHolder.image.setImageDrawable(application.activityInfo.loadIcon(mPackageManager));
			viewHolder.label.setText(application.loadLabel(mPackageManager));
			viewHolder.packageName.setText(application.activityInfo.packageName);
		}
		
		convertView.setTag(viewHolder);
		return convertView;
	}
	
	private class ViewHolder {
		ImageView image;
		TextView label;
		TextView packageName;
	}
}
