/*
 * Holds the rows of the system log list. Callers add entries either for a model (a media file or
 * font) or for a text notification. An entry for the same model or the same notification as the
 * previous call updates the last row in place instead of adding a new one. getView picks a symbol
 * string and a display name for each entry and colours the whole row by its state. No row can be
 * selected or clicked.
 */
package de.valdario.viewneo.player.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.models.Model;
import de.valdario.viewneo.player.models.cloud.Font;
import de.valdario.viewneo.player.models.cloud.MediaFile;
import de.valdario.viewneo.player.models.cloud.PhysicalFile;
import de.valdario.viewneo.player.models.cloud.PlaylistEntryType;
import de.valdario.viewneo.player.views.FontTextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class LoggingAdapter extends ArrayAdapter<LoggingMessage> {
	private static final String TAG = LoggingAdapter.class.getSimpleName();
	
	/**
	 * The context must be an Activity: the constructor casts it, and getView uses its layout
	 * inflater.
	 */
	private final Activity	mContext;
	
	/**
	 * The last message passed to addLog, used only to decide whether to merge. clear() resets it,
	 * so the first entry after clearing always adds a new row.
	 */
	private LoggingMessage mPreviousLoggingMessage;
	
	/**
	 * The same ArrayList that the superclass displays, so adding to it here changes getCount and
	 * getItem.
	 */
	private ArrayList<LoggingMessage> mObjects;
	
	public LoggingAdapter(final Context context) {
		this(context, new ArrayList<LoggingMessage>());
	}
	
	private LoggingAdapter(final Context context, final ArrayList<LoggingMessage> objects) {
		super(context, R.layout.fragment_setup_network_wifi_row, objects);
		
		mContext = (Activity)context;
		mObjects = objects;
	}
	
	/**
	 * Returning false for every position makes all rows non-clickable.
	 */
	@Override
	public boolean isEnabled(final int position) {
		return false;
	}
	
	/**
	 * Model entries carry NoIcon because getView never reads the icon of a model row.
	 */
	public void addLog(final Model model, final String status, final String date, final String time, final int state) {
		addLog(model, null, status, date, time, state, LoggingMessage.Icon.NoIcon);
	}
	
	public void addLog(final String notification, final String status, final String date, final String time, final int state, final int icon) {
		addLog(null, notification, status, date, time, state, icon);
	}
	
	private void addLog(final Model model, final String notification, final String status, final String date, final String time, final int state, final int icon) {
		if (mObjects == null) {
			mObjects = new ArrayList<>();
		}
		
		final LoggingMessage loggingMessage = new LoggingMessage();
		loggingMessage.model = model;
		loggingMessage.notification = notification;
		loggingMessage.status = status;
		loggingMessage.date = date;
		loggingMessage.time = time;
		loggingMessage.state = state;
		loggingMessage.icon = icon;
		
		// Example: addLog(fileA, "50%") followed by addLog(fileA, "100%") matches by model.equals,
		// so the last row's fields are overwritten and the count stays at one. A different model
		// or a notification in between breaks the run and adds a new row.
		if (mPreviousLoggingMessage != null && mObjects != null && mObjects.size() > 0) {
			if (loggingMessage.model != null && mPreviousLoggingMessage.model != null && loggingMessage.model.equals(mPreviousLoggingMessage.model)) {
				// The model is replaced as well, so the row holds the newest object even when
				// equals treats both as the same.
				mObjects.get(mObjects.size() - 1).model = model;
				mObjects.get(mObjects.size() - 1).status = status;
				mObjects.get(mObjects.size() - 1).date = date;
				mObjects.get(mObjects.size() - 1).time = time;
				mObjects.get(mObjects.size() - 1).state = state;
				mObjects.get(mObjects.size() - 1).icon = icon;
				
			} else if (loggingMessage.notification != null && mPreviousLoggingMessage.notification != null &&
				loggingMessage.notification.equals(mPreviousLoggingMessage.notification)) {
				
				mObjects.get(mObjects.size() - 1).notification = notification;
				mObjects.get(mObjects.size() - 1).status = status;
				mObjects.get(mObjects.size() - 1).date = date;
				mObjects.get(mObjects.size() - 1).time = time;
				mObjects.get(mObjects.size() - 1).state = state;
				mObjects.get(mObjects.size() - 1).icon = icon;
				
			} else {
				mObjects.add(loggingMessage);
			}
			
		} else {
			mObjects.add(loggingMessage);
		}
		
		// Stored even after a merge, so the next call compares against this newest message.
		mPreviousLoggingMessage = loggingMessage;
		
		// Every addLog refreshes the list, whether it merged or appended.
		notifyDataSetChanged();
	}
	
	@Override
	public void clear() {
		super.clear();
		mPreviousLoggingMessage = null;
	}
	
	@NonNull
	@Override
	public View getView(final int position, View convertView, @NonNull final ViewGroup parent) {
		final ViewHolder viewHolder;
		
		// The holder is stored in the tag only when an entry is bound, at the end of the non-null
		// branch.
		if (convertView == null) {
			final LayoutInflater inflater = mContext.getLayoutInflater();
			convertView = inflater.inflate(R.layout.fragment_menu_system_row, parent, false);
			
			viewHolder = new ViewHolder();
			viewHolder.image = (FontTextView) convertView.findViewById(R.id.menu_system_row_file_notification_image_text);
			viewHolder.fileNameOrNotification = (FontTextView) convertView.findViewById(R.id.menu_system_row_file_notification_text);
			viewHolder.status = (FontTextView) convertView.findViewById(R.id.menu_system_row_status_text);
			viewHolder.time = (FontTextView) convertView.findViewById(R.id.menu_system_row_time_text);
			
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		final LoggingMessage logMessage = getItem(position);
		
		if (logMessage != null) {
			String name = "";
			String symbol = "";
			
			// Model rows take precedence. They never use the icon switch or the error symbol, only
			// the error colour.
			if (logMessage.model != null) {
				if (logMessage.model instanceof MediaFile) {
					final MediaFile mediaFile = (MediaFile)logMessage.model;
					name = mediaFile.name;
					
					final int type = mediaFile.getType();
					// For images and videos the attachable is cast to PhysicalFile, so these types
					// must carry one. A name "intro" with extension "mp4" becomes "intro", then
					// the menu_service_log_point string, then "mp4".
					if (type == PlaylistEntryType.Image || type == PlaylistEntryType.Video) {
						final PhysicalFile physicalFile = (PhysicalFile) mediaFile.attachable;
						name += mContext.getString(R.string.menu_service_log_point);
						name += physicalFile.extension;
					}
					
					if (type == PlaylistEntryType.Image) {
						symbol = mContext.getString(R.string.menu_system_icon_file_image);
						
					} else	if (type == PlaylistEntryType.Video) {
						symbol = mContext.getString(R.string.menu_system_icon_file_video);
						
					} else {
						// Every type other than Image and Video shows the website symbol.
						symbol = mContext.getString(R.string.menu_system_icon_file_website);
					}
					
				} else if (logMessage.model instanceof Font) {
					final Font font = (Font) logMessage.model;
					name = font.name;
					
					symbol = mContext.getString(R.string.menu_system_icon_file_text);
				}
				
			} else if (logMessage.notification != null) {
				name = logMessage.notification;
				
				// NoIcon or any unknown code leaves the symbol empty.
				switch (logMessage.icon) {
					case LoggingMessage.Icon.Download:
						symbol = mContext.getString(R.string.menu_system_icon_update_download);
						break;
					
					case LoggingMessage.Icon.Info:
						symbol = mContext.getString(R.string.menu_system_icon_info);
						break;
					
					case LoggingMessage.Icon.Search:
						symbol = mContext.getString(R.string.menu_system_icon_search);
						break;
					
					case LoggingMessage.Icon.Playlist:
						symbol = mContext.getString(R.string.menu_system_icon_playlist);
						break;
					
					case LoggingMessage.Icon.RssFeed:
						symbol = mContext.getString(R.string.menu_system_icon_rss);
						
						// If the text parses as a URL, toExternalForm rebuilds it from its parts.
						// If parsing fails, the text is kept unchanged.
						try {
							final URL url = new URL(name);
							name = url.toExternalForm();
							
						} catch (final MalformedURLException ignore) {
							// keep the notification text as it is
						}
						break;
				}
				
				// For notification rows, Error replaces whatever symbol the icon chose.
				if (logMessage.state == LoggingMessage.State.Error) {
					symbol = mContext.getString(R.string.menu_system_icon_warning);
				}
			}
			
			viewHolder.image.setText(symbol);
			viewHolder.fileNameOrNotification.setText(name);
			viewHolder.status.setText(logMessage.status);
			viewHolder.time.setText(logMessage.time);
			
			// The default colour covers Normal and any other state. The chosen colour is applied
			// to all four text views.
			int colorId = R.color.menu_system_log_text;
			
			if (logMessage.state == LoggingMessage.State.Error) {
				colorId = R.color.menu_system_log_text_error;
				
			} else if (logMessage.state == LoggingMessage.State.Completed) {
				colorId = R.color.menu_system_log_text_complete;
			}
			
			final int textColor = mContext.getResources().getColor(colorId);
			
			viewHolder.image.setTextColor(textColor);
			viewHolder.fileNameOrNotification.setTextColor(textColor);
			viewHolder.status.setTextColor(textColor);
			viewHolder.time.setTextColor(textColor);
			
			convertView.setTag(viewHolder);
		}
		
		return convertView;
	}
	
	private class ViewHolder {
		FontTextView image;
		FontTextView fileNameOrNotification;
		FontTextView status;
		FontTextView time;
	}
}
