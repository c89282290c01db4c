package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The message history screen: the newest message of each conversation, newest first, loaded from
 * the database a page at a time.
 */
public class ImsActivity extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	static final int PAGE_SIZE = 20;

	ListView listView;
	boolean selectionMode;
	HashSet<String> selectedNumbers = new HashSet<>();
	HashSet<String> selectedGroupIds = new HashSet<>();
	// rows asked for so far; binding row itemCount - 1 asks for the next page
	int itemCount;
	boolean loading;
	int firstVisiblePosition;
	int firstVisibleTop;
	HashMap contactNames;
	HashMap contactPhotos;
	Bundle savedInstanceState;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.savedInstanceState = savedInstanceState;
		listView = new ListView(getActivity());
		getLoaderManager().initLoader(0, null, this);
		return listView;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		loading = true;
		itemCount += PAGE_SIZE;
		return new HistoryLoader(getActivity(), itemCount);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		loading = false;
		// A new adapter looks names and photos up again; the list stays where it was.
		ImsHistoryAdapter adapter = new ImsHistoryAdapter(this);
		adapter.swapCursor(cursor);
		listView.setAdapter(adapter);
		listView.setSelectionFromTop(firstVisiblePosition, firstVisibleTop);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		listView.setAdapter(null);
	}

	/**
	 * Reads the first rows of the history off the main thread; the loader closes the cursor.
	 */
	static final class HistoryLoader extends CursorLoader
	{
		private final int rows;

		HistoryLoader(Context context, int rows)
		{
			super(context);
			this.rows = rows;
		}

		@Override
		public Cursor loadInBackground()
		{
			Cursor cursor = DatabaseHelper.getInstance(getContext()).getHistory(rows);
			// fills the cursor's window here rather than on the main thread
			cursor.getCount();
			return cursor;
		}
	}
}
