/*
 * Backs up to and restores from a local repo folder by starting LocalBackupService with an action
 * extra and a Messenger that wraps one of two handlers. Each reply is a Message whose arg1 is
 * either a final code (a listed negative value or 100) or a progress value. A final code shows a
 * toast and dismisses the progress dialog; a progress value is passed to the dialog, together with
 * an optional String in obj. hasBackup gates restore: it is set from the presence of
 * backupinfo.xml when the view is built, and again when a backup completes. On API 19 and up,
 * restore also requires this app to be the default SMS app.
 */
package com.galvador.syncdroid;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvador.panfone.R;
import com.galvador.syncdroid.path.SyncdroidPathManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FragmentSync extends Fragment {
    /**
     * FragmentToolGrid passes this as the fragmentType extra when it opens this screen.
     */
    public static String TAG = FragmentSync.class.getSimpleName();

    /**
     * True once a backup is known to exist. onCreateView sets it from the backup info file, and a
     * 100 reply from the backup service sets it again; startRestore refuses to start while it is
     * false.
     */
    private boolean hasBackup = false;
    private boolean isDefaultSms = false;

    /**
     * Dialog of the running operation, held weakly so that a dismissed dialog is not kept alive by
     * this fragment. startBackup and startRestore assign it before they start the service, so
     * replies reach the dialog of the operation that sent them.
     */
    WeakReference<SpProgressDialog> progressDialog = null;

    /**
     * Receives backup replies on the thread that created it. The arg1 values -1 to -4, -11 to -13
     * and 100 end the operation, and any other value is progress. For example, arg1 = 40 with obj
     * = "Contacts" sets the dialog's progress to 40 and its text to "Contacts", while arg1 = -12
     * toasts the hint_sdcard_removed text and dismisses the dialog.
     */
    private Handler syncToRepoHandler = new Handler() {
        public void handleMessage(Message msg) {
            String message = null;
            if (msg.arg1 == -1) {
                message = StorageUtil.context.getString(R.string.hint_user_cancel);
            } else if (msg.arg1 == -2) {
                message = StorageUtil.context.getString(R.string.hint_error);
            } else if (msg.arg1 == -3) {
                message = StorageUtil.context.getString(R.string.hint_backup_nothing);
            } else if (msg.arg1 == -4) {
                message = StorageUtil.context.getString(R.string.hint_exist_same_name_package);
            } else if (msg.arg1 == -11) {
                message = StorageUtil.context.getString(R.string.hint_device_connect_to_pc);
            } else if (msg.arg1 == -12) {
                message = StorageUtil.context.getString(R.string.hint_sdcard_removed);
            } else if (msg.arg1 == -13) {
                message = StorageUtil.context.getString(R.string.hint_exceed_amount);
            } else if (msg.arg1 == 100) {
                message = StorageUtil.context.getString(R.string.hint_complete_sync);
                // A finished backup makes restore available at once, without rebuilding the view.
                hasBackup = true;
            }

            // A non-null message marks a final code; null means arg1 is treated as progress.
            if (message != null) {
                if (StorageUtil.context != null)
                    Toast.makeText(StorageUtil.context, message, Toast.LENGTH_SHORT).show();
                SpProgressDialog dlg = progressDialog.get();
                // dismissAllowingStateLoss lets the dialog close even after the activity has saved
                // its state, where a plain dismiss could throw.
                if (dlg != null)
                    dlg.dismissAllowingStateLoss();
                if (msg.arg1 == 100 && getView() != null) {
                    // The sync time is shown only while the fragment's view exists.
                    TextView textViewSyncTime = (TextView) FragmentSync.this.getView().findViewById(R.id.textView_sync_time1);
                    // The completion time is the current clock, shown in the same format that
                    // onCreateView uses for the file's time.
                    textViewSyncTime.setText(getString(R.string.string_sync_time) + FileUtils.formatTime(FileUtils.currentTimeMillis()));
                }
            } else {
                SpProgressDialog dlg = progressDialog.get();
                if (dlg != null) {
                    dlg.setProgress(msg.arg1);
                    if (msg.obj instanceof String) {
                        dlg.setMessage((String) msg.obj);
                    }
                }
            }
        }
    };

    /**
     * Receives restore replies, using the same arg1 scheme as syncToRepoHandler but with fewer
     * final codes; any arg1 not listed here goes to the progress branch.
     */
    private Handler restoreHandler = new Handler() {
        public void handleMessage(Message msg) {
            String message = null;
            // The texts come from the application context, so a final code is recognised even while
            // the fragment is detached.
            try {
                if (msg.arg1 == -1) {
                    message = StorageUtil.context.getString(R.string.hint_user_cancel);
                } else if (msg.arg1 == -2) {
                    message = StorageUtil.context.getString(R.string.hint_error);
                } else if (msg.arg1 == -3) {
                    message = StorageUtil.context.getString(R.string.hint_backup_nothing);
                } else if (msg.arg1 == -11) {
                    message = StorageUtil.context.getString(R.string.hint_device_connect_to_pc);
                } else if (msg.arg1 == -12) {
                    message = StorageUtil.context.getString(R.string.hint_sdcard_removed);
                } else if (msg.arg1 == 100) {
                    message = StorageUtil.context.getString(R.string.hint_complete_sync);
                }
            } catch (Exception e) {

            }
            if (message != null) {
                if (StorageUtil.context != null) {
                    Toast.makeText(StorageUtil.context, message, Toast.LENGTH_SHORT).show();
                    // This call is made only for a final reply, and only while the application
                    // context is set.
                    FileUtils.setDefaultSmsPackage(StorageUtil.context);
                }
                SpProgressDialog dlg = progressDialog.get();
                if (dlg != null)
                    dlg.dismissAllowingStateLoss();
            } else {
                SpProgressDialog dlg = progressDialog.get();
                if (dlg != null) {
                    dlg.setProgress(msg.arg1);
                    if (msg.obj instanceof String) {
                        dlg.setMessage((String) msg.obj);
                    }
                }
            }
        }
    };

    /**
     * Values parsed from backupinfo.xml. folderName is the name of the directory that holds the
     * file, the text fields default to "" and each byte count stays 0 when its tag is absent.
     */
    static class BackupInfo {
        String folderName=null;
        String note="";
        String backupDate="";
        long smsBytes=0;
        long bookmarkBytes=0;
        long callLogBytes=0;
        long contactBytes=0;
        long audioBytes=0;
        long photoBytes=0;
        long photoDcimBytes=0;
        long videoBytes=0;
    }

    /**
     * Pull-parses the file into a BackupInfo. It returns null when the file does not exist, or
     * when parsing, reading or converting a number fails. A stack of open tag names gives each
     * non-blank text node to its innermost enclosing element, so <SmsBytes> 1024 </SmsBytes> sets
     * smsBytes to 1024 after trimming. Unknown tags are ignored, and a tag that appears twice
     * keeps its last value.
     */
    BackupInfo readBackupInfo(String xmlFile){
        BackupInfo info=null;
        File file=new File(xmlFile);
        if (file.exists()){
            info=new BackupInfo();
            info.folderName=file.getParentFile().getName();
            try {
                Reader reader=new FileReader(file);
                XmlPullParserFactory factory= XmlPullParserFactory.newInstance();
                XmlPullParser parser=factory.newPullParser();
                parser.setInput(reader);
                int eventType=parser.getEventType();
                // Pushed on each start tag and popped on each end tag, so peek names the element
                // that encloses the current text.
                Stack<String> tagStack=new Stack<String>();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            tagStack.push(parser.getName());
                            break;
                        case XmlPullParser.END_TAG:
                            parser.getName();
                            tagStack.pop();
                            break;
                        case XmlPullParser.TEXT:
                            String tagName=tagStack.peek();
                            // Trimming turns whitespace between elements into empty text, which
                            // the length check then skips.
                            String xmlText=parser.getText().trim();
                            if (xmlText.length()>0) {
                                if (tagName.equals("backupDate"))
                                    info.backupDate = xmlText;
                                else if (tagName.equals("note"))
                                    info.note = xmlText;
                                else if (tagName.equals("SmsBytes"))
                                    info.smsBytes = Long.parseLong(xmlText);
                                else if (tagName.equals("BookmarkBytes"))
                                    info.bookmarkBytes = Long.parseLong(xmlText);
                                else if (tagName.equals("CallLogBytes"))
                                    info.callLogBytes = Long.parseLong(xmlText);
                                else if (tagName.equals("ContactBytes"))
                                    info.contactBytes = Long.parseLong(xmlText);
                                else if (tagName.equals("AudioBytes"))
                                    info.audioBytes = Long.parseLong(xmlText);
                                else if (tagName.equals("PhotoBytes"))
                                    info.photoBytes = Long.parseLong(xmlText);
                                else if (tagName.equals("PhotoDcimBytes"))
                                    info.photoDcimBytes = Long.parseLong(xmlText);
                                else if (tagName.equals("VideoBytes"))
                                    info.videoBytes = Long.parseLong(xmlText);
                            }
                            break;
                    }
                    eventType=parser.next();
                }
                reader.close();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                info=null;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                info=null;
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
                info=null;
            }
        }
        return info;
    }

    /**
     * Shows the progress dialog and records it in progressDialog before starting the service, so
     * the first reply already finds a dialog. The service is asked for the syncToRepo action, and
     * the Messenger lets it post replies to syncToRepoHandler.
     */
    void startBackup(){
        SpProgressDialog dlg = new SpProgressDialog("backup");
        dlg.show(getFragmentManager(), "backup progress dialog");
        progressDialog = new WeakReference<SpProgressDialog>(dlg);
        Intent i = new Intent();
        i.setClass(getActivity().getApplication(), LocalBackupService.class);
        i.putExtra("action", "com.galvador.syncdroid.syncToRepo");
        i.putExtra("EXTRA_MESSENGER", new Messenger(syncToRepoHandler));
        getActivity().startService(i);
    }

    /**
     * From API 19 only the default SMS app may write SMS. On older APIs any app may, so
     * isDefaultSms is set without asking.
     */
    void startRestore() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // the default SMS package may be null when no SMS app is set
            if (this.getActivity().getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(getActivity()))) {
                Telephony.Sms.getDefaultSmsPackage(getActivity());
                isDefaultSms = true;
            } else {
                Toast.makeText(this.getActivity(), R.string.settingsmsdefault, Toast.LENGTH_SHORT).show();
                isDefaultSms = false;
            }
        } else {
            isDefaultSms = true;
        }

        // Restore starts only when SMS may be written and a backup exists; otherwise a toast names
        // whichever condition failed.
        if (isDefaultSms) {
            if (hasBackup) {
                SpProgressDialog dlg = new SpProgressDialog("restore");
                dlg.show(getFragmentManager(), "restore progress dialog");
                progressDialog = new WeakReference<SpProgressDialog>(dlg);
                Intent i = new Intent();
                i.setClass(getActivity().getApplication(), LocalBackupService.class);
                // Same service as backup, told apart only by the action extra, with replies routed
                // to restoreHandler instead.
                i.putExtra("action", "com.galvador.syncdroid.syncFromRepo");
                i.putExtra("EXTRA_MESSENGER", new Messenger(restoreHandler));
                getActivity().startService(i);
            } else {
                Toast.makeText(getActivity(), R.string.sync_to_repo_first, Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Wires the activity's option text to the default-SMS request, wires the backup and restore
     * buttons, and fills in the last sync time and the repo path.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The option text lives in the activity's layout rather than this fragment's, so it is
        // found through getActivity() and changed for the whole screen.
        TextView textViewSetting = (TextView) getActivity().findViewById(R.id.optiontext);
        textViewSetting.setVisibility(View.VISIBLE);
        textViewSetting.setText(R.string.action_settings);
        textViewSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Below API 19 the click does nothing, because no SMS permission needs to be
                // requested there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (getActivity().getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(getActivity()))) {
                        Toast toast = Toast.makeText(FragmentSync.this.getActivity(), FragmentSync.this.getString(R.string.default_meaasge), Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        FileUtils.requestDefaultSms(getActivity());
                    }
                }
            }
        });

        // Inflated without a parent, so the layout_ attributes on fragment_sync's root tag are not
        // resolved against the container.
        View view = inflater.inflate(R.layout.fragment_sync, null);
        ((LinearLayout) view.findViewById(R.id.btn_sync_to_repo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBackup();
            }
        });
        ((LinearLayout) view.findViewById(R.id.btn_sync_from_repo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRestore();
            }
        });

        SyncdroidPathManager pathManager=new SyncdroidPathManager();
        String xmlPath=null;
        // getExternalFilesDir(null) returns null when external storage is unavailable. No path is
        // built then, and the screen reports that no sync has happened.
        if (StorageUtil.context.getExternalFilesDir(null)!=null)
            xmlPath=pathManager.getRootPath()+"/repo/backupinfo.xml";
        if (xmlPath!=null)
            readBackupInfo(xmlPath);
        TextView textViewSyncTime = (TextView) view.findViewById(R.id.textView_sync_time1);
        File file = xmlPath != null ? new File(xmlPath) : null;
        // The file's existence alone decides hasBackup, and its last-modified time is shown as the
        // last sync time.
        if (file == null || !file.exists()){
            textViewSyncTime.setText(getString(R.string.string_sync_time)+getString(R.string.string_never_sync));
            hasBackup = false;
        } else {
            Calendar cal = Calendar.getInstance();
            long lm = file.lastModified();
            textViewSyncTime.setText(getString(R.string.string_sync_time)+FileUtils.formatTime(lm));
            hasBackup = true;
        }
        TextView syncDescription = (TextView) view.findViewById(R.id.sync_description);
        TextView pathText = (TextView) view.findViewById(R.id.sync_path);
        syncDescription.setText( R.string.Sync_to_repo);
        // Shows the repo directory under the path manager's root, the same folder that holds
        // backupinfo.xml.
        String repoPath = "Path:" + pathManager.getRootPath()+ "/repo";
        pathText.setText(repoPath);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
