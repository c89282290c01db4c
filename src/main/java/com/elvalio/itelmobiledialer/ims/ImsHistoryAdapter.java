/*
 * Binds rows of a message-history cursor to list items for an ImsActivity, one row per
 * conversation keyed by number or group id. newView inflates the item layout once and keeps its
 * subviews in a HistoryViewHolder stored as the view's tag, and bindView reuses that holder to
 * fill the date header, selection box, name, photo, preview text and unread badge. The adapter
 * shares state with the activity. It resets the activity's name and photo caches when constructed,
 * records the scroll position on each bind, reads the selection sets, and restarts loader 0 when
 * the last loaded row is bound.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.util.ContactUtil;
import com.elvalio.itelmobiledialer.util.TextFormatter;
import com.elvalio.mobiledialer.number1calls_1525924800080_P92844.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

final class ImsHistoryAdapter extends CursorAdapter
{
	final ImsActivity activity;
	
	public ImsHistoryAdapter( ImsActivity imsActivity)
	{
		// The adapter starts with no cursor and with autoRequery off, so rows appear only once a
		// cursor is supplied.
		super(imsActivity.getActivity(), null, false);
		activity = imsActivity;
		// Each new adapter gives the activity empty name and photo caches, so lookups cached by an
		// earlier adapter are dropped.
		imsActivity.contactNames = new HashMap();
		imsActivity.contactPhotos = new HashMap();
	}

	@Override
	public final boolean areAllItemsEnabled()
	{
		// Returning false makes ListView ask isEnabled for each position instead of treating every
		// row as enabled.
		return false;
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor)
	{
		HistoryViewHolder holder = (HistoryViewHolder) view.getTag();
		// The scroll position is saved on every bind as the first visible index plus the top
		// offset of the first child, with 0 used when the list has no children yet.
		activity.firstVisiblePosition = activity.listView.getFirstVisiblePosition();
		View firstChild = activity.listView.getChildAt(0);
		if(firstChild == null)
			activity.firstVisibleTop = 0;
		else
			activity.firstVisibleTop = firstChild.getTop();

		if(activity.selectionMode)
			holder.selectBox.setVisibility(View.VISIBLE);
		else{
			holder.selectBox.setVisibility(View.GONE);
			holder.selectBox.setChecked(false);
		}
		
		// reaching the last loaded row loads the next page
		if(cursor.getPosition() == activity.itemCount - 1 && !activity.loading)
			activity.getLoaderManager().restartLoader(0, null, activity);
		

		// Columns are looked up by name on every bind. A null groupid marks a one-to-one
		// conversation and selects the non-group branches below.
		String number           = cursor.getString(cursor.getColumnIndex("number"));
		String content          = cursor.getString(cursor.getColumnIndex("messagecontent"));
		int messageType   		= cursor.getInt(cursor.getColumnIndex("messagetype"));
		long time               = cursor.getLong(cursor.getColumnIndex("date"));
		long id                 = cursor.getLong(cursor.getColumnIndex("_id"));
		String group_id         = cursor.getString(cursor.getColumnIndex("groupid"));

		int cursorPosition = cursor.getPosition();
		
		// Days are compared as formatted strings in the default time zone. For example, messages
		// at 09:00 and 23:30 on the same date give the same string, so only the earlier-positioned
		// row gets a header.
		DateFormat dayFormat = new SimpleDateFormat( "dd, MMM yyyy");
		String rowDay = dayFormat.format(cursor.getLong(cursor.getColumnIndex("date")));		
		String previousRowDay = "";
		// On the first row moveToPosition(-1) fails, so previousRowDay stays empty and the header is
		// shown.
		if(cursor.moveToPosition(cursorPosition - 1))
		{			
			previousRowDay = dayFormat.format(cursor.getLong(cursor.getColumnIndex("date")));			
		}
		// The peek at the previous row moved the cursor, and CursorAdapter expects it to stay on
		// the row being bound.
		cursor.moveToPosition(cursorPosition);
		
		// a date header is shown only above the first message of each day
		boolean showHeader=true;
		if(!previousRowDay.equalsIgnoreCase(""))
		{
			if(rowDay.equalsIgnoreCase(previousRowDay))
			{
				showHeader = false;
			}
		}
		
		if(showHeader)
		{
			holder.headerLayout.setVisibility(View.VISIBLE);
			SimpleDateFormat headerFormat = new SimpleDateFormat("dd, MMM yyyy");

			String showDate = headerFormat.format(time);
			String curDate = headerFormat.format(new Date());
			// Yesterday is the formatted date of now minus 86,400,000 ms, so both labels are
			// chosen by matching day strings, not by elapsed time.
			String yesterDate = headerFormat.format(new Date(System.currentTimeMillis() - (24 * 3600 * 1000L)));

			if (showDate.equals(curDate))
				showDate = activity.getString(R.string.today);
			else if (showDate.equals(yesterDate))
				showDate = activity.getString(R.string.yesterday);
			holder.headerText.setText(showDate);			
		}
		else
		{
			holder.headerLayout.setVisibility(View.GONE);
		}
		
		holder.number= number;
		holder.groupId= group_id;
		
		// A row counts as selected when either its number or its group id is in the activity's
		// selection sets.
		if(activity.selectedNumbers.contains(number) || activity.selectedGroupIds.contains(group_id)){
			holder.selectBox.setChecked(true);
		}else{
			holder.selectBox.setChecked(false);
		}

		Bitmap bimap = null;
		String callerName;
		holder.timeText.setText(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(time)));

		// Types 1 and 2 both get the incoming icon and type 0 gets the outgoing one. Any other
		// value leaves the view's current background as it was.
		if (messageType == 1) {
			holder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
		} else if (messageType == 0) {
			holder.typeIcon.setBackgroundResource(R.drawable.ims_outgoing);
		} else if (messageType == 2) {
			holder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
		}

		// Names are cached per number, null and empty results included, so ContactUtil is queried
		// at most once per number while these maps are in use.
		if (!activity.contactNames.containsKey(number)){
			callerName = ContactUtil.getContactName(activity.getActivity(), number);
			activity.contactNames.put(number, callerName);
		} else
			callerName = (String) activity.contactNames.get(number);

		// Group rows show the group name and member count from the database and ignore the contact
		// name. Otherwise a non-empty contact name is shown over the number. With no name, the
		// number takes the name slot and the unknown string goes beneath it.
		if(group_id != null){
			holder.nameText.setText(DatabaseHelper.getInstance(activity.getActivity()).getGroupName(group_id));
			holder.numberText.setText(DatabaseHelper.getInstance(activity.getActivity()).getGroupMembers(group_id).length + " Participants");
		} else if(callerName != null && !callerName.equals("")){
			holder.nameText.setText(callerName);
			holder.numberText.setText(number);
		} else{
			holder.nameText.setText(number);
			holder.numberText.setText(activity.getString(R.string.unknown));
		}

		// Photos are cached the same way as names, and a null result is stored too, so a number
		// without a photo is not looked up again.
		if (!activity.contactPhotos.containsKey(number)){
			bimap = ContactPhotoLoader.loadPhoto(context, number, 96, 96);
			activity.contactPhotos.put(number, bimap);
		} else
			bimap = (Bitmap) activity.contactPhotos.get(number);

		// Group rows always show the group icon, even when a photo is cached for the number.
		if (group_id != null)
			holder.contactImage.setImageResource(R.drawable.ic_action_group);
		else if (bimap == null)
			holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
		else
			holder.contactImage.setImageBitmap(bimap);
		holder.messageText.setText(TextFormatter.format(context, content));

		// The unread count is a database query on each bind, by number for direct chats and by
		// group id for groups. A count of zero hides the badge.
		int unread_sms = 0;
		if(group_id == null){
			unread_sms = DatabaseHelper.getInstance(activity.getActivity()).getUnreadMessageCount(number);
		}else{
			unread_sms = DatabaseHelper.getInstance(activity.getActivity()).getGroupUnreadMessageCount(group_id);
		}
		if(unread_sms > 0){
			holder.notificationText.setVisibility(View.VISIBLE);
			holder.notificationText.setText(String.valueOf(unread_sms));
		}else{
			holder.notificationText.setVisibility(View.GONE);
		}
		// New listeners are built on every bind so that a recycled view acts on the row it now
		// shows. Click and long-click both get the row id, group id and number.
		holder.contentLayout.setOnClickListener(new ImsItemClickListener(this, id, group_id, number));
		holder.contentLayout.setOnLongClickListener(new ImsItemClickListener(this, id, group_id, number));
		// Until this line runs, the setChecked calls above fire whatever listener the view kept
		// from its previous bind.
		holder.selectBox.setOnCheckedChangeListener(new ImsCheckListener(this, group_id));		
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup viewGroup)
	{
		// The row is inflated with a null parent, so the root element's layout parameters are not
		// applied.
		View v = activity.getLayoutInflater(activity.savedInstanceState).inflate(R.layout.ims_history_items, null);

		HistoryViewHolder historyViewHolder= new HistoryViewHolder();
		historyViewHolder.headerText = (TextView) v.findViewById(R.id.pcl_header);
		historyViewHolder.selectBox = (CheckBox) v.findViewById(R.id.item_select);
		historyViewHolder.nameText = (TextView) v.findViewById(R.id.pcl_name);
		historyViewHolder.typeIcon = (ImageView) v.findViewById(R.id.pcl_type);
		historyViewHolder.numberText = (TextView) v.findViewById(R.id.pcl_number);
		historyViewHolder.timeText = (TextView) v.findViewById(R.id.pcl_time);
		historyViewHolder.contactImage = (ImageView) v.findViewById(R.id.contact_image);
		historyViewHolder.messageText = (TextView) v.findViewById(R.id.pcl_duration);
		historyViewHolder.notificationText = (TextView) v.findViewById(R.id.notification);
		historyViewHolder.contentLayout = (LinearLayout) v.findViewById(R.id.pcl_content);
		historyViewHolder.headerLayout = (LinearLayout) v.findViewById(R.id.header);
		
		// bindView casts getTag() back to HistoryViewHolder, so every view it receives must have
		// been created here.
		v.setTag(historyViewHolder);
		
		return v;
	}
}
