/*
 * Tracks an incoming transfer and shows it, first as a progress screen while items arrive and then
 * as a summary with a count per category. For each item, onItemStart sets the overall total,
 * onProgress adds chunks, and onFileReceived adds the item's size to the finished bytes and its
 * category tallies. onTransferComplete then switches to the summary. Bytes are kept in three
 * counters: the current item (receivedBytes), finished items (completedBytes) and every chunk seen
 * (transferredBytes). The overall percent divides by totalSize from the latest onItemStart.
 * Received media and app paths go into lists owned by the activity, and the summary rows pass
 * those lists back to the activity when tapped.
 */
package com.calrorex.fileexplorer.widget;

import SyncDroid.SDProtocol.SDMHeader.MsgType;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrorex.fileexplorer.model.category.Category;
import com.calrorex.fileexplorer.util.FileHelper;
import com.galvador.panfone.R;
import com.galvador.syncdroid.FileUtils;
import com.galvador.syncdroid.StorageUtil;
import com.galvador.syncdroid.apps.DefaultSmsApp;

import java.util.ArrayList;

/**
 * Implements the activity's back-press hook. The host must be CloneClientActivity, because
 * onCreate casts getActivity() to it.
 */
public class ReceiveProgressFragment extends Fragment  implements CloneClientActivity.BackPressHandler {
    public static final String TAG = ReceiveProgressFragment.class.getSimpleName();
    private View rootView;
    private CloneClientActivity activity;
    private FrameLayout recvProgressLayout, completeLayout;
    private TextView progressText, fileNameText, remainsText;
    private ImageView iconView;
    private LinearLayout stopButton, finishButton;
    private ProgressBar progressBar;
    /**
     * Per-category tallies, filled only by recordItem: the number of items and the sum of their
     * reported sizes. showCompleteView reads them for the summary rows.
     */
    private long smsCount = 0L, smsSize = 0L;
    private long bookmarkCount = 0L, bookmarkSize = 0L;
    private long callLogCount = 0L, callLogSize = 0L;
    private long contactCount = 0L, contactSize = 0L;
    private long audioCount = 0L, audioSize = 0L;
    private long videoCount = 0L, videoSize = 0L;
    private long photoCount = 0L, photoSize = 0L;
    private long appCount = 0L, appSize = 0L;
    private Category category = Category.All;


    /**
     * Overall transfer size from the most recent onItemStart. Every overall percent divides by it,
     * so it must be set before progress arrives.
     */
    private long totalSize = 0L;
    /**
     * Bytes of the current item, added up from onProgress chunks.
     */
    private long receivedBytes = 0L;
    /**
     * Every chunk added by onProgress across all items, never reset per item. The summary screen
     * shows it as the total.
     */
    private long transferredBytes=0L;
    /**
     * Sizes of items already finished, from onFileReceived or message 259. It is added to the
     * current item's bytes to get the overall percent.
     */
    private long completedBytes = 0L;
    /**
     * Set by onTransferComplete; once set, a back press triggers the finish button.
     */
    private boolean finished = false;


    /**
     * Builds the title from the receive prefix, a space and the category label. A type with no
     * case, SD_TYPE_PICTURE among them, leaves only the prefix and the space.
     */
    private void showRecvTitle(MsgType category) {

        String title = getResString(R.string.progress_recv_title_recv) + " ";
        switch (category) {
            case SD_TYPE_SMS:
                title += getResString(R.string.option_sms);
                break;
            case SD_TYPE_BOOKMARK:
                title += getResString(R.string.option_bookmark);
                break;
            case SD_TYPE_CALLLOG:
                title += getResString(R.string.option_callLog);
                break;
            case SD_TYPE_CONTACT:
                title += getResString(R.string.option_contact);
                break;
            case SD_TYPE_APP:
                title += getResString(R.string.option_apk);
                break;
            case SD_TYPE_PHOTO:
                title += getResString(R.string.option_photo);
                break;
            case SD_TYPE_AUDIO:
                title += getResString(R.string.option_audio);
                break;
            case SD_TYPE_VIDEO:
                title += getResString(R.string.option_video);
                break;
            default:
                break;

        }
        activity.setTitleText(title);
    }

    /**
     * Adds one to the count and the size to the total for the item's category. For app, photo,
     * audio and video items the path is also appended to the activity's list for that type, but
     * only when FileHelper.isValidFile accepts it. A count can therefore exceed the number of
     * stored paths. SMS, bookmark, call log and contact items keep no path.
     */
    private void recordItem(MsgType type, long size, String path) {
        switch (type) {
            case SD_TYPE_SMS:
                smsCount += 1;
                smsSize += size;
                break;
            case SD_TYPE_BOOKMARK:
                bookmarkCount += 1;
                bookmarkSize += size;
                break;
            case SD_TYPE_CALLLOG:
                callLogCount += 1;
                callLogSize += size;
                break;
            case SD_TYPE_CONTACT:
                contactCount += 1;
                contactSize += size;
                break;
            case SD_TYPE_APP:
                appCount += 1;
                appSize += size;
                if (FileHelper.isValidFile(path)) {
                    activity.getPathsByType(MsgType.SD_TYPE_APP).add(path);
                }
                break;
            // Pictures are tallied as photos and their paths go to the SD_TYPE_PHOTO list, so the
            // photo summary row opens both.
            case SD_TYPE_PICTURE:
            case SD_TYPE_PHOTO:
                photoCount += 1;
                photoSize += size;
                if (FileHelper.isValidFile(path)) {
                    activity.getPathsByType(MsgType.SD_TYPE_PHOTO).add(path);
                }
                break;
            case SD_TYPE_AUDIO:
                audioCount += 1;
                audioSize += size;
                if (FileHelper.isValidFile(path)) {
                    activity.getPathsByType(MsgType.SD_TYPE_AUDIO).add(path);
                }
                break;
            case SD_TYPE_VIDEO:
                videoCount += 1;
                videoSize += size;
                if (FileHelper.isValidFile(path)) {
                    activity.getPathsByType(MsgType.SD_TYPE_VIDEO).add(path);
                }
                break;
            default:
                break;
        }
    }

    private void bindClickListener(View view, final MsgType category) {

        // The list is fetched once, when the listener is bound, and that same reference is passed
        // to openCategory on every click.
        final ArrayList<String> paths = activity.getPathsByType(category);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.openCategory(category, paths);
            }
        });
    }

    private void showFileName(String filepath) {
        fileNameText.setText(FileHelper.getNameFromPath(filepath));
    }

    /**
     * Picks the icon for the item type. PICTURE shares the photo icon, and an unlisted type leaves
     * resId at 0.
     */
    private void setTypeIcon(MsgType category) {
        int resId = 0;
        switch (category) {
            case SD_TYPE_SMS:
                resId = R.drawable.icon_send_sms;
                break;
            case SD_TYPE_BOOKMARK:
                resId = R.drawable.icon_send_bookmark;
                break;
            case SD_TYPE_CALLLOG:
                resId = R.drawable.icon_send_calllog;
                break;
            case SD_TYPE_CONTACT:
                resId = R.drawable.icon_send_contact;
                break;
            case SD_TYPE_APP:
                resId = R.drawable.icon_send_app;
                break;
            case SD_TYPE_PICTURE:

            case SD_TYPE_PHOTO:
                resId = R.drawable.icon_send_photo;
                break;
            case SD_TYPE_AUDIO:
                resId = R.drawable.icon_send_audio;
                break;
            case SD_TYPE_VIDEO:
                resId = R.drawable.icon_send_video;
                break;
            default:
                break;
        }
        iconView.setImageResource(resId);
    }

    /**
     * Replaces the progress layout and stop button with the summary layout and finish button, sets
     * the received title and hides the activity's right image.
     */
    private void showCompleteView() {
        recvProgressLayout.setVisibility(View.GONE);
        stopButton.setVisibility(View.GONE);
        completeLayout.setVisibility(View.VISIBLE);
        finishButton.setVisibility(View.VISIBLE);

        String title = getResString(R.string.received_explorer_title);
        activity.setTitleText(title);
        activity.setRightImageVisible(false);

        ((LinearLayout) rootView.findViewById(R.id.linear_complete_sms)).setVisibility(View.GONE);
        ((LinearLayout) rootView.findViewById(R.id.linear_complete_bookmark)).setVisibility(View.GONE);
        ((LinearLayout) rootView.findViewById(R.id.linear_complete_callLog)).setVisibility(View.GONE);
        ((LinearLayout) rootView.findViewById(R.id.linear_complete_contact)).setVisibility(View.GONE);
        long totalSize = 0;
        boolean hasItems;
        TextView detailCountText;
        int count;
        LinearLayout layout;

        // Each of the eight rows is shown only when its count, cast to int, is above zero. Only
        // the app, photo, audio and video rows get a click listener; the four record rows just
        // show their count.
        layout = (LinearLayout) rootView.findViewById(R.id.linear_complete_sms);
        hasItems = ((int) smsCount) > 0;
        if (hasItems) {
            layout.setVisibility(View.VISIBLE);
            detailCountText = (TextView) layout.findViewById(R.id.text_sms_count);
            detailCountText.setText(String.valueOf((int) smsCount));
            totalSize += smsSize;
        } else {
            layout.setVisibility(View.GONE);
        }

        layout = (LinearLayout) rootView.findViewById(R.id.linear_complete_bookmark);
        hasItems = ((int) bookmarkCount) > 0;
        if (hasItems) {
            layout.setVisibility(View.VISIBLE);
            detailCountText = (TextView) layout.findViewById(R.id.text_bookmark_count);
            detailCountText.setText(String.valueOf((int) bookmarkCount));
            totalSize += bookmarkSize;
        } else {
            layout.setVisibility(View.GONE);
        }

        layout = (LinearLayout) rootView.findViewById(R.id.linear_complete_callLog);
        hasItems = ((int) callLogCount) > 0;
        if (hasItems) {
            layout.setVisibility(View.VISIBLE);
            detailCountText = (TextView) layout.findViewById(R.id.text_callLog_count);
            detailCountText.setText(String.valueOf((int) callLogCount));
            totalSize += callLogSize;
        } else {
            layout.setVisibility(View.GONE);
        }


        layout = (LinearLayout) rootView.findViewById(R.id.linear_complete_contact);
        hasItems = ((int) contactCount) > 0;
        if (hasItems) {
            layout.setVisibility(View.VISIBLE);
            detailCountText = (TextView) layout.findViewById(R.id.text_contact_count);
            detailCountText.setText(String.valueOf((int) contactCount));
            totalSize += contactSize;
        } else {
            layout.setVisibility(View.GONE);
        }

        layout = (LinearLayout) rootView.findViewById(R.id.linear_complete_app);
        count = (int) appCount;
        if (count > 0) {
            layout.setVisibility(View.VISIBLE);
            detailCountText = (TextView) layout.findViewById(R.id.text_app_count);
            detailCountText.setText(String.valueOf(count));
            totalSize += appSize;

            bindClickListener(layout, MsgType.SD_TYPE_APP);
        } else {
            layout.setVisibility(View.GONE);
        }

        layout = (LinearLayout) rootView.findViewById(R.id.linear_complete_photo);
        count = (int) photoCount;
        if (count > 0) {
            layout.setVisibility(View.VISIBLE);
            detailCountText = (TextView) layout.findViewById(R.id.text_photo_count);
            detailCountText.setText(String.valueOf(count));
            totalSize += photoSize;

            bindClickListener(layout, MsgType.SD_TYPE_PHOTO);
        } else {
            layout.setVisibility(View.GONE);
        }

        layout = (LinearLayout) rootView.findViewById(R.id.linear_complete_audio);
        count = (int) audioCount;
        if (count > 0) {
            layout.setVisibility(View.VISIBLE);
            detailCountText = (TextView) layout.findViewById(R.id.text_audio_count);
            detailCountText.setText(String.valueOf(count));
            totalSize += audioSize;

            bindClickListener(layout, MsgType.SD_TYPE_AUDIO);
        } else {
            layout.setVisibility(View.GONE);
        }

        layout = (LinearLayout) rootView.findViewById(R.id.linear_complete_video);
        count = (int) videoCount;
        if (count > 0) {
            layout.setVisibility(View.VISIBLE);
            detailCountText = (TextView) layout.findViewById(R.id.text_video_count);
            detailCountText.setText(String.valueOf(count));
            totalSize += videoSize;

            bindClickListener(layout, MsgType.SD_TYPE_VIDEO);
        } else {
            layout.setVisibility(View.GONE);
        }

        // The figure shown is transferredBytes, the sum of all onProgress chunks, formatted by
        // FileUtils.formatSize.
        detailCountText = (TextView) rootView.findViewById(R.id.text_complete_total);
        detailCountText.setText(FileUtils.formatSize(transferredBytes));

        // Received messages are written, so the SMS role goes back to the previous default app.
        if (((int) smsCount) > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            FileUtils.setDefaultSmsPackage(StorageUtil.context);
        }
    }

    String getResString(int resId) {
        return activity.getString(resId);
    }


    /**
     * Stores the overall total that later percents divide by and starts the item's byte count at
     * zero. On KitKat and later, an SMS item with a positive size makes this app the default SMS
     * app. That happens only when the platform reports another package and DefaultSmsApp.isDefault
     * says the app is not already set. showCompleteView calls FileUtils.setDefaultSmsPackage once
     * any SMS item has been counted.
     */
    public void onItemStart(MsgType category, long itemSize, long totalSize) {
        this.totalSize = totalSize;
        // receivedBytes restarts with each item; completedBytes keeps the items already received.
        receivedBytes = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (category == MsgType.SD_TYPE_SMS) {
                if (itemSize > 0) {

                    final Context context = activity.getApplicationContext();
                    // The default SMS package may be null when no default SMS app is set.
                    if (!context.getPackageName().equalsIgnoreCase(Telephony.Sms.getDefaultSmsPackage(context))) {
                        boolean isSetted = DefaultSmsApp.isDefault(StorageUtil.context);
                        if (!isSetted) {
                            DefaultSmsApp.setDefault(StorageUtil.context, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the finished item's type label, icon and file name, and clears the per-item byte
     * count. completedBytes is not changed here; onFileReceived does that.
     */
    public void onItemDone(MsgType category, String destPath, long size) {
        showRecvTitle(category);
        setTypeIcon(category);
        showFileName(destPath);


        receivedBytes = 0;
    }

    /**
     * Always consumes the back press. Before the transfer finishes it does nothing else.
     * Afterwards it runs the finish button's listener, which sets RESULT_OK, finishes the activity
     * and stops the transfer service.
     */
    @Override
    public boolean handleBackPressed() {
        if (finished) {
            finishButton.performClick();
        }
        return true;
    }

    /**
     * Every category counter and the byte counters are cleared. finished is not cleared here.
     */
    public void resetCounters() {
        // The path lists kept by the activity and the progress views are left as they are.
        transferredBytes = 0L;
        smsCount = 0L;
        smsSize = 0L;
        bookmarkCount = 0L;
        bookmarkSize = 0L;
        callLogCount = 0L;
        callLogSize = 0L;
        contactCount = 0L;
        contactSize = 0L;
        audioCount = 0L;
        audioSize = 0L;
        videoCount = 0L;
        videoSize = 0L;
        photoCount = 0L;
        photoSize = 0L;
        appCount = 0L;
        appSize = 0L;
        totalSize = 0L;
        receivedBytes = 0L;
        completedBytes = 0L;
    }

    /**
     * size is a chunk; it is clamped to 0..totalSize and added to both receivedBytes and
     * transferredBytes. The item percent uses the totalSize parameter, while the overall percent
     * divides by the field set in onItemStart. Example: a parameter of 10485760 with receivedBytes
     * at 5242880 gives percent 50. totalMB is 10485760 / 2097152 = 5, so remainsSize is 5 * 50 /
     * 100 = 2. With the field at 20971520 and completedBytes at 5242880, total_percent is 50.
     */
    public void onProgress(MsgType category, long size, long totalSize) {
        if (size<0) {
            size=0;
        }
        if (size>totalSize){
            size = totalSize;
        }
        receivedBytes += size;
        transferredBytes += size;
        int percent = (int)((receivedBytes * 100.0)/ totalSize);
        // Remaining estimate in units of 2 MB of the item's size, scaled by the part still to receive
        long totalMB = totalSize < 1024 * 1024 * 2 ? 1 : totalSize / (1024 * 1024 * 2);
        long remainsSize = totalMB * (100 - percent) / 100;

        // This overall value is clamped to 0..100 in setProgressPercent.
        int total_percent=(int)(((receivedBytes+completedBytes) * 100.0)/ this.totalSize);
        setProgressPercent(total_percent);

        remainsText.setText(FileHelper.formatRemaining((int) remainsSize));
    }

    /**
     * A negative size counts as zero toward completedBytes, but recordItem still receives the raw
     * size. The percent is finished bytes over the overall total, and the remaining display is set
     * to zero. Example: completedBytes 3145728 plus a size of 1048576 against a total of 8388608
     * gives 4194304, shown as 50%.
     */
    public void onFileReceived(MsgType category, String path, long size) {
        completedBytes = (size > 0 ? size : 0L) + completedBytes;
        showFileName(path);
        setProgressPercent((int) (completedBytes * 100.0 / totalSize));
        remainsText.setText(FileHelper.formatRemaining(0L));
        recordItem(category, size, path);
    }

    /**
     * Resets the progress bar when the view was found and marks the transfer finished, so back
     * presses end the activity. Then it builds the summary.
     */
    public void onTransferComplete() {
        if (progressBar!=null)
            progressBar.setProgress(0);
        finished = true;
        showCompleteView();
    }

    /**
     * Clamps to 0..100 before formatting, so 137 shows 100% and -5 shows 0%. Only the text view is
     * updated, not the progress bar.
     */
    private void setProgressPercent(int percent) {

        if (percent < 0) {
            percent = 0;
        }
        if (percent > 100) {
            percent = 100;
        }
        progressText.setText(String.format("%d%%", percent));
    }


    /**
     * Caches the host activity, sets the first title and hides the activity's button. Every later
     * activity call goes through this cached field.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (CloneClientActivity) getActivity();

        String title = getResString(R.string.progress_send_title);
        activity.setTitleText(title);
        activity.setButtonVisible(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired only once and reused when the fragment's view is
        // recreated. The reset of finished and cancelRequested below happens only on that first
        // inflation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_huanji_receive_progress, container, false);

            recvProgressLayout = (FrameLayout) rootView.findViewById(R.id.layout_recv_progress);
            completeLayout = (FrameLayout) rootView.findViewById(R.id.layout_complete);

            // Starts in the progress state: progress layout and stop button shown, summary layout
            // and finish button hidden.
            recvProgressLayout.setVisibility(View.VISIBLE);
            completeLayout.setVisibility(View.GONE);

            progressText = (TextView) rootView.findViewById(R.id.text_recv_progress);
            iconView = (ImageView) rootView.findViewById(R.id.img_recv_icon);
            fileNameText = (TextView) rootView.findViewById(R.id.text_recv_file);
            remainsText = (TextView) rootView.findViewById(R.id.text_recv_remains);
            stopButton = (LinearLayout) rootView.findViewById(R.id.btn_recv_stop);
            finishButton = (LinearLayout) rootView.findViewById(R.id.btn_recv_finish);
            progressBar = (ProgressBar) rootView.findViewById(R.id.img_progress_anm);
            stopButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.GONE);

            stopButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only raises the static StorageUtil.receiverStopped flag; this listener
                    // changes no views.
                    StorageUtil.receiverStopped = true;
                }
            });

            finishButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The result is set before finish() so that it reaches the caller.
                    // getCallingActivity is non-null only when this activity was started for a
                    // result, and its class name is then just logged.
                    Intent returnIntent = new Intent();
                    activity.setResult(Activity.RESULT_OK, returnIntent);
                    ComponentName activityname = activity.getCallingActivity();
                    if (activityname != null) {
                        String callActivity = activityname.getClassName();
                        Log.v(TAG, "Call Activity name: " + callActivity);
                    }
                    activity.finish();
                    // The transfer service is stopped in the same click, after finish() is
                    // requested.
                    activity.stopTransferService();
                }
            });

            finished = false;
            // Clears the stop flag in case an earlier stop press left it raised.
            StorageUtil.receiverStopped = false;
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Set on every start, so the activity's currentFragment refers to this instance while it
        // is started.
        activity.currentFragment = this;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    // 257: item started, 258: item progress, 259: item done
    final Handler handler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that creates the fragment, so
        // these messages are handled on that thread.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 257:
                    String category = (String) msg.obj;
                    break;
                case 258:
                    String filename = (String) msg.obj;

                    // arg1 is taken as the bytes of the current file so far, not a chunk, so
                    // nothing accumulates here, unlike onProgress; it is clamped to 0..arg2.
                    // Example: arg1 1572864 with arg2 3145728 gives percent 50. A 3 MB file counts
                    // as 1 unit, so the remaining display shows 1 * 50 / 100 = 0.
                    int current_size=msg.arg1;
                    if (current_size<0){
                        current_size=0;
                    }
                    int total_size=msg.arg2;
                    if(current_size>total_size){
                        current_size=total_size;
                    }
                    int percent = (int)((current_size * 100.0)/ total_size);
                    long totalMB = total_size < 1024 * 1024 * 2 ? 1 : total_size / (1024 * 1024 * 2);
                    long remainsSize = totalMB * (100 - percent) / 100;
                    fileNameText.setText(FileHelper.getNameFromPath(filename));
                    remainsText.setText(FileHelper.formatRemaining((int) remainsSize));
                    // The overall percent adds completedBytes and divides by the totalSize field;
                    // only values over 100 are capped here.
                    int total_percent=(int)(((current_size + completedBytes) * 100.0)/ totalSize);
                    if (total_percent>100)
                        total_percent=100;
                    progressText.setText(String.format("%d%%", total_percent));
                    break;
                case 259:
                    String fpath=(String)msg.obj;
                    // arg2 is the finished file's size; a negative value counts as zero, the same
                    // rule onFileReceived applies.
                    long doneSize = msg.arg2;
                    if (doneSize < 0) {
                        doneSize = 0;
                    }
                    completedBytes+=doneSize;
                    break;
                default:
                    break;
            }
        }
    };
}
