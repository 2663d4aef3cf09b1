/*
 * One row of the log list, together with the int codes for its state and icon. The fields are
 * package-private and are filled in by the adapter in the same package. State codes start at 10
 * and icon codes at 0, and the Value annotations exist only in source.
 */
package de.valdario.viewneo.player.adapter;

import de.valdario.viewneo.player.models.Model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LoggingMessage {
	public static class State {
		public static final int	Normal = 10;
		public static final int	Error = 11;
		public static final int	Completed = 12;
		
		@Retention(RetentionPolicy.SOURCE)
		public @interface	Value {}
	}
	
	public static class Icon {
		public static final int Download = 0;
		public static final int Info = 1;
		public static final int Search = 2;
		public static final int Playlist = 3;
		public static final int RssFeed = 4;
		
		/**
		 * Package-private, so only code in this package can create rows without a symbol.
		 */
		static final int NoIcon = 5;
		
		@Retention(RetentionPolicy.SOURCE)
		public @interface	Value {}
	}
	
	Model	model;
	String	notification;
	
	String	status;
	String	time;
	String	date;
	
	int state;
	int icon;
}
