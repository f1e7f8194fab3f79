/*
 * Shows the files whose paths were handed in through setReceivedPaths as a list that the user can
 * open or select for deletion. onCreateView builds the views and a FileViewController that calls
 * back into this fragment through the FileInteractionListener methods. loadReceivedFiles fills the
 * static receivedFiles list from receivedPaths, and updateViews runs it when
 * FileUtil.isSDCardReady returns true. A broadcast receiver, registered in onCreateView and
 * unregistered in onDestroyView, reruns updateViews on media scanner and mount events. Selection
 * lives both in each FileInfo.selected flag and in the controller's selected list; item clicks,
 * select-all and toggleItem show the delete bar while that list is non-empty.
 */
package com.calrorex.fileexplorer.widget;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calrorex.fileexplorer.common.FileIconHelper;
import com.calrorex.fileexplorer.common.FileListAdapter;
import com.calrorex.fileexplorer.common.FileSortHelper;
import com.calrorex.fileexplorer.model.FileCategoryHelper;
import com.calrorex.fileexplorer.model.FileInfo;
import com.calrorex.fileexplorer.model.category.Category;
import com.calrorex.fileexplorer.util.FileUtil;
import com.galvador.panfone.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

/**
 * 已接收文件浏览Fragment
 * 用于在CloneClientActivity中显示已接收文件
 */
public class ReceivedFileFragment extends Fragment implements FileInteractionListener {
    public static final String TAG = ReceivedFileFragment.class.getSimpleName();
    /**
     * Host activity, set in onCreate and used by every later callback, so onCreate has to run
     * before onCreateView reads it.
     */
    private CloneClientActivity activity;
    private View rootView;
    private FileViewController fileController;
    private ListView fileListView;
    /**
     * Static and reassigned on every onCreateView, so they point at the views of the most recently
     * created instance.
     */
    public static LinearLayout selectAllLayout;
    public static ImageView selectAllCheckbox;
    private ArrayAdapter<FileInfo> fileAdapter;
    private LinearLayout deleteOperationBar;
    private Button deleteConfirmButton;
    /**
     * Snapshot of each file's selected flag, rebuilt on every select-all click before any item is
     * toggled.
     */
    private ArrayList<Boolean> checkedStates = new ArrayList<Boolean>(); 
    private Button deleteCancelButton;
    private FileCategoryHelper fileHelper;
    private FileIconHelper iconHelper;
    /**
     * Returned by getFilterType; stays Apk unless setFilterType is called.
     */
    private Category filterType = Category.Apk;
    /**
     * Static, so every instance shares these lists; receivedFiles is also the list object handed
     * to the adapter.
     */
    public static  ArrayList<String> receivedPaths = new ArrayList<String>();
    public static ArrayList<FileInfo> receivedFiles = new ArrayList<FileInfo>();
 
    public void setFilterType(Category filterType) {
        this.filterType = filterType;
    }
    
    /**
     * Keeps the caller's list object itself; the new paths show up only at the next
     * loadReceivedFiles, and selectAllLayout visibility is decided from it in onCreateView.
     */
    public void setReceivedPaths(ArrayList<String> paths) {
    	receivedPaths = paths;
	}
    
    private final BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v(ReceivedFileFragment.TAG, "received broadcast:" + intent.toString());
            if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)
                    || action.equals(Intent.ACTION_MEDIA_MOUNTED)
                    || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                // Goes through runOnUi so that updateViews touches the views on the UI thread.
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        updateViews();
                    }
                });
            }
        }
    };
        
    String getStringById(int resid)
    {
        return activity.getString(resid);
    }

    /**
     * Shows the not-available page and skips loading when the card check fails; otherwise reloads
     * the files first so the count below is current.
     */
    private void updateViews() {
        boolean available = FileUtil.isSDCardReady();
        rootView.findViewById(R.id.sd_not_available_page).setVisibility(available ? View.GONE : View.VISIBLE);
        fileListView.setVisibility(available ? View.VISIBLE : View.GONE);
        if (available) {
            // 加载已接收文件列表
            loadReceivedFiles();
        }
        
        View emptyView = rootView.findViewById(R.id.empty_view);
        // The file count makes the final visibility decision: for example, 0 files hides the list
        // and shows the empty view even after the card check made the list visible.
        int size = receivedFiles.size();
        fileListView.setVisibility(size > 0 ? View.VISIBLE: View.GONE);
        
        emptyView.setVisibility(size > 0 ? View.GONE: View.VISIBLE);
    }

    /**
     * 加载已接收的文件列表
     * 从传入的文件路径列表加载文件
     */
    public void loadReceivedFiles() {
        // Cleared in place rather than reassigned so that the adapter keeps the same backing list.
        receivedFiles.clear();
        
        // 从传入的文件路径列表加载文件
        for (String filePath : receivedPaths) {
            // Paths that fail either check are dropped without notice, and a path listed twice
            // yields two entries.
            if (FileUtil.exists(filePath) && FileUtil.isAccessible(filePath)) {
                FileInfo fileInfo = FileUtil.getFileInfo(filePath);
                if (fileInfo != null) {
                    receivedFiles.add(fileInfo);
                }
            }
        }
        
        //刷新界面
        fileController.refreshFileList();
    }

    @Override
    public void notifyDataChanged() {
        // Adapter notification is posted to the UI thread because sortFiles and addFile may be
        // called from the controller.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                fileAdapter.notifyDataSetChanged();
            }
          });
    }

    @Override
    public View findView(int id) {
        return rootView.findViewById(id);
    }

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public Category getFilterType() {
        return filterType;
    }

	@Override
	public Collection<FileInfo> getReceivedFiles() {
		return receivedFiles;
	}

    @Override
    public int getFileCount() {
        return receivedFiles.size();
    }


    @Override
    public void runOnUi(Runnable action) {
        activity.runOnUiThread(action);
    }

    @Override
    public void onFileSelected(FileInfo file) {
    }

    @Override
    public void sortFiles(FileSortHelper filter) {
        // Sorts the shared list in place, which reorders the adapter's rows once notified.
        Collections.sort(receivedFiles, filter.getComparator());
        notifyDataChanged();
    }

   
    @Override
    public String getTitleForPath(String path) {
        return null;
    }

    @Override
    public boolean isPositionEnabled(int position) {
        return true;
    }

    @Override
    public boolean isPositionDisabled(int position) {
        return false;
    }

    @Override
    public boolean isMultiSelectEnabled() {
        return false;
    }

    @Override
    public boolean isSelected(FileInfo file) {
        // Checks membership in the controller's selected list, not the FileInfo.selected flag.
        return fileController.getSelectedFiles().contains(file);
    }

    @Override
    public String getDisplayName(String rootPath) {
        return null;
    }

    @Override
    public boolean isFileHidden(String path) {
        return false;
    }

    @Override
    public FileIconHelper getIconHelper() {
        return iconHelper;
    }

    @Override
    public HashMap<String, FileInfo> getFileMap() {
        return null;
    }

    @Override
    public FileInfo getFileAt(int position) {
        // Out-of-range positions give null instead of throwing: with 3 files, position 3 fails 3 >
        // 2 and returns null.
        if (position < 0 || position > receivedFiles.size() -1) {
            return null;
        }
        return receivedFiles.get(position);
    }

    @Override
    public void addFile(FileInfo fileInfo) {
        receivedFiles.add(fileInfo);
        notifyDataChanged();
    }
  

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a CloneClientActivity, or this cast throws.
        activity = (CloneClientActivity)getActivity();
        String stringReceivedResource = getStringById(R.string.received_explorer_title);
	    activity.setTitleText(stringReceivedResource);
	    activity.setButtonVisible(false);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	rootView = inflater.inflate(R.layout.file_received_explorer_list, container, false);
        fileHelper = new FileCategoryHelper(activity);
        // The controller receives this fragment as its listener, so its calls reach the methods
        // above; it starts in View mode.
        fileController = new FileViewController(this);
        fileController.setMode(FileViewController.Mode.View);
        
        deleteOperationBar = (LinearLayout)rootView.findViewById(R.id.delete_operation_bar);
        selectAllLayout = (LinearLayout)rootView.findViewById(R.id.select_all_recevied_files);
        // Decided from the number of paths passed in, not from how many files loaded, so paths
        // that all fail the checks still show the select-all row.
        if(receivedPaths.size() > 0)
        {
        	selectAllLayout.setVisibility(View.VISIBLE);
        }else
        {
        	selectAllLayout.setVisibility(View.GONE);
        }
        selectAllCheckbox =  (ImageView)rootView.findViewById(R.id.select_all_recevied_files_checkbox);
      
        deleteConfirmButton = (Button)rootView.findViewById(R.id.button_delete_confirm);
        deleteConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
       
                // Deletion of the selected files is left to the controller.
                fileController.deleteSelected();
            }
        });
  
        deleteCancelButton = (Button)rootView.findViewById(R.id.button_delete_cancel);
        deleteCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
       
                // Cancel empties the controller's selection and hides the bar.
                fileController.clearSelection();
              
                deleteOperationBar.setVisibility(View.GONE);
            }
        });

        fileListView = (ListView) rootView.findViewById(R.id.file_path_list);
        iconHelper = new FileIconHelper(activity);
        // The adapter reads receivedFiles directly, which is why loading and sorting mutate that
        // list rather than replace it.
        fileAdapter = new FileListAdapter(activity, rootView, R.layout.file_browser_item, receivedFiles, fileController, iconHelper);
        fileListView.setAdapter(fileAdapter);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getFileAt returns null for out-of-range positions, so this logs the position
                    // and returns without doing anything.
                    FileInfo fileInfo = getFileAt(position);
                    if (fileInfo == null) {
                        Log.e(ReceivedFileFragment.TAG, "file does not exist on position:" + position);
                        return;
                    }
                    
               
                    // In selection mode a tap flips the file between selected and unselected,
                    // updating the controller's list, the row icon and the FileInfo flag together.
                    if (fileController.isInSelection()) {
                    	boolean bChecked = fileInfo.selected;     
                    	ImageView fileCheckBox =(ImageView)view.findViewById(R.id.file_checkbox);
                        ArrayList<FileInfo> selectFileList = fileController.getSelectedFiles();
                    	if(bChecked)
                    	{
                            selectFileList.remove(fileInfo);
                    		fileCheckBox.setImageResource(R.drawable.checkbox_normal);
                    	}else
                    	{
                            selectFileList.add(fileInfo); 
                    		fileCheckBox.setImageResource(R.drawable.checkbox_push);
                    	}
                    	fileInfo.selected = !bChecked;                          	
                        if (deleteOperationBar != null) {
                            // The bar is shown exactly while at least one file is selected.
                            if (selectFileList.size() == 0) {
                                deleteOperationBar.setVisibility(View.GONE);
                            } else {
                                deleteOperationBar.setVisibility(View.VISIBLE);
                            }
                        }
                    } 
                    else if (!fileInfo.isDirectory) {      
                            // Outside selection mode a tap opens a regular file; for a directory
                            // the adapter is only refreshed.
                            fileController.openFile(fileInfo);
                    }
                    else {
                            notifyDataChanged();
                    }
            }  
        }); 
        selectAllCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The states are captured before toggling, so toggling does not change which
            	// branch the loop takes.
            	checkedStates.clear();
            	for(int i=0;i<receivedFiles.size();i++)
            	{
            		
                	boolean bChecked = receivedFiles.get(i).selected;   
                	checkedStates.add(bChecked);
            	}
            	
            	for(int i=0;i<receivedFiles.size();i++)
            	{
            		 // If any file was unselected, only unselected files are toggled (all become
            		 // selected); otherwise every file is toggled off. For example, [true, false,
            		 // true] toggles only index 1, while [true, true, true] toggles all three.
            		 // With no files the loops never run and the header icon stays as it was.
            		 if(checkedStates.contains(false))
                  	{
                  		if(!receivedFiles.get(i).selected)
                  		{
                  			toggleItem(v,i);
                  			 selectAllCheckbox.setImageResource(R.drawable.checkbox_push);
                  		}
                  	}else
                  	{
                		selectAllCheckbox.setImageResource(R.drawable.checkbox_normal);
                  		toggleItem(v,i);
                  	}
            	}
            
            }

        });
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media mount and scanner intents carry file-scheme data, and an intent with data matches
        // a filter only if the filter declares that scheme.
        iFilter.addDataScheme("file");
        activity.registerReceiver(mediaReceiver, iFilter);
        // Runs once here to fill the list and set the page visibility before the first broadcast.
        updateViews();
        setHasOptionsMenu(false);
        return rootView;
    }

    private void toggleItem(View v,int position)
    {
		boolean bChecked;
    	// Builds a row view for the position without a recycled view and reads the FileInfo from
    	// its checkbox tag.
    	View view = fileAdapter.getView(position, null,null);
    	ImageView fileCheckBox  = (ImageView)view.findViewById(R.id.file_checkbox);
    	assert fileCheckBox != null && fileCheckBox.getTag() != null;
    	FileInfo fileInfo = (FileInfo)fileCheckBox.getTag();
    	bChecked = fileInfo.selected;
    	fileInfo.selected = !bChecked;
    	// The flag is flipped before the controller is asked; if onCheckItem returns false, the
    	// flag is flipped back so it keeps its earlier value.
    	if (fileController.onCheckItem(fileInfo, v)) {
            
                fileCheckBox.setImageResource(fileInfo.selected ? R.drawable.checkbox_push : R.drawable.checkbox_normal);
                fileCheckBox.setVisibility(fileInfo.selected ? View.VISIBLE : View.GONE);
            } else {
        	
                // 选中失败时恢复原状态
                fileInfo.selected = !fileInfo.selected;
            }    
	    // Bar visibility follows the controller's selected count after each toggle, whether or not
	    // the controller accepted it.
	    int selectFileSize = fileController.getSelectedFiles().size();
        if (deleteOperationBar != null) {
            if (selectFileSize > 0) {
                deleteOperationBar.setVisibility(View.VISIBLE);
            } else {
                deleteOperationBar.setVisibility(View.GONE);
            }        
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView; each view creation registers once and each
        // view destruction unregisters once.
        activity.unregisterReceiver(mediaReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tells the host activity which fragment is current each time this one becomes visible.
        activity.currentFragment = this;
    }

	@Override
	public boolean reloadWithSort(String path, FileSortHelper sortMethod) {
	    // The path and sort arguments are ignored; the list is reloaded from receivedPaths and
	    // true is always returned.
	    loadReceivedFiles();
	    return true;
	}
	

}
