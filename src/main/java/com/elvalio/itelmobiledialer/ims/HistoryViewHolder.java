package com.elvalio.itelmobiledialer.ims;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The views of one history row, and the number and group id it shows.
 */
final class HistoryViewHolder
{
	TextView headerText;
	CheckBox selectBox;
	TextView nameText;
	ImageView typeIcon;
	TextView numberText;
	TextView timeText;
	ImageView contactImage;
	TextView messageText;
	TextView notificationText;
	LinearLayout contentLayout;
	LinearLayout headerLayout;
	String number;
	String groupId;
}
