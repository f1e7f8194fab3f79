/*
 * Lists the backups that can be restored, in two sections: SD card first, then the local Dropbox
 * cache, each under a header row. RestoreAdapter parses each backup's XML info file into a
 * BackupInfo and keeps SD card entries sorted by backup time. The Dropbox header's refresh button
 * either syncs now or starts Dropbox linking, and onFinishAuthentication then syncs. The sync runs
 * in RestoreTask, which empties the cache folder, downloads info files and posts each parsed entry
 * to the main thread. Tapping a backup row opens RestoreOptionFragment with that backup's details
 * and a path manager for its source.
 */
package com.galvador.syncdroid;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvador.panfone.R;
import com.galvador.syncdroid.path.PathManager;
import com.galvador.syncdroid.path.SdcardPathManager;
import com.galvador.syncdroid.path.DropboxPaths.CacheDropboxPath;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.Comparator;
import java.util.Stack;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FragmentItemsToRestore extends ListFragment
{
    public static final String TAG   = FragmentItemsToRestore.class.getSimpleName();
    
    /**
     * Item ids for the two options-menu entries, compared against in onOptionsItemSelected.
     */
    static int MENU_SDCARD  = Menu.FIRST;
    static int MENU_DROPBOX = Menu.FIRST + 1;

    private TextView optionText;

    /**
     * One parsed info file. name comes from the folder holding the file. backupDate is a
     * millisecond count stored as text. Any size tag missing from the file leaves its count at 0.
     */
    private static class BackupInfo {
        String name = null;
        String note = "";
        String backupDate = "";
        long smsBytes = 0;
        long bookmarkBytes = 0;
        long callLogBytes = 0;
        long contactBytes = 0;
        long audioBytes = 0;
        long photoBytes = 0;
        long photoDcimBytes = 0;
        long videoBytes = 0;
    }
    
    private static class ItemHolder {
        TextView nameView;
        TextView extraView;
    }
    
    
    /**
     * An inner class, so it uses the fragment's storage and dropbox fields and getFragmentManager
     * directly.
     */
    private class RestoreAdapter extends BaseAdapter implements DropboxHelper.DropboxAuthListener {
        private LayoutInflater inflater = null;
          
        private Vector<BackupInfo> sdcardBackups = new Vector<BackupInfo>();
        private Vector<BackupInfo> dropboxBackups = new Vector<BackupInfo>();
        
        /**
         * Built on the thread that creates the adapter, which is the main thread when called from
         * onCreate. Background work posts list changes here.
         */
        private Handler handler = new Handler();
        FragmentActivity activity;
        
        public RestoreAdapter(FragmentActivity activity) {
            this.activity = activity;
            inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
            // Both lists are filled synchronously from local files: SD card info files and the
            // Dropbox cache. No network access happens here.
            loadSdcardBackups();
            loadDropboxCache();
        }
        
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
        
        @Override
        public boolean isEnabled(int index) {
            // Only the SD card header (type 1) is disabled. The Dropbox header (type 3) stays
            // enabled, and onListItemClick drops clicks on it because getItem returns null for
            // that row.
            if ((getItemViewType(index) == 1))
            {
                return false;
            }
            else
            {
                return super.isEnabled(index);
            }
        }
        
        /**
         * Returns null when the file does not exist or when reading or parsing fails. A file at
         * .../Backup1/info.xml yields name "Backup1".
         */
        private BackupInfo parseBackup(String path) {           
            BackupInfo info = null;
            File infoFile = new File(path);
            
            if(!infoFile.exists()) {
                return null;
            }
            
            info = new BackupInfo();
            info.name = infoFile.getParentFile().getName();
            try {
                java.io.Reader reader;
                reader = new FileReader(infoFile);            
                XmlPullParserFactory pullParserFactory;
                pullParserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = pullParserFactory.newPullParser();
                parser.setInput(reader);
                int eventCode = parser.getEventType();
                // The stack tracks the open elements, so each text event is assigned to the
                // innermost open tag. Text that is only whitespace is ignored.
                Stack<String> tags = new Stack<String>();
                while ( eventCode != XmlPullParser.END_DOCUMENT) {
                    if (eventCode == XmlPullParser.START_DOCUMENT) {
                    } else if (eventCode == XmlPullParser.START_TAG) {
                        tags.push(parser.getName());
                    } else if (eventCode == XmlPullParser.END_TAG) {
                        parser.getName();
                        tags.pop();
                    } else if (eventCode == XmlPullParser.TEXT) {
                        String name = tags.peek();
                        String text = parser.getText().trim();
                        
                        if(text.length() > 0) {
                            if(name.equals("backupDate")) {
                                info.backupDate = text;
                            } else if (name.equals("note")) {
                                info.note = text;
                            } else if (name.equals("SmsBytes")) {
                                info.smsBytes = Long.parseLong(text);
                            }else if (name.equals("BookmarkBytes")) {
                                // A malformed BookmarkBytes value falls back to 0 instead of
                                // ending the parse. The other counts have no such fallback.
                                try {
                                    info.bookmarkBytes = Long.parseLong(text);
                                } catch (Exception e) {
                                    info.bookmarkBytes = 0;
                                }
                            }else if (name.equals("CallLogBytes")) {
                                info.callLogBytes = Long.parseLong(text);
                            }else if (name.equals("ContactBytes")) {
                                info.contactBytes = Long.parseLong(text);
                            }else if (name.equals("AudioBytes")) {
                                info.audioBytes = Long.parseLong(text);
                            }else if (name.equals("PhotoBytes")) {
                                info.photoBytes = Long.parseLong(text);
                            }else if (name.equals("PhotoDcimBytes")) {
                                info.photoDcimBytes = Long.parseLong(text);
                            }else if (name.equals("VideoBytes")) {
                                info.videoBytes = Long.parseLong(text);
                            }
                        }
                    }            
                    eventCode = parser.next();
                }                
                reader.close();
            } catch (XmlPullParserException e) {
                info = null;
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                info = null;
                e.printStackTrace();
            } catch (IOException e) {
                info = null;
                e.printStackTrace();
            }
            return info;
        }
        
        /**
         * Each call starts a new task with its own progress dialog and cancel flag.
         */
        private void syncDropbox() {
            RestoreTask task = new RestoreTask();
            task.execute();
        }
        
        /**
         * Closing the cancellable progress dialog calls onDismissed, which sets cancelSignal. The
         * background steps check that flag between steps, and it is also passed to
         * downloadBackupInfos.
         */
        private class RestoreTask extends AsyncTask<Void, Void, Void> implements SpinProgressDialogFragment.DismissCallback {
            SpinProgressDialogFragment progressDialog = new SpinProgressDialogFragment();
            CancelFlag cancelSignal = new CancelFlag(false);
            
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.setMessage("Please wait ...");
                progressDialog.setDismissListener(this);
                progressDialog.setCancelable(true);
                progressDialog.show(getFragmentManager(), "dropbox progress dialog");
            }
            
            @Override
            protected Void doInBackground(Void... params) {
                syncInBackground(params);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                onSyncFinished(result);
            }

            @Override
            public void onDismissed()
            {
                Log.i(TAG, "onDismiss, set cancel");
                cancelSignal.cancel();
            }
            
            /**
             * dismissAllowingStateLoss lets the dialog close even when the task ends after the
             * fragment's state has been saved.
             */
            protected void onSyncFinished(Void result)
            {
                super.onPostExecute(result);   
                progressDialog.dismissAllowingStateLoss();
                notifyDataSetChanged();
            }
            
            /**
             * Runs off the main thread. The list is changed and announced through handler, on the
             * thread that built the adapter.
             */
            protected Void syncInBackground(Void... arg0) {
                
                 // Handler posts run in order, so this clear runs before any add posted later by
                 // the download listener.
                 handler.post(new Runnable() {
                     @Override
                     public void run() {
                         dropboxBackups.clear();
                         notifyDataSetChanged();
                     }
                 });      
                
                 if (cancelSignal.isCancelled()) {
                     return null;
                 }
                 
                /**
                 * 先清空缓存目录，再从dropbox下载备份信息。
                 */
                if (storage.getRootPath().length() == 0) {
                    // An empty root path means there is no cache folder to clear or fill, so no
                    // download takes place.
                    return null;
                }
                
                final String rootPath = storage.getRootPath();
                
                // listFiles returns null when the path is not a readable directory. Cancellation
                // is checked before each entry is deleted.
                File[] files = new File(rootPath).listFiles();    
                if(files != null) {
                    for(final File f : files) {
                        if (cancelSignal.isCancelled()) {
                            return null;
                        }
                        FileUtils.deleteRecursively(f);
                    }
                }    
                        
                // The listener is called with each downloaded info file's path. Parsing happens on
                // this background thread, and only the list change is posted.
                dropbox.downloadBackupInfos(cancelSignal, new DropboxHelper.DropboxDownloadListener()
                {
                    @Override
                    public void onBackupInfoDownloaded(String fullBackupName) {
                        final BackupInfo info = parseBackup(fullBackupName);
                        if(info == null) {
                            return;
                        }                 
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dropboxBackups.add(info);                   
                                notifyDataSetChanged();
                            }
                        });
                    }
                });
                return null;
            }
            
        }
        
        /**
         * Names come from BackupNameRegistry. An entry whose info file is missing or cannot be
         * parsed is skipped.
         */
        public void loadSdcardBackups() {
            sdcardBackups.clear();
            String[] names = BackupNameRegistry.getInstance().getNames();
            for(String name : names) {
                String path = SdcardPathManager.getInstance().getBackupInfoPath(name);
                BackupInfo info = parseBackup(path);
                if(info != null) {
                    sdcardBackups.add(info);
                }
            }
            // Sorts ascending by backupDate read as a long, so "1000" comes before "2000". The raw
            // Comparator's Object overload casts and delegates to the typed overload.
            Collections.sort(sdcardBackups, new Comparator() {
                public int	compare(BackupInfo entry1, BackupInfo entry2) { 
                    // ascending by backup time
                    long diff = Long.parseLong(entry1.backupDate) - Long.parseLong(entry2.backupDate);
                    // Comparing the sign avoids casting a long difference to int, which would
                    // truncate a gap of 5,000,000,000.
                    return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compare((BackupInfo)o1, (BackupInfo)o2);
                }
            });
        }
        
        @Override
        public void onFinishAuthentication()
        {
            syncDropbox();
        }
        
        /**
         * Reads only the local cache. Each entry under the root folder is treated as a backup
         * name, and its info file is found through storage. The list is not sorted.
         */
        public void loadDropboxCache()
        {
            dropboxBackups.clear();
            String rootPath = storage.getRootPath();
            if(rootPath.length() == 0) {
                return;
            }
            
            File f = new File(rootPath);
         // 备份名文件夹列表
            String[] list = f.list();
            if(list == null) {
                return;
            }
            
            for(String name : list) {
                if(name == null) {
                    continue;
                }                 
                File cacheFile = new File(storage.getBackupInfoPath(name));
                String path = cacheFile.getAbsolutePath();
                BackupInfo info = parseBackup(path);
                if(info != null) {
                    dropboxBackups.add(info);
                }
            }
        }
        
        @Override
        public int getCount() {
                // Two header rows are added. With 3 SD and 2 Dropbox backups: row 0 is the SD
                // header, rows 1–3 are SD backups, row 4 is the Dropbox header, and rows 5–6 are
                // Dropbox backups.
                return dropboxBackups.size() + sdcardBackups.size() + 2;
        }

        @Override
        public Object getItem(int idx) {
            int type = getItemViewType(idx);
            if (type ==  0) {
                return sdcardBackups.get(idx -1);
            } else if (type == 2) {
                // With 3 SD backups, row 5 maps to Dropbox index 5 − 2 − 3 = 0.
                return dropboxBackups.get(idx - 2 -sdcardBackups.size());
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int idx) {
            return idx;
        }
        
        @Override
        public int getItemViewType(int idx) {
            // Types: 1 = SD header, 0 = SD backup, 3 = Dropbox header, 2 = Dropbox backup. With no
            // SD backups, row 1 is the Dropbox header.
            if (idx == 0) {
                return 1;
            } else if (idx == (sdcardBackups.size() + 1)) {
                return 3;
            }else if (idx <= sdcardBackups.size()) {
                return 0;
            } else {
                return 2;
            }
        }
        
        @Override
        public View getView(final int idx, View convertView, ViewGroup parent) {
            
            int type = getItemViewType(idx);
    
       
            if (1 == type) {
                // Header views are set up only when inflated. A recycled view of the same type
                // already carries this setup, because each header has its own view type.
                if (convertView == null) {                     
                    convertView = inflater.inflate(R.layout.adapter_item_to_restore_header, null);             
                    ImageView image = (ImageView) convertView.findViewById(R.id.image_option);
                    image.setImageResource(R.drawable.icon_sdcard);
                    Button refresh_btn = ((Button)convertView.findViewById(R.id.button_refresh));
                    refresh_btn.setVisibility(View.INVISIBLE);
                }                
            } // end if (1 == type)
            else if(type == 3) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.adapter_item_to_restore_header, null);             
                    ImageView image = (ImageView) convertView.findViewById(R.id.image_option);
                    image.setImageResource(R.drawable.icon_dropbox);
                    TextView txtName = ((TextView)convertView.findViewById(R.id.header_name));
                    txtName.setText(getString(R.string.label_text_dropbox));
                    
                    Button refresh_btn = ((Button)convertView.findViewById(R.id.button_refresh));
                    refresh_btn.setOnClickListener (new View.OnClickListener(){
                        @Override
                        public void onClick(View arg0) {
                            // When unlinked, the adapter registers for the link callback and
                            // starts the link, and onFinishAuthentication then syncs. onResume clears the
                            // listener again.
                            if (dropbox.isAuthenticated()) {                            
                                syncDropbox();
                            } else {
                                dropbox.setAuthListener(RestoreAdapter.this);
                                dropbox.startAuthentication(getActivity());
                            }                        
                        }
                    });
                }
            }
            else if (0 == type) {
                
                // Converts the list row to an SD index: row 1 is sdcardBackups[0].
                int index = idx - 1;
                if (convertView == null) {                     
                    convertView = inflater.inflate(R.layout.adapter_item_to_restore, null);
                    ItemHolder hold = new ItemHolder();
     
                    hold.nameView = (TextView)convertView.findViewById(R.id.backup_name);
                    hold.extraView = (TextView)convertView.findViewById(R.id.extraText);
                    convertView.setTag(hold);
                }
                
                ItemHolder hold = (ItemHolder)convertView.getTag();
                hold.nameView.setText(sdcardBackups.get(index).name);   
                String name = sdcardBackups.get(index).note;
                // With no note, the backup time is shown in local time as "%Y.%m.%d %H:%M". A
                // backupDate that does not parse shows empty text.
                if (null == name || name.trim().length() == 0) {
                    Time time = new Time(Time.getCurrentTimezone());
                    try {
                        time.set(Long.parseLong(sdcardBackups.get(index).backupDate));
                        hold.extraView.setText(time.format("%Y.%m.%d %H:%M"));                    
                    } catch (Exception e) {                    
                        hold.extraView.setText("");
                    }
                } else {
                    hold.extraView.setText(name);
                }              
                
            }
            else if(type == 2) {               
                // Subtracts both header rows and the SD rows to get the Dropbox index.
                int index = idx - sdcardBackups.size() - 2;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.adapter_item_to_restore, null);
                    ItemHolder hold = new ItemHolder();
                    hold.nameView = (TextView)convertView.findViewById(R.id.backup_name);
                    hold.extraView = (TextView)convertView.findViewById(R.id.extraText);
                    convertView.setTag(hold);
                }
                
                ItemHolder hold = (ItemHolder)convertView.getTag();              
                hold.nameView.setText(dropboxBackups.get(index).name);
                String name = dropboxBackups.get(index).note;
                if (null == name || name.trim().length() == 0) {
                    try {
                        Time time = new Time(Time.getCurrentTimezone());               
                        time.set(Long.parseLong(dropboxBackups.get(index).backupDate));                               
                        hold.extraView.setText(time.format("%Y.%m.%d %H:%M"));
                    } catch (Exception e) {
                        hold.extraView.setText("");
                    }
                } else {
                    hold.extraView.setText(name);
                }
                
            }
            
            return convertView;
        }
         
        @Override
        public int getViewTypeCount() {
            // Must match the four values returned by getItemViewType.
            return 4;
        }
    
    }
    
    /**
     * Paths for the local Dropbox cache. The adapter uses them to find info files, and Dropbox
     * rows hand them to RestoreOptionFragment.
     */
    PathManager storage = new CacheDropboxPath();
    
    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        Log.i(getClass().getSimpleName(), "onCreate");
        setHasOptionsMenu(true);
        
        optionText = (TextView)getActivity().findViewById(R.id.optiontext);
        optionText.setText(getString(R.string.menu_backup_to));
        optionText.setVisibility(View.INVISIBLE);
        // Field initializers such as storage and dropbox have already run, so the adapter
        // constructor can read the cache.
        setListAdapter(new RestoreAdapter(getActivity()));
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu,  MenuInflater inflater){
        menu.add(0, MENU_SDCARD, 0, getString(R.string.menu_switch_sdcard)).setIcon(R.drawable.ic_switch_sdcard).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, MENU_DROPBOX, 0, getString(R.string.menu_switch_dropbox)).setIcon(R.drawable.ic_switch_dropbox).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }    
    
    @Override
    public void onListItemClick(ListView listview, View v, int position, long id) {
        RestoreAdapter adapter = (RestoreAdapter)getListAdapter();
        /**
         * 如果点击的项是空（比如点击了分隔符），则忽略
         */
        if(adapter.getItem(position) == null) {
            return;
        }
        BackupInfo info = (BackupInfo) adapter.getItem(position);
        FragmentActivity activity = getActivity();
        RestoreOptionFragment fragment = new RestoreOptionFragment();
        
        int type = adapter.getItemViewType(position);
        // SD rows get SdcardPathManager and strategy 1. Dropbox rows get the cache paths and
        // strategy 2.
        if (type == 0) {
            fragment.setPathResolver(SdcardPathManager.getInstance());
            fragment.setStorageStrategy(1);
        } else if (type == 2) {
            fragment.setPathResolver(storage);           
            fragment.setStorageStrategy(2);
        }
        
         // arguments 
        Bundle args = new Bundle();
        // Copies every parsed field into the fragment's arguments under fixed keys.
        args.putString("backupName", info.name);
        args.putString("backupNote", info.note);
        args.putString("backupTime", info.backupDate);
        
        args.putLong ("smsBytes", info.smsBytes);
        args.putLong ("bookmarkBytes", info.bookmarkBytes);
        args.putLong ("callLogBytes", info.callLogBytes);
        args.putLong ("contactBytes", info.contactBytes);
        args.putLong ("audioBytes", info.audioBytes);
        args.putLong ("photoBytes", info.photoBytes);
        args.putLong ("photoDcimBytes", info.photoDcimBytes);
        args.putLong ("videoBytes", info.videoBytes);
        
        fragment.setArguments(args);        
        // Requires the host activity to be an ActivityOption. Any other host throws
        // ClassCastException.
        ActivityOption act = (ActivityOption)activity;
        act.showFragment(fragment);
    }
    
    /**
     * Shared by the adapter's refresh button, the Dropbox menu entry and onResume.
     */
    private DropboxHelper dropbox = new DropboxHelper();
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if(item.getItemId() == MENU_SDCARD) {            
            SwitchSdcardDlgFragment dialog = new SwitchSdcardDlgFragment();
            dialog.setListener(new SwitchSdcardDlgFragment.ChangeListener() {
                @Override
                public void onChanged() {
                    RestoreAdapter adapter = (RestoreAdapter) getListAdapter();
                    // Rebuilds and re-sorts the SD section after the SD card is switched.
                    adapter.loadSdcardBackups();
                    adapter.notifyDataSetChanged();
                }
            });
            dialog.show(getActivity().getSupportFragmentManager(), "SwitchSdcardDlgFragment");                       
            handled = true;
        } else if(item.getItemId() == MENU_DROPBOX){
            // Without a linked account only a toast is shown. The item counts as handled either
            // way.
            if (!dropbox.isAuthenticated()) {
                Toast.makeText(getActivity(), "No dropbox account is login", Toast.LENGTH_SHORT).show();
            } else {
                SwitchDropboxDlgFragment dialog = new SwitchDropboxDlgFragment(dropbox);
                dialog.setListener(new SwitchDropboxDlgFragment.ConfirmListener(){
                    @Override
                    public void onConfirmed() {
                        RestoreAdapter adapter = (RestoreAdapter) getListAdapter();
                        // Reloads only the local cache after the switch is confirmed. Nothing is
                        // downloaded here.
                        adapter.loadDropboxCache(); 
                        adapter.notifyDataSetChanged(); 
                    }            
                });
                dialog.show(getActivity().getSupportFragmentManager(), "SwitchDropboxDlgFragment");  
            }
            handled = true;
        } else {           
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    @Override
    public void onResume() {
        
        Log.i(TAG, "onResume");
        if(!dropbox.isAuthenticated()) {
            // finishAuthentication runs before the listener is cleared, so a listener set by the
            // refresh button is still registered while it runs.
            dropbox.finishAuthentication();
        }
        dropbox.setAuthListener(null);

        optionText.setVisibility(View.INVISIBLE);
        super.onResume();
    }
    
    
}
