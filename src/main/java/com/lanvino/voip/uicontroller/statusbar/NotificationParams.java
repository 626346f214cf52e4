package com.lanvino.voip.uicontroller.statusbar;

/** What one kind of status bar notification shows, and whether it is the one to show. */
public class NotificationParams {
	public long now;
	public int iconResId;
	public String tickerText;
	public String contentTitle;
	public String contentText;
	public String action;
	public boolean bParamsHaveMeaning;
}
