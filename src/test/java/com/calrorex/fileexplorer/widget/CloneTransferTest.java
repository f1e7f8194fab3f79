/*
 * End-to-end Robolectric tests of a clone transfer in one JVM. FileExplorerTabActivity plays the
 * old phone, and CloneClientActivity with a real TransferService plays the new phone. setUp mounts
 * TableProvider under every authority the sender reads, seeds one bookmark and a 2 MB photo,
 * starts and binds TransferService, and registers a loopback client in WifiApAdmin.clientSockets
 * so the sender sends to this process. Both sides share the same providers and storage, so
 * outcomes are checked through the two completion summaries, the copied file and the provider's
 * row count. Transfers run on background threads, which is why settle sleeps between looper
 * drains.
 */
package com.calrorex.fileexplorer.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galvador.panfone.R;
import com.galvador.syncdroid.FileUtils;
import com.galvador.syncdroid.Phone;
import com.galvador.syncdroid.TableProvider;
import com.galvador.syncdroid.TransferService;
import com.zennora.WifiApAdmin;
import com.zennora.connection.DeviceInfo;
import com.zennora.connection.NetworkHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

/** The old phone sends what its user picks to the new phone's TcpServer, both in one run on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CloneTransferTest {

	/**
	 * The browser bookmarks table, served here by TableProvider.
	 */
	private static final Uri BOOKMARKS = Uri.parse("content://browser/bookmarks");
	private ContentResolver resolver;
	private File photo;
	private ServiceController<TransferService> receiverService;
	private CloneClientActivity receiver;
	private FileExplorerTabActivity sender;

	@Before
	public void setUp() throws Exception {
		Phone.prepare();
		// The same provider class backs each authority, so every category the sender reads has a
		// table.
		for (String authority : new String[] { "browser", "call_log", "sms", "mms", "mms-sms", "com.android.contacts", "media" }) {
			Robolectric.setupContentProvider(TableProvider.class, authority);
		}
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues bookmark = new ContentValues();
		bookmark.put("bookmark", 1);
		bookmark.put("title", "Example");
		bookmark.put("url", "http://example.org/");
		resolver.insert(BOOKMARKS, bookmark);
		photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/beach.jpg");
		photo.getParentFile().mkdirs();
		// The photo holds 2 × 1024 × 1024 = 2,097,152 zero bytes, large enough for the free-space
		// check in the last test to trip.
		Files.write(photo.toPath(), new byte[2 * 1024 * 1024]);
		ContentValues media = new ContentValues();
		// The MediaStore row points at the file and carries its size and "Camera" bucket, which is
		// what the photo category lists.
		media.put(MediaStore.MediaColumns.DATA, photo.getPath());
		media.put(MediaStore.MediaColumns.SIZE, photo.length());
		media.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, "Camera");
		resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media);

		// the new phone after the handshake: its TransferService listens, its clone screen listens to it
		receiverService = Robolectric.buildService(TransferService.class).create().startCommand(0, 1);
		// Binding to TransferService from any context now returns this very service's binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), TransferService.class), receiverService.get().onBind(null));
		receiver = Robolectric.buildActivity(CloneClientActivity.class).setup().get();
		receiver.startTransferService();
		// the old phone after the handshake: the new phone is its client
		DeviceInfo newPhone = new DeviceInfo();
		newPhone.setIp(NetworkHelper.ipToInt("127.0.0.1"));
		// The key is a new, unconnected Socket; the sender gets the new phone's loopback address
		// from the DeviceInfo value.
		WifiApAdmin.clientSockets.put(new Socket(), newPhone);
		sender = Robolectric.buildActivity(FileExplorerTabActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		// The receiving service is destroyed so it stops listening before the next test starts
		// another.
		receiverService.destroy();
	}

	/** Waits up to 30 s: the sender pauses 3 s around a transfer, as it does on a phone. */
	private static void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
		// 1500 rounds of 20 ms give the 30 s stated above, and the main looper is drained each
		// round.
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	private static boolean shown(android.app.Activity activity, int id) {
		View view = activity.findViewById(id);
		// A view that is missing counts as not shown.
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private int bookmarks() {
		// try-with-resources closes the cursor after counting.
		try (Cursor cursor = resolver.query(BOOKMARKS, null, null, null, null)) {
			return cursor.getCount();
		}
	}

	@Test
	public void pickedSmsBookmarkAndPhotoArriveWithProgressAndSummaries() throws Exception {
		Phone.addSms(resolver);
		// the new phone took the SMS role to receive messages; it gives it back to the one it had
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(sender.getPackageName());
		final ListView categories = (ListView) sender.findViewById(R.id.list_category);
		// The category list loads asynchronously; the wait ends once rows exist and the check area
		// shows.
		settle(() -> categories.getAdapter().getCount() > 0 && shown(sender, R.id.file_checkbox_area));
		ListAdapter rows = categories.getAdapter();
		// Row 1 is bookmarks, with the count reading selected out of total. The rows picked are 1,
		// 0 and 5, and the summaries show bookmarks, SMS and photos.
		View bookmarkRow = rows.getView(1, null, categories);
		assertEquals("(0/1)", text(bookmarkRow, R.id.file_count));
		bookmarkRow.findViewById(R.id.file_checkbox_area).performClick();
		rows.getView(0, null, categories).findViewById(R.id.file_checkbox_area).performClick();
		rows.getView(5, null, categories).findViewById(R.id.file_checkbox_area).performClick();
		assertEquals("(1/1)", text(rows.getView(5, null, categories), R.id.file_count));

		sender.findViewById(R.id.btn_confirm_send).performClick();
		// Both phones reach their completion layout, and their summaries count what was sent and
		// what arrived.
		settle(() -> shown(sender, R.id.layout_complete) && shown(receiver, R.id.layout_complete));
		assertEquals("1", text(sender.findViewById(R.id.linear_complete_bookmark), R.id.text_bookmark_count));
		assertEquals("1", text(sender.findViewById(R.id.linear_complete_photo), R.id.text_photo_count));
		assertEquals("1", text(receiver.findViewById(R.id.linear_complete_bookmark), R.id.text_bookmark_count));
		assertEquals("1", text(receiver.findViewById(R.id.linear_complete_photo), R.id.text_photo_count));
		assertEquals("1", text(receiver.findViewById(R.id.linear_complete_sms), R.id.text_sms_count));
		// The next started activity is the request that hands the SMS role back to
		// com.android.mms.
		Intent giveBack = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.android.mms", giveBack.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
		// both phones share one provider here: the receiver finds the bookmark and adds no copy
		assertEquals(1, bookmarks());

		// Tapping the photo summary lists the files received in that category.
		receiver.findViewById(R.id.linear_complete_photo).performClick();
		settle(() -> shown(receiver, R.id.file_path_list));
		ListView received = (ListView) receiver.findViewById(R.id.file_path_list);
		assertEquals(1, received.getAdapter().getCount());
		File copy = new File(((com.calrorex.fileexplorer.model.FileInfo) received.getAdapter().getItem(0)).filePath);
		// The copy sits at its own path but has the same length as the source.
		assertTrue(copy.exists() && !copy.equals(photo));
		assertEquals(photo.length(), copy.length());

		// Clicking a received file opens it with ACTION_VIEW on its file URI.
		received.performItemClick(received.getChildAt(0), 0, 0);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(copy), view.getData());
		// Select-all shows the delete bar. Confirming deletes only the received copy and empties
		// the list, while the original stays.
		receiver.findViewById(R.id.select_all_recevied_files_checkbox).performClick();
		assertTrue(shown(receiver, R.id.delete_operation_bar));
		receiver.findViewById(R.id.button_delete_confirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(copy.exists());
		assertTrue(photo.exists());
		assertEquals(0, received.getAdapter().getCount());
	}

	@Test
	public void newPhonesStopEndsTheSendAndBothSummariesShowWhatArrived() throws Exception {
		// A second, 1 KB photo means the photo row now covers two files.
		File second = new File(photo.getParentFile(), "dunes.jpg");
		Files.write(second.toPath(), new byte[1024]);
		ContentValues media = new ContentValues();
		media.put(MediaStore.MediaColumns.DATA, second.getPath());
		media.put(MediaStore.MediaColumns.SIZE, second.length());
		media.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, "Camera");
		resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media);
		final ListView categories = (ListView) sender.findViewById(R.id.list_category);
		settle(() -> categories.getAdapter().getCount() > 0 && shown(sender, R.id.file_checkbox_area));
		categories.getAdapter().getView(5, null, categories).findViewById(R.id.file_checkbox_area).performClick();

		sender.findViewById(R.id.btn_confirm_send).performClick();
		// The stop button appears on the new phone once receiving is under way, and the stop is
		// pressed there.
		settle(() -> shown(receiver, R.id.btn_recv_stop));
		receiver.findViewById(R.id.btn_recv_stop).performClick();
		settle(() -> shown(sender, R.id.layout_complete) && shown(receiver, R.id.layout_complete));
		// The old phone's title switches to the stopped-send text, and each side counts one photo.
		assertEquals(sender.getString(R.string.stopsend), text(sender.getWindow().getDecorView(), R.id.title_text));
		assertEquals("1", text(sender.findViewById(R.id.linear_complete_photo), R.id.text_photo_count));
		assertEquals("1", text(receiver.findViewById(R.id.linear_complete_photo), R.id.text_photo_count));
	}

	@Test
	public void sendRefusesNothingAndTooMuchAndStops() throws Exception {
		final ListView categories = (ListView) sender.findViewById(R.id.list_category);
		settle(() -> categories.getAdapter().getCount() > 0 && shown(sender, R.id.file_checkbox_area));
		// Sending with nothing picked only shows a toast.
		sender.findViewById(R.id.btn_confirm_send).performClick();
		assertEquals(sender.getString(R.string.select_at_least_one), ShadowToast.getTextOfLatestToast());

		ListAdapter rows = categories.getAdapter();
		// Tapping the info area opens the photo category in the fragment container, where the
		// first item is picked.
		rows.getView(5, null, categories).findViewById(R.id.file_info_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		CategoryFragment photos = (CategoryFragment) sender.getFragmentManager().findFragmentById(R.id.fragment_container);
		photos.getListView().performItemClick(null, 0, 0);
		// Back: the framework Activity pops the fragment (Robolectric's shadow would only finish)
		sender.getFragmentManager().popBackStackImmediate();
		assertEquals("(1/1)", text(rows.getView(5, null, categories), R.id.file_count));
		// The total shown equals the one photo's size.
		assertEquals(FileUtils.formatSize(photo.length()), text(sender.getWindow().getDecorView(), R.id.text_mb_all));

		// The first check area found is the select-all control: both rows become full.
		sender.findViewById(R.id.file_checkbox_area).performClick();
		assertEquals("(1/1)", text(rows.getView(1, null, categories), R.id.file_count));
		assertEquals("(1/1)", text(rows.getView(5, null, categories), R.id.file_count));
		long apps = 0;
		for (com.calrorex.fileexplorer.model.FileInfo app : sender.getAppList()) {
			apps += app.fileSize;
		}
		// After select-all, the total also includes the sizes of every entry in getAppList.
		assertEquals(FileUtils.formatSize(1 + photo.length() + apps), text(sender.getWindow().getDecorView(), R.id.text_mb_all));

		// SMS is picked too: the new phone must take the SMS role first
		ShadowToast.reset();
		sender.findViewById(R.id.btn_confirm_send).performClick();
		settle(() -> ShadowToast.getLatestToast() != null);
		assertEquals(sender.getString(R.string.change_defaultSMS_Galvador), ShadowToast.getTextOfLatestToast());
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(sender.getPackageName());

		// the new phone has 1 MB free for the 2 MB picked
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 256, 256);
		ShadowToast.reset();
		sender.findViewById(R.id.btn_confirm_send).performClick();
		settle(() -> ShadowToast.getLatestToast() != null);
		// The message compares the full-width colon literally.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(sender.getString(R.string.free_space) + "：1MB"));

		// 500000 available blocks are about 2 GB, so this send goes ahead.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		sender.findViewById(R.id.btn_confirm_send).performClick();
		// Stopping from the old phone also leads to the completion layout with the stopped-send
		// title, and the photo summary stays hidden.
		settle(() -> shown(sender, R.id.btn_send_stop));
		sender.findViewById(R.id.btn_send_stop).performClick();
		settle(() -> shown(sender, R.id.layout_complete));
		assertEquals(sender.getString(R.string.stopsend), text(sender.getWindow().getDecorView(), R.id.title_text));
		assertFalse(shown(sender, R.id.linear_complete_photo));
		// The finish button closes the sender's screen.
		sender.findViewById(R.id.btn_send_finish).performClick();
		assertTrue(sender.isFinishing());
	}
}
