package com.elvalio.itelmobiledialer.ims;

import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import java.util.HashSet;

/**
 * Checking a row's box adds its number, or its group id for a group row, to the selection;
 * unchecking removes it.
 */
final class ImsCheckListener implements CompoundButton.OnCheckedChangeListener
{
	final ImsHistoryAdapter adapter;
	final String groupId;

	ImsCheckListener(ImsHistoryAdapter adapter, String groupId)
	{
		this.adapter = adapter;
		this.groupId = groupId;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked)
	{
		View row = button;
		while (!(row.getTag() instanceof HistoryViewHolder))
			row = (View) row.getParent();
		HistoryViewHolder holder = (HistoryViewHolder) row.getTag();
		// A recycled row's box is set before it gets its new listener, so the listener of the row
		// it showed before can fire; it acts only for its own row.
		if (!TextUtils.equals(groupId, holder.groupId))
			return;
		if (groupId != null)
			toggle(adapter.activity.selectedGroupIds, groupId, checked);
		else
			toggle(adapter.activity.selectedNumbers, holder.number, checked);
	}

	private static void toggle(HashSet<String> selection, String key, boolean checked)
	{
		if (checked)
			selection.add(key);
		else
			selection.remove(key);
	}
}
