package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;

import com.elvalio.mobiledialer.number1calls_1525924800080_P92844.R;

/**
 * A click on a row: in selection mode it checks or unchecks the row; otherwise it opens the
 * conversation with the number in the phone's messaging app. A long click enters selection mode,
 * or leaves it.
 */
final class ImsItemClickListener implements View.OnClickListener, View.OnLongClickListener
{
	final ImsHistoryAdapter adapter;
	final String number;

	ImsItemClickListener(ImsHistoryAdapter adapter, long id, String groupId, String number)
	{
		this.adapter = adapter;
		this.number = number;
	}

	@Override
	public void onClick(View view)
	{
		if (adapter.activity.selectionMode)
			((CompoundButton) view.findViewById(R.id.item_select)).toggle();
		else
			adapter.activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number)));
	}

	@Override
	public boolean onLongClick(View view)
	{
		adapter.activity.selectionMode = !adapter.activity.selectionMode;
		// the rows are bound again: their boxes show, or hide unchecked
		adapter.notifyDataSetChanged();
		return true;
	}
}
