/*
 * Renders scanned Wi-Fi networks as rows with the SSID, a signal icon chosen from strength and
 * security, and a status line for the network being joined. Callers mark an attempt with
 * setClickedPosition, flag failure with setConnectionError, and clear the state with reset or
 * resetClickedPosition. getView reads these flags on every bind. The list given to the constructor
 * is shared with the superclass and is refilled in place by updateList.
 */
package de.valdario.viewneo.player.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.models.network.NetworkSecurity;
import de.valdario.viewneo.player.models.network.NetworkSetting;
import de.valdario.viewneo.player.views.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class WifiListAdapter extends ArrayAdapter<NetworkSetting> {
	private static final String TAG = WifiListAdapter.class.getSimpleName();
	
	private final Activity		mAdapterContext;
	
	/**
	 * Replaced in the constructor by the caller's list, which is the same object the superclass
	 * counts. That list must allow clear and addAll.
	 */
	private List<NetworkSetting> mScannedNetworks = new ArrayList<>();
	
	private String mHotSpotName;
	
	private boolean mConnectionError;
	private boolean mIsListRefreshAllowed;
	
	/**
	 * Starts at 0 until reset or resetClickedPosition sets it to -1. It is only read while
	 * mIsListRefreshAllowed is true.
	 */
	private int mOnItemClickPosition;
	
	public WifiListAdapter(final Context context, final List<NetworkSetting> objects) {
		super(context, R.layout.fragment_setup_network_wifi_row, objects);
		
		mAdapterContext = (Activity) context;
		mScannedNetworks = objects;
		mHotSpotName = "";
	}
	
	@NonNull
	@Override
	public View getView(final int position, final View convertView, @NonNull final ViewGroup parent) {
		// A new row is inflated on every call and convertView is ignored, so no row view is
		// reused.
		final View setupWifiRow = mAdapterContext.getLayoutInflater().inflate(R.layout.fragment_setup_network_wifi_row, parent, false);
		
		final FontTextView setupWifiSsid = (FontTextView) setupWifiRow.findViewById(R.id.setup_network_wifi_ssid_text);
		final FontTextView setupWifiState = (FontTextView) setupWifiRow.findViewById(R.id.setup_network_wifi_state_text);
		final ImageView setupWifiStrength = (ImageView) setupWifiRow.findViewById(R.id.setup_network_wifi_strength_image);
		
		final NetworkSetting networkSetting = mScannedNetworks.get(position);
		
		setupWifiSsid.setText(networkSetting.ssid);
		setupWifiStrength.setImageResource(getWifiImageId(networkSetting));
		
		// A row is marked when it matches either the stored SSID or the clicked position. For
		// example, click "Office" at position 2, then a rescan moves it to position 0: row 0 now
		// matches by name, and row 2 still matches by position.
		if (mIsListRefreshAllowed && (mHotSpotName.equals(networkSetting.ssid) || mOnItemClickPosition == position)) {
			int colorId = R.color.setup_start_content_second_text;
			
			if (mConnectionError) {
				colorId = R.color.menu_system_log_text_error;
			}
			
			// After an error the row shows the failed text in the error colour. Otherwise it shows
			// the connecting text.
			final int connectionText = mConnectionError ? R.string.setup_network_failed : R.string.setup_network_connecting;
			
			setupWifiState.setTextColor(mAdapterContext.getResources().getColor(colorId));
			setupWifiState.setText(connectionText);
			
		} else {
			setupWifiState.setText("");
		}
		
		return setupWifiRow;
	}
	
	private int getWifiImageId(final NetworkSetting networkSetting) {
		final int security = networkSetting.security;
		int imageId;
		
		// Integer division splits the strength into fifths: 0–19 gives case 0, 20–39 gives case 1,
		// and so on, while 80 and above, including 100, falls to default. A value of -25 gives -1
		// and also falls to default. Any security other than None uses the locked icon.
		switch (networkSetting.signalStrengthInPercent / 20) {
			case 0:
				imageId = (security == NetworkSecurity.None) ? R.drawable.wifi_00_unlocked : R.drawable.wifi_00_locked;
				break;
			
			case 1:
				imageId = (security == NetworkSecurity.None) ? R.drawable.wifi_01_unlocked : R.drawable.wifi_01_locked;
				break;
			
			case 2:
				imageId = (security == NetworkSecurity.None) ? R.drawable.wifi_02_unlocked : R.drawable.wifi_02_locked;
				break;
			
			case 3:
				imageId = (security == NetworkSecurity.None) ? R.drawable.wifi_03_unlocked : R.drawable.wifi_03_locked;
				break;
			
			default:
				imageId = (security == NetworkSecurity.None) ? R.drawable.wifi_04_unlocked : R.drawable.wifi_04_locked;
				break;
		}
		
		return imageId;
	}
	
	public void updateList(final List<NetworkSetting> scannedNetworks) {
		// Clears before copying, so passing this adapter's own list empties it.
		mScannedNetworks.clear();
		mScannedNetworks.addAll(scannedNetworks);
		notifyDataSetChanged();
	}
	
	/**
	 * Keeps mHotSpotName. Nothing is marked until setClickedPosition runs again, and that call
	 * overwrites the name only when given a non-null setting.
	 */
	public void reset() {
		mOnItemClickPosition = -1;
		mIsListRefreshAllowed = false;
		mConnectionError = false;
	}
	
	public void setConnectionError() {
		mConnectionError = true;
	}
	
	public void setClickedPosition(final NetworkSetting networkSetting, final int positionInTheList) {
		mIsListRefreshAllowed = true;
		// A null setting keeps the previous SSID, while the position is stored either way.
		if (networkSetting != null) {
			mHotSpotName = networkSetting.ssid;
		}
		mOnItemClickPosition = positionInTheList;
	}
	
	public void resetClickedPosition() {
		mIsListRefreshAllowed = false;
		mHotSpotName = "";
		mOnItemClickPosition = -1;
	}
	
	private class ViewHolder {
		public FontTextView ssid;
		public FontTextView state;
		public ImageView image;
	}
}
