/*
 * Lists the folders that hold images in the external MediaStore, each with its image count.
 * Building FolderAdapter starts a FolderLoader that scans every image row in the background. When
 * the scan is done, the loader publishes the names, paths and map into the fragment's fields and
 * notifies the adapter. Until then folderNames is null and the list has no rows. getView works out
 * each folder's count on every bind by scanning all paths.
 */
package com.galvador.syncdroid;

import android.content.Context;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvador.panfone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentPicture extends Fragment {

	ListView listView;
	/**
	 * Distinct last path segments of the image folders, in the order the cursor first returns
	 * them.
	 */
	List<String> folderNames;
	/**
	 * The full DATA path of every image row, with one entry per image.
	 */
	List<String> imagePaths;
	Map<String, List<String>> folderImages;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tool_grid, container, false);
		listView = (ListView) view.findViewById(R.id.list_tools);
		FolderAdapter adapter = new FolderAdapter(getActivity());
		listView.setAdapter(adapter);
		return view;
	}

	private static class FolderViewHolder {
		ImageView thumbnail;
		TextView titleView;
		TextView countView;
	}

	private class FolderAdapter extends BaseAdapter {
		private Context context;

		public FolderAdapter(Context context) {
			this.context = context;
			FolderLoader imageLoader = new FolderLoader();
			// The load starts in the constructor, so the adapter is already on the list when
			// notifyDataSetChanged arrives.
			imageLoader.execute(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}

		@Override
		public int getCount() {
			return folderNames == null ? 0 : folderNames.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			FolderViewHolder holder;
			if (null == view) {
				view = LayoutInflater.from(context).inflate(R.layout.fragment_picture_item, null);
				holder = new FolderViewHolder();
				holder.thumbnail = (ImageView) view
						.findViewById(R.id.image_picture);
				holder.titleView = (TextView) view
						.findViewById(R.id.textview_title_picture);
				holder.countView = (TextView) view
						.findViewById(R.id.textview_count_picture);
				view.setTag(holder);
			} else {
				holder = (FolderViewHolder) view.getTag();
			}
			// Each row is keyed by the folder's name alone, not by its full path.
			String pathString = folderNames.get(position);
			holder.titleView.setText(folderNames.get(position));
			int count = 0;
			// Counts the paths whose parent directory has this name. For "/a/Camera/1.jpg",
			// "/b/Camera/2.jpg" and "/a/Shots/3.jpg", the Camera row shows 2, because directories
			// with the same name share one row and one count.
			for (String imagePath : imagePaths) {
				if (pathString.equals(new File(imagePath).getParentFile().getName())) {
					count++;
				}
			}
			holder.countView.setText(count + "");
			return view;
		}

		/**
		 * Takes the content URI to query as its parameter; the List result type is unused.
		 */
		private class FolderLoader extends AsyncTask<Uri, Void, List> {
			private List<String> names = new ArrayList<String>();
			private List<String> paths = new ArrayList<String>();
			private Map<String, List<String>> images = new HashMap<String, List<String>>();

			@Override
			protected List doInBackground(Uri... uris) {
				// Runs off the UI thread and fills the loader's own lists, which onPostExecute
				// hands to the fragment. The returned list is always null.
				Cursor cur = context.getContentResolver().query(uris[0],
						null, null, null, null);
				while (cur.moveToNext()) {
					String dataPath = cur.getString(cur
							.getColumnIndex(MediaStore.MediaColumns.DATA));
					// For "/sdcard/DCIM/Camera/x.jpg", parentPath is "/sdcard/DCIM/Camera" and
					// folder is "Camera".
					String parentPath = dataPath.substring(0,
							dataPath.lastIndexOf("/"));
					String folder = parentPath.substring(parentPath
							.lastIndexOf("/") + 1);
					// The contains check keeps each folder name once, while paths still gets every
					// image.
					if (!names.contains(folder)) {
						names.add(folder);
					}
					paths.add(dataPath);
					images.put(folder, names);
				}
				cur.close();
				return null;
			}

			@Override
			protected void onPostExecute(List result) {
				super.onPostExecute(result);
				// Runs on the UI thread, so the fields are set and the list is redrawn from what
				// doInBackground collected.
				imagePaths = paths;
				folderImages = images;
				folderNames = names;
				notifyDataSetChanged();
			}

		}

	}
}
