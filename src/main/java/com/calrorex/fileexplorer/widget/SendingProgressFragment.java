/*
 * Runs and displays a send of the categories checked in FileExplorerTabActivity through the
 * DataSender singleton. onCreateView clears StorageUtil.cancelRequested and calls startSending,
 * which runs the whole send on an AsyncTask thread. For each checked category, in a fixed order,
 * that thread sets totalSize, currentType and currentSent and then calls syncCategory.
 * ProgressHandler, created in onCreate on the main thread, reads those fields and updates the file
 * name, remaining time and percentage, and it accumulates per-type counts and byte sums. When the
 * background body returns, onSendFinished posts showCompleteView, which swaps to the summary
 * layout and lets Back close the activity.
 */
package com.calrorex.fileexplorer.widget;

import SyncDroid.SDProtocol;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.calrorex.fileexplorer.model.FileInfo;
import com.calrorex.fileexplorer.model.category.Category;
import com.calrorex.fileexplorer.util.FileHelper;
import com.galvador.panfone.R;
import com.galvador.syncdroid.FileUtils;
import com.galvador.syncdroid.StorageUtil;
import com.galvador.syncdroid.transfer.DataSender;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Must be hosted by a FileExplorerTabActivity, because onCreate casts getActivity() to it.
 * Implementing BackInterceptor lets interceptBack decide whether Back leaves the screen.
 */
public class SendingProgressFragment extends Fragment implements FileExplorerTabActivity.BackInterceptor
{
    public static final String TAG = SendingProgressFragment.class.getSimpleName();
    private FileExplorerTabActivity activity;
    private View rootView;
    private TextView progressText;
    private ImageView iconView;
    private TextView fileNameText;
    private TextView remainsText;
    private FrameLayout sendProgressLayout;
    private FrameLayout completeLayout;
    private LinearLayout stopButton;
    private LinearLayout finishButton;
    private ProgressBar progressBar;
    /**
     * Created in onCreate on the main thread, so the ProgressHandler it holds handles messages on
     * that thread, where views may be changed. startSending gives it to DataSender and also posts
     * its own 256 and 260 messages to it.
     */
    Handler handler;
    /**
     * Set only by showCompleteView. While it is false, interceptBack returns true and the finish
     * path is not taken.
     */
    boolean sendFinished = false;
    /**
     * Byte total of the category being sent. The background thread writes it just before each
     * syncCategory call, and ProgressHandler case 258 reads it as the denominator of the
     * percentage.
     */
    private long totalSize;
    private long musicTotal = 0;// 音乐文件总大小
    private long videoTotal = 0;
    private long photoTotal = 0;
    private long appTotal = 0;
    /**
     * Category being sent. Case 258 shows currentFileName as it is for Apk and passes it through
     * FileHelper.getNameFromPath for every other category.
     */
    private Category currentType = Category.All;
    String currentFileName;
    /**
     * Bytes already finished within the current category. It is zeroed when a category starts and
     * grown by each positive size in case 259. Case 258 adds the in-progress bytes to it to get
     * the category percentage.
     */
    private long currentSent = 0;

    /**
     * One count and byte-sum pair for each MsgType handled in accumulateStats. They only grow
     * during a send, and showCompleteView reads them to build the summary rows.
     */
    private long smsCount = 0;
    private long smsSize = 0;
    private long bookmarkCount = 0;
    private long bookmarkSize = 0;
    private long callLogCount = 0;
    private long callLogSize = 0;
    private long contactCount = 0;
    private long contactSize = 0;
    private long audioCount = 0;
    private long audioSize = 0;
    private long videoCount = 0;
    private long videoSize = 0;
    private long photoCount = 0;
    private long photoSize = 0;
    private long appCount = 0;
    private long appSize = 0;
    /**
     * Bytes of the item in flight, as last reported by case 258 and cleared by case 259. Together
     * with sentTotal it forms the total shown after a stop.
     */
    private long sentSize = 0;
    /**
     * Sum of every size reported in case 259 across all categories. Unlike currentSent, it also
     * takes sizes that are zero or negative.
     */
    private long sentTotal = 0;

    /**
     * Monitor for runInBackground, so the task bodies started by this instance run one at a time.
     */
    private ArrayList<Object> taskLock = new ArrayList<Object>();

    /**
     * Counts one finished item and its byte length under the matching type. MsgType values other
     * than the eight listed change nothing.
     */
    private void accumulateStats(SDProtocol.SDMHeader.MsgType type, long dataLen)
    {
        switch (type)
        {
            case SD_TYPE_SMS:
                smsCount++;
                smsSize += dataLen;
                break;
            case SD_TYPE_BOOKMARK:
                bookmarkCount++;
                bookmarkSize += dataLen;
                break;
            case SD_TYPE_CALLLOG:
                callLogCount++;
                callLogSize += dataLen;
                break;
            case SD_TYPE_CONTACT:
                contactCount++;
                contactSize += dataLen;
                break;
            case SD_TYPE_APP:
                appCount++;
                appSize += dataLen;
                break;
            case SD_TYPE_PHOTO:
                photoCount++;
                photoSize += dataLen;
                break;
            case SD_TYPE_AUDIO:
                audioCount++;
                audioSize += dataLen;
                break;
            case SD_TYPE_VIDEO:
                videoCount++;
                videoSize += dataLen;
                break;
        }
    }

    /**
     * Returns the media store ids (an app's uid for APKs) of the chosen files in the category's map
     * and writes their summed size into
     * totalSize[0] as an out-parameter. An empty map gives an empty array and a total of 0. Ids
     * follow the map's iteration order.
     */
    private long[] getIdsByType(Category type, long[] totalSize)
    {
        long[] list = null;

        HashMap<String, FileInfo> map = activity.getMapByCategory(type);

        list = new long[map.size()];

        Iterator iter = map.keySet().iterator();

        int i = 0;
        long tempSize = 0;
        while (iter.hasNext())
        {
            String key = (String) iter.next();
            FileInfo value = map.get(key);
            list[i++] = type == Category.Apk ? value.uid : value.categoryId;
            tempSize += value.fileSize;
        }
        totalSize[0] = tempSize;
        return list;
    }

    /**
     * Runs task on an AsyncTask worker while holding taskLock, then calls onSendFinished after the
     * lock is released. The completion view is therefore posted even when no category was checked,
     * but only if task returns without throwing. The task must not touch views directly, so it
     * goes through postToUiThread.
     */
    private void runInBackground(final Runnable task)
    {
        AsyncTask<Void, Void, Void> bgTask = new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    synchronized (taskLock)
                    {
                        task.run();
                    }
                    onSendFinished();
                    return null;
                }
            };
        bgTask.execute();
    }

    /**
     * Sets sendFinished, which switches interceptBack from blocking Back to closing the activity.
     * StorageUtil.cancelRequested is set by the Stop button, so here it selects the stopped title and
     * total. Fragment.getResources throws when the fragment is not attached, which is why the body
     * is wrapped and logged.
     */
    private void showCompleteView()
    {
        try
        {
            sendFinished = true;
            activity.setTitle(StorageUtil.cancelRequested ? getResources()
                    .getString(R.string.stopsend) : getResources().getString(
                    R.string.Sentfiles));
            sendProgressLayout.setVisibility(View.GONE);
            stopButton.setVisibility(View.GONE);
            completeLayout.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.VISIBLE);

            ((LinearLayout) rootView.findViewById(R.id.linear_complete_sms))
                    .setVisibility(View.GONE);
            ((LinearLayout) rootView.findViewById(R.id.linear_complete_bookmark))
                    .setVisibility(View.GONE);
            ((LinearLayout) rootView
                    .findViewById(R.id.linear_complete_callLog))
                    .setVisibility(View.GONE);
            ((LinearLayout) rootView.findViewById(R.id.linear_complete_contact))
                    .setVisibility(View.GONE);

            // The four text-category rows were hidden just above. Each reappears only if its
            // category was checked and at least one item finished, and textTotal sums the bytes of
            // each row that is shown.
            LinearLayout smsItem = (LinearLayout) rootView
                    .findViewById(R.id.linear_complete_sms);
            long textTotal = 0;
            if (activity.isCategoryChecked(Category.Sms) && smsCount > 0)
            {
                smsItem.setVisibility(View.VISIBLE);
                TextView smsCountText = (TextView) smsItem
                        .findViewById(R.id.text_sms_count);
                smsCountText.setText(String.valueOf(smsCount));
                textTotal += smsSize;
            }
            else
            {
                smsItem.setVisibility(View.GONE);
            }

            LinearLayout boormarkItem = (LinearLayout) rootView
                    .findViewById(R.id.linear_complete_bookmark);
            if (activity.isCategoryChecked(Category.Bookmark)
                    && bookmarkCount > 0)
            {
                boormarkItem.setVisibility(View.VISIBLE);
                TextView boormarkCountText = (TextView) boormarkItem
                        .findViewById(R.id.text_bookmark_count);
                boormarkCountText.setText(String.valueOf(bookmarkCount));
                textTotal += bookmarkSize;
            }
            else
            {
                boormarkItem.setVisibility(View.GONE);
            }

            LinearLayout callLogItem = (LinearLayout) rootView
                    .findViewById(R.id.linear_complete_callLog);
            if (activity.isCategoryChecked(Category.CallLog) && callLogCount > 0)
            {
                callLogItem.setVisibility(View.VISIBLE);
                TextView callLogCountText = (TextView) callLogItem
                        .findViewById(R.id.text_callLog_count);
                callLogCountText.setText(String.valueOf(callLogCount));
                textTotal += callLogSize;
            }
            else
            {
                callLogItem.setVisibility(View.GONE);
            }

            LinearLayout contactItem = (LinearLayout) rootView
                    .findViewById(R.id.linear_complete_contact);
            if (activity.isCategoryChecked(Category.Contact) && contactCount > 0)
            {
                contactItem.setVisibility(View.VISIBLE);
                TextView contactCountText = (TextView) contactItem
                        .findViewById(R.id.text_contact_count);
                contactCountText.setText(String.valueOf(contactCount));
                textTotal += contactSize;
            }
            else
            {
                contactItem.setVisibility(View.GONE);
            }

            // 应用

            LinearLayout appItem = (LinearLayout) rootView
                    .findViewById(R.id.linear_complete_app);
            // Media rows depend only on a non-zero count, not on whether the category was checked.
            if (appCount > 0)
            {
                appItem.setVisibility(View.VISIBLE);
                TextView AppNumText = (TextView) appItem
                        .findViewById(R.id.text_app_count);
                AppNumText.setText(String.valueOf(appCount));
                textTotal += appSize;
            }
            else
            {
                appItem.setVisibility(View.GONE);
            }
            // 照片

            LinearLayout photoItem = (LinearLayout) rootView
                    .findViewById(R.id.linear_complete_photo);
            if (photoCount > 0)
            {
                photoItem.setVisibility(View.VISIBLE);
                TextView PhotosNumText = (TextView) photoItem
                        .findViewById(R.id.text_photo_count);
                PhotosNumText.setText(String.valueOf(photoCount));
                textTotal += photoSize;
            }
            else
            {
                photoItem.setVisibility(View.GONE);
            }

            // Audio
            LinearLayout MusicItem = (LinearLayout) rootView
                    .findViewById(R.id.linear_complete_audio);
            if (audioCount > 0)
            {
                MusicItem.setVisibility(View.VISIBLE);
                TextView MusicNumText = (TextView) MusicItem
                        .findViewById(R.id.text_audio_count);
                MusicNumText.setText(String.valueOf(audioCount));
                textTotal += audioSize;
            }
            else
            {
                MusicItem.setVisibility(View.GONE);
            }
            // Video
            LinearLayout VideoItem = (LinearLayout) rootView
                    .findViewById(R.id.linear_complete_video);
            if (videoCount > 0)
            {
                VideoItem.setVisibility(View.VISIBLE);
                TextView VideoNumText = (TextView) VideoItem
                        .findViewById(R.id.text_video_count);
                VideoNumText.setText(String.valueOf(videoCount));
                textTotal += videoSize;
            }
            else
            {
                VideoItem.setVisibility(View.GONE);
            }

            TextView totalText = (TextView) rootView
                    .findViewById(R.id.text_complete_total);
            // After a stop, the total is every finished byte plus the partial item. For example,
            // items of 3 MB and 5 MB finished and 1 MB of a third sent before Stop gives 9 MB.
            // Otherwise the total is textTotal, the sum of the rows shown.
            totalText.setText(StorageUtil.cancelRequested ? FileUtils
                    .formatSize(sentSize + sentTotal) : FileUtils
                    .formatSize(textTotal));
        }
        catch (Exception e)
        {
            StorageUtil.logException(e, "showCompleteView");
            StorageUtil.appendLog("not attached to Activity");
            e.printStackTrace();
        }
    }

    /**
     * Called from the background send thread. The icon and title change is posted to the UI thread
     * because views and the activity title may only be changed there.
     */
    public void showIconAndTitle(final int iconId, final String title)
    {
        postToUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    iconView.setImageResource(iconId);
                    activity.setTitle(title);
                }
            });
    }

    /**
     * activity must already have been set by onCreate. Activity.runOnUiThread runs the Runnable at
     * once when called on the UI thread and queues it otherwise.
     */
    public void postToUiThread(Runnable run)
    {
        activity.runOnUiThread(run);
    }

    /**
     * Queues the full send on the background thread and returns at once, always with true. Each
     * call starts another send through the same DataSender instance, and taskLock keeps the sends
     * one after another.
     */
    public boolean startSending()
    {
        runInBackground(new Runnable()
            {
                @Override
                public void run()
                {

                    // setHandler gives the process-wide DataSender this fragment's
                    // ProgressHandler, whose cases 257 to 259 and 261 interpret the messages it
                    // receives.
                    DataSender sender = DataSender.getInstance(activity
                            .getContentResolver());
                    sender.setHandler(handler);

                    postToUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                            }
                        });
                    Message successMessage = new Message();
                    successMessage.what = 256;
                    handler.sendMessage(successMessage);
                    sender.sendSyncState(true);

                    try
                    {
                        // Pauses one second after sendSyncState(true) before the first category is
                        // sent. An interrupt only cuts the pause short.
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    // One-element out-parameter reused by every getIdsByType call below. Each
                    // media category reads categorySize[0] right after its own call.
                    long[] categorySize = new long[1];
                    // Categories are sent one after another in a fixed order: SMS, bookmarks, call
                    // log, contacts, apps, photos, audio, video. Each block sets currentType,
                    // currentSent and totalSize before syncCategory, so progress messages for that
                    // category are measured against its own total.
                    if (activity.isCategoryChecked(Category.Sms))
                    {
                        String title = getString(R.string.progress_send_title_send)
                                + " " + getString(R.string.option_sms);
                        showIconAndTitle(R.drawable.icon_send_sms, title);
                        currentType = Category.Sms;
                        currentSent = 0;
                        // Text categories take their total from getCategoryValue and pass null to
                        // syncCategory instead of an id array.
                        totalSize = (activity.getCategoryValue(Category.Sms));
                        sender.syncCategory(SDProtocol.SDMHeader.MsgType.SD_TYPE_SMS, null, totalSize);
                    }

                    if (activity.isCategoryChecked(Category.Bookmark))
                    {
                        String title = getString(R.string.progress_send_title_send)
                                + " " + getString(R.string.option_bookmark);
                        showIconAndTitle(R.drawable.icon_send_bookmark, title);
                        currentType = Category.Bookmark;
                        currentSent = 0;
                        totalSize = (activity.getCategoryValue(Category.Bookmark));
                        sender.syncCategory(SDProtocol.SDMHeader.MsgType.SD_TYPE_BOOKMARK, null, totalSize);
                    }

                    if (activity.isCategoryChecked(Category.CallLog))
                    {
                        String title = getString(R.string.progress_send_title_send)
                                + " " + getString(R.string.option_callLog);
                        showIconAndTitle(R.drawable.icon_send_calllog, title);
                        currentType = Category.CallLog;
                        currentSent = 0;
                        totalSize = activity.getCategoryValue(Category.CallLog);
                        sender.syncCategory(SDProtocol.SDMHeader.MsgType.SD_TYPE_CALLLOG, null, totalSize);
                    }

                    if (activity.isCategoryChecked(Category.Contact))
                    {
                        String title = getString(R.string.progress_send_title_send)
                                + " " + getString(R.string.option_contact);
                        showIconAndTitle(R.drawable.icon_send_contact, title);
                        currentType = Category.Contact;
                        currentSent = 0;
                        totalSize = (activity.getCategoryValue(Category.Contact));
                        sender.syncCategory(SDProtocol.SDMHeader.MsgType.SD_TYPE_CONTACT, null, totalSize);
                    }

                    // 应用
                    if (activity.isCategoryChecked(Category.Apk))
                    {
                        String title = getString(R.string.progress_send_title_send)
                                + " " + getString(R.string.option_apk);
                        showIconAndTitle(R.drawable.icon_send_app, title);
                        // Apps, photos, audio and video send the ids collected from the activity's
                        // selection map, with their summed file sizes as the total. An empty map
                        // still leads to a syncCategory call with an empty array and a total of 0.
                        long[] appIds = getIdsByType(Category.Apk,
                                categorySize);
                        currentType = Category.Apk;
                        currentSent = 0;
                        totalSize = categorySize[0];
                        appTotal = totalSize;
                        sender.syncCategory(SDProtocol.SDMHeader.MsgType.SD_TYPE_APP, appIds, totalSize);
                    }
                    // 照片
                    if (activity.isCategoryChecked(Category.Picture))
                    {
                        String title = getString(R.string.progress_send_title_send)
                                + " " + getString(R.string.option_photo);
                        showIconAndTitle(R.drawable.icon_send_photo, title);
                        long[] photoIds = getIdsByType(Category.Picture,
                                categorySize);
                        currentType = Category.Picture;
                        currentSent = 0;
                        totalSize = categorySize[0];
                        photoTotal = totalSize;
                        sender.syncCategory(SDProtocol.SDMHeader.MsgType.SD_TYPE_PHOTO, photoIds, totalSize);
                    }

                    // Audio
                    if (activity.isCategoryChecked(Category.Music))
                    {
                        String title = getString(R.string.progress_send_title_send)
                                + " " + getString(R.string.option_audio);
                        showIconAndTitle(R.drawable.icon_send_audio, title);
                        long[] musicIds = getIdsByType(Category.Music,
                                categorySize);
                        currentType = Category.Music;
                        currentSent = 0;

                        totalSize = categorySize[0];
                        musicTotal = totalSize;
                        sender.syncCategory(SDProtocol.SDMHeader.MsgType.SD_TYPE_AUDIO, musicIds, totalSize);

                    }
                    // Video
                    boolean videoSelected = activity.isCategoryChecked(Category.Video);
                    if (videoSelected)
                    {
                        System.out.println("Video bSelected:"
                                + videoSelected);
                        String title = getString(R.string.progress_send_title_send)
                                + " " + getString(R.string.option_video);
                        showIconAndTitle(R.drawable.icon_send_video, title);
                        long[] videoIds = getIdsByType(Category.Video,
                                categorySize);
                        currentType = Category.Video;
                        currentSent = 0;

                        totalSize = categorySize[0];
                        videoTotal = totalSize;
                        sender.syncCategory(SDProtocol.SDMHeader.MsgType.SD_TYPE_VIDEO, videoIds, totalSize);
                    }

                    // After the last category come message 260, sendSyncState(false), a two-second
                    // pause and then disconnect. The completion view follows from runInBackground
                    // once this body returns.
                    Message successMessage_delate_conn = new Message();
                    successMessage_delate_conn.what = 260;
                    handler.sendMessage(successMessage_delate_conn);

                    sender.sendSyncState(false);

                    try
                    {
                        Thread.sleep(2000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    sender.disconnect();
                }
            });
        // Runs on the calling thread right after the background task is queued. Because handler
        // messages are handled on that same main thread, the reset happens before any progress
        // update can be shown. The null check covers calls made before onCreateView has assigned
        // the bar.
        if (progressBar != null)
        {
            progressBar.setProgress(0);
        }

        return true;
    }

    /**
     * Static and holding the fragment through a WeakReference, so queued messages do not keep the
     * fragment reachable. It is built on the main thread in onCreate, so handleMessage runs there
     * and may update views.
     */
    static class ProgressHandler extends Handler
    {
        WeakReference<SendingProgressFragment> weak;

        ProgressHandler(SendingProgressFragment fragment)
        {
            weak = new WeakReference<SendingProgressFragment>(fragment);
        }

        @Override
        public void handleMessage(android.os.Message msg)
        {
            SendingProgressFragment instance = weak.get();
            switch (msg.what)
            {
                // close the screen
                case 261:
                    // Finishes the hosting activity only if the fragment is still reachable and
                    // attached.
                    if (null != instance && null != instance.getActivity())
                    {
                        instance.getActivity().finish();
                    }
                    break;
                // name of the file being sent
                case 257:
                    instance.currentFileName = (String) msg.obj;
                    break;
                // progress of the current file
                case 258:
                {
                    // arg1 and arg2 are ints, so larger values arrive in obj as a Long. A positive
                    // arg1 with a positive arg2 means obj is the file name. A positive arg1 with
                    // an arg2 of zero or less means obj holds the total. An arg1 of zero or less
                    // means obj holds the sent count, and arg2 stays as the total.
                    long numSent = msg.arg1;
                    long totalSize = msg.arg2;

                    if (numSent > 0)
                    {
                        if (totalSize > 0)
                        {
                            instance.currentFileName = (String) msg.obj;
                        }
                        else
                        {
                            totalSize = Long.valueOf((Long) msg.obj);
                        }
                    }
                    else
                    {
                        numSent = Long.valueOf((Long) msg.obj);
                    }

                    instance.sentSize = numSent;

                    // Remaining-time estimate: one unit per 2 MiB of the item, at least 1, scaled
                    // by the percentage still to send. For example, a 10 MiB item gives unit 5;
                    // with 5 MiB sent the percentage is 50, so secondLeft is 5 * 50 / 100 = 2 for
                    // FileHelper.formatRemaining.
                    long unit = totalSize < (1024 * 1024 * 2) ? 1 : totalSize / (1024 * 1024 * 2);

                    int secondLeft = (int) ((unit * (100 - (int) ((double) numSent
                            * 100.0 / (double) totalSize))) / 100);

                    instance.fileNameText
                            .setText(instance.currentType
                                    .equals(Category.Apk) ? instance.currentFileName : FileHelper
                                    .getNameFromPath(instance.currentFileName));

                    instance.remainsText.setText(FileHelper
                            .formatRemaining(secondLeft));

                    // The category percentage uses the fragment's totalSize, not the item's, and
                    // counts finished items in this category plus the bytes of the current one.
                    // For example, totalSize 100 MB, currentSent 40 MB and numSent 10 MB give 50%.
                    // Values over 100 are clamped, and negative ones are only printed.
                    int sendProgress = (int) ((double) (instance.currentSent + numSent) * 100.0 / (double) instance.totalSize);
                    if (sendProgress < 0)
                    {
                        System.out.println(sendProgress + "    numSent:" + numSent);
                    }
                    if (sendProgress > 100)
                    {
                        sendProgress = 100;
                    }
                    instance.progressText.setText(String.format("%d%%", sendProgress));
                }
                    break;
                // a category has been sent completely
                case 259:
                {
                    // Reports one finished item: arg1 is the MsgType number and arg2 its size. A
                    // negative arg2 means the size is carried in obj as a Long. The partial-item
                    // counter is cleared first, so a later stop does not count these bytes twice,
                    // since sentTotal now holds them.
                    long totalSize = msg.arg2;
                    instance.sentSize = 0;
                    if (totalSize < 0)
                    {
                        totalSize = Long.valueOf((Long) msg.obj);
                    }

                    SDProtocol.SDMHeader.MsgType type = SDProtocol.SDMHeader.MsgType.valueOf(msg.arg1);

                    instance.sentTotal += totalSize;
                    instance.accumulateStats(type, totalSize);

                    // Only positive sizes advance currentSent, so a zero or negative size cannot
                    // pull the category percentage down.
                    instance.currentSent += totalSize > 0 ? totalSize : 0;
                }
                    break;
            }
        }
    }

    /**
     * Called on the background thread after the send body. The null check on activity runs on the
     * UI thread just before showCompleteView.
     */
    public void onSendFinished()
    {
        postToUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (activity != null)
                    {
                        showCompleteView();
                    }
                }
            });
    }

    @Override
    public boolean interceptBack()
    {
        // Returns true while the send is running. Once sendFinished is set, it does the same as
        // the Finish button: it broadcasts the finish action, sets RESULT_OK with an empty Intent,
        // finishes the activity and returns false.
        if (sendFinished)
        {
            Intent intent = new Intent(
                    "com.anvsoft.syncdroid.FileSendingProgressFragment.broadCast");
            String s = "com.anvsoft.syncdroid.FileSendingProgressFragment.broadCast.finish";
            intent.putExtra("com.anvsoft.syncdroid.FileSendingProgressFragment.broadCast",
                    s);
            activity.sendBroadcast(intent);
            Intent data = new Intent();
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
            return false;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, because it creates the handler that startSending hands to
        // DataSender and stores the activity that every other method uses. The return view hidden
        // here is shown again in onDestroyView.
        handler = new ProgressHandler(this);
        activity = (FileExplorerTabActivity) getActivity();
        String title = getString(R.string.progress_send_title);
        activity.setTitle(title);
        activity.getReturnView().setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        rootView = inflater.inflate(
                R.layout.activity_huanji_sending_progress, container, false);
        sendProgressLayout = (FrameLayout) rootView
                .findViewById(R.id.layout_send_progress);
        completeLayout = (FrameLayout) rootView
                .findViewById(R.id.layout_complete);
        sendProgressLayout.setVisibility(View.VISIBLE);
        completeLayout.setVisibility(View.GONE);
        progressText = (TextView) rootView
                .findViewById(R.id.text_send_progress);
        iconView = (ImageView) rootView.findViewById(R.id.img_send_icon);
        fileNameText = (TextView) rootView.findViewById(R.id.text_send_file);
        remainsText = (TextView) rootView.findViewById(R.id.text_send_remains);
        stopButton = (LinearLayout) rootView.findViewById(R.id.btn_send_stop);
        finishButton = (LinearLayout) rootView
                .findViewById(R.id.btn_send_finish);
        progressBar = (ProgressBar) rootView.findViewById(R.id.img_progress_anm);

        // The progress layout and Stop button start visible. showCompleteView later swaps them for
        // the summary layout and the Finish button.
        stopButton.setVisibility(View.VISIBLE);
        finishButton.setVisibility(View.GONE);
        // Stop only raises StorageUtil.cancelRequested; onCreateView resets it to false before each send
        // starts.
        stopButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    StorageUtil.cancelRequested = true;
                }
            });
        finishButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(
                            "com.anvsoft.syncdroid.FileSendingProgressFragment.broadCast");
                    String s = "com.anvsoft.syncdroid.FileSendingProgressFragment.broadCast.finish";
                    intent.putExtra(
                            "com.anvsoft.syncdroid.FileSendingProgressFragment.broadCast",
                            s);
                    activity.sendBroadcast(intent);
                    Intent data = new Intent();
                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finish();
                }
            });
        // Cleared before startSending, so a stop left over from an earlier send neither ends this
        // one nor selects the stopped summary. Every view creation starts a new send.
        StorageUtil.cancelRequested = false;
        startSending();
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Restores the return view hidden in onCreate.
        activity.getReturnView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registers this fragment as the activity's current fragment each time the fragment
        // starts.
        activity.currentFragment = this;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }
}
