/*
 * Loads every audio row from the external MediaStore in a background task, lists the tracks with a
 * toggle image per row, and deletes the selected tracks when the delete bar's confirm button is
 * pressed. onCreateView finds the views and starts MusicLoadTask. Its doInBackground fills tracks
 * and albumIds, and its onPostExecute, on the UI thread, hides the progress bar, shows the list
 * and calls setupList to attach the adapter and the confirm handler. Each MusicTrack's selected
 * flag is the shared state: row toggles flip it and show or hide the delete bar, and confirm reads
 * it to choose what to delete.
 */
package com.galvador.syncdroid;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvador.panfone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentMusic extends Fragment {

	ListView listView;
	ArrayList<MusicTrack> tracks;
	MusicAdapter adapter;
	private LinearLayout deleteBar;
	private Button confirmButton;
	private Button cancelButton;
	private ProgressBar progressBar;
	private ArrayList<String> albumIds;
	/**
	 * Maps a position, as a decimal string, to the toggle ImageView most recently bound at that
	 * position; a new map is created whenever a MusicAdapter is built.
	 */
	private HashMap<String, Object> checkBoxes;
	/**
	 * Table that the confirm handler deletes rows from, matched by _ID.
	 */
	Uri mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

	/**
	 * setupList runs in onPostExecute, after loadTracks has filled tracks, so the adapter sees the
	 * whole list on its first draw.
	 */
	public class MusicLoadTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			int count = loadTracks();
			for (String id : albumIds) {
				// albumIds holds one entry per track, so an album shared by several tracks is
				// queried once per track; each result is only printed.
				String artPath = getAlbumArt(Integer.parseInt(id));
				System.out.println("albumArt:" + artPath);
			}
			return count;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setupList();
		}

	}

	private String getAlbumArt(int albumId) {
		String[] projection = new String[] { "album_art" };
		String album_art = null;
		Cursor cur = getActivity().getContentResolver()
				.query(Uri
						.parse("content://media/external/audio/albums/"
								+ Integer.toString(albumId)), projection, null,
						null, null);
		System.out.println("cur.getCount():" + cur.getCount());
		if (cur.getCount() > 0 && cur.getColumnCount() > 0) {
			// The cursor starts before the first row, so it must be moved to row 0 before
			// getString can read it.
			cur.moveToNext();
			album_art = cur.getString(0);
		}
		cur.close();
		return album_art;
	}

	/**
	 * Replaces tracks and albumIds with fresh lists on each call, so a rerun does not duplicate
	 * entries; builds one MusicTrack per cursor row in cursor order and returns how many there
	 * are.
	 */
	private int loadTracks() {
		tracks = new ArrayList<MusicTrack>();
		albumIds = new ArrayList<String>();
		Uri baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Cursor cur = getContext().getContentResolver().query(baseUri, null,
				null, null, null);
		while (cur.moveToNext()) {
			String mediaId = cur.getString(cur
					.getColumnIndex(MediaStore.MediaColumns._ID));
			String displayName = cur.getString(cur
					.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
			String dataPath = cur.getString(cur
					.getColumnIndex(MediaStore.MediaColumns.DATA));
			String title = cur.getString(cur
					.getColumnIndex(MediaStore.MediaColumns.TITLE));
			String album = cur.getString(cur
					.getColumnIndex(MediaStore.Audio.Media.ALBUM));
			String artist = cur.getString(cur
					.getColumnIndex(MediaStore.Audio.Media.ARTIST));
			String albumId = cur.getString(cur
					.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
			albumIds.add(albumId);
			MusicTrack track = new MusicTrack();
			track.mediaId = mediaId;
			track.displayName = displayName;
			track.dataPath = dataPath;
			track.title = title;
			track.album = album;
			track.artist = artist;
			track.albumId = albumId;
			// folder keeps the leading slash: "/sdcard/Music/a.mp3" has parent "/sdcard/Music",
			// which gives "/Music"; rows with a null DATA path leave folder null.
			if (dataPath != null) {
				File file = new File(dataPath);
				String parentPath = file.getParent();
				track.folder = parentPath.substring(parentPath.lastIndexOf("/"));
			}
			tracks.add(track);
		}
		cur.close();

		return tracks.size();
	}

	/**
	 * Must run on the UI thread after tracks is loaded; each call builds a new adapter, which also
	 * resets checkBoxes.
	 */
	public void setupList() {
		adapter = new MusicAdapter();
		listView.setAdapter(adapter);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteBar.setVisibility(View.GONE);
				// Walks from last to first, so removing the track at index i does not shift the
				// lower indices that are still to be visited.
				for (int i = tracks.size() - 1; i >= 0; i--) {
					MusicTrack track = tracks.get(i);
					if (track.selected) {
						String audioPath = track.dataPath;
						System.out.println("Audio_data:" + audioPath);
						File file = audioPath == null ? null : new File(audioPath);
						// Only selected tracks whose file exists are deleted from disk and from
						// MediaStore and removed from the list; any other selected track stays
						// listed and stays selected, although the delete bar is hidden.
						if (file != null && file.exists()) {
							file.delete();
							// Removes the MediaStore row for this track through a bound argument,
							// so the list and the media database stay in step after the file is
							// deleted.
							getContext().getContentResolver().delete(mediaUri,
									MediaStore.MediaColumns._ID + "=?",
									new String[] { track.mediaId });
							tracks.remove(track);
							adapter.notifyDataSetChanged();
						}
					}
				}

			}
		});
		adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_music, container, false);
		listView = (ListView) root.findViewById(R.id.music_ExpandableListView);
		listView.setEmptyView(root.findViewById(R.id.empty_view));
		deleteBar = (LinearLayout) root.findViewById(R.id.delete_music);
		confirmButton = (Button) root.findViewById(R.id.button_delete_confirm);
		cancelButton = (Button) root.findViewById(R.id.button_delete_cancel);
		progressBar = (ProgressBar) root.findViewById(R.id.loading_progress);
		// Stays visible until MusicLoadTask.onPostExecute hides it and shows the list.
		progressBar.setVisibility(View.VISIBLE);
		MusicLoadTask task = new MusicLoadTask();
		task.execute();
		return root;
	}

	private static class MusicViewHolder {
		TextView titleView;
		TextView countView;
		ImageView thumbnail;
		ImageView checkBox;
	}

	private class MusicAdapter extends BaseAdapter {
		/**
		 * Clearing the map here drops any view references held from an earlier adapter.
		 */
		public MusicAdapter() {
			checkBoxes = new HashMap<String, Object>();
		}

		@Override
		public int getCount() {
			// Returns 0 until loadTracks has assigned tracks.
			return tracks == null ? 0 : tracks.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			MusicViewHolder holder;
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				view = inflater.inflate(R.layout.fragment_picture_item, null);
				holder = new MusicViewHolder();
				holder.thumbnail = (ImageView) view
						.findViewById(R.id.image_picture);
				holder.titleView = (TextView) view
						.findViewById(R.id.textview_title_picture);
				holder.countView = (TextView) view
						.findViewById(R.id.textview_count_picture);
				holder.checkBox = (ImageView) view
						.findViewById(R.id.picture_checkbox);
				view.setTag(holder);
			} else {
				holder = (MusicViewHolder) view.getTag();
			}
			// Records which toggle view shows this position, so the click listener can update the
			// image at the position it reads from the tag.
			checkBoxes.put(position + "", holder.checkBox);
			holder.titleView.setText(tracks.get(position).displayName);
			holder.countView.setText(tracks.get(position).artist);
			// The tag is rewritten on every bind because a recycled row can move to a new
			// position; the listener reads the position from here.
			holder.checkBox.setTag(position);
			if (tracks.get(position).selected) {
				holder.checkBox.setImageResource(R.drawable.checkbox_push);
			} else {
				holder.checkBox.setImageResource(R.drawable.checkbox_normal);
			}
			holder.checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int _pos = (Integer) v.getTag();
					// Flips the flag, so a second tap on the same row deselects it.
					tracks.get(_pos).selected = tracks.get(_pos).selected ? false
							: true;
					ImageView picCheckBox = (ImageView) checkBoxes.get(_pos
							+ "");
					picCheckBox
							.setImageResource(tracks.get(_pos).selected ? R.drawable.checkbox_push
									: R.drawable.checkbox_normal);

					// The delete bar is shown while at least one track is selected; with two
					// tracks selected, deselecting one keeps the bar visible.
					List<Boolean> bs = new ArrayList<Boolean>();
					for (MusicTrack track : tracks) {
						bs.add(track.selected);
					}
					if (bs.contains(true)) {
						deleteBar.setVisibility(View.VISIBLE);
					} else {
						deleteBar.setVisibility(View.GONE);
					}
				}
			});
			return view;
		}
	}

	/**
	 * One MediaStore audio row stored as strings, plus the selection flag, which starts false.
	 */
	class MusicTrack {
		boolean selected = false;
		String mediaId;
		String displayName;
		String dataPath;
		String folder;
		String albumId;
		String title;
		String album;
		String artist;
	}
}
