/*
 * Exercises the PC's file requests: explorer listing, reading, writing, renaming and deleting;
 * listing, uploading and deleting audio, pictures, videos and apps; and counting, checking and
 * backing up a chat database. Uploads follow one three-frame sequence throughout: param1 0 carries
 * the name and size, 1 carries a data chunk answered with PART_SUCCESS, and 2 carries the target
 * and is answered with the saved file's unique info. The file lands asynchronously, so tests wait
 * on it with Phone.await. explorer() builds explorer headers by hand because they need an error
 * code and a device path, mediaFile() writes a file and registers it in a MediaStore table, and
 * rows() counts a table.
 */
package com.galvador.syncdroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import SyncDroid.SDProtocol.SDMAndroidEnumChunk;
import SyncDroid.SDProtocol.SDMApp;
import SyncDroid.SDProtocol.SDMAudio;
import SyncDroid.SDProtocol.SDMGeneralFile;
import SyncDroid.SDProtocol.SDMHeader;
import SyncDroid.SDProtocol.SDMHeader.ErrType;
import SyncDroid.SDProtocol.SDMHeader.MsgType;
import SyncDroid.SDProtocol.SDMHeader.OptType;
import SyncDroid.SDProtocol.SDMItemUniqueInfo;
import SyncDroid.SDProtocol.SDMPhoto;
import SyncDroid.SDProtocol.SDMVideo;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.galvador.syncdroid.apps.MessageFactory;
import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PcFilesTest extends PcSyncTestBase {

	/**
	 * The header takes the body's length as its size (0 for a null body) along with p1 and p3; the
	 * device path is set only when given, and a null body sends no bytes.
	 */
	private void explorer(OptType opt, ErrType error, long p1, long p3, String deviceFilePath, GeneratedMessage body)
			throws Exception {
		byte[] bytes = body == null ? null : body.toByteArray();
		SDMHeader.Builder header = MessageFactory.buildHeader(SDMHeader.MsgFlag.Req, MsgType.SD_TYPE_FILE_EXPLORER, opt, error, 0,
				bytes == null ? 0 : bytes.length, p1, 0, p3);
		if (deviceFilePath != null) {
			header.setDeviceFilePath(deviceFilePath);
		}
		pc.send(header.build(), bytes);
	}

	private static SDMGeneralFile file(String path) {
		return SDMGeneralFile.newBuilder().setFilePathName(path).build();
	}

	@Test
	public void fileExplorerListsReadsWritesRenamesAndDeletes() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Docs");
		new File(dir, "sub").mkdirs();
		Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes());

		// The Docs folder holds sub and a.txt, so the listing comes as one chunk of two nodes,
		// followed by a separate ALL_SUCCESS frame.
		explorer(OptType.SDM_GET, ErrType.SUCCESS, 0, 0, dir.getPath(), null);
		assertEquals(2, SDMAndroidEnumChunk.parseFrom(pc.read().body).getFileNodesCount());
		assertEquals(ErrType.ALL_SUCCESS, pc.read().header.getNError());

		// The first GET_ONE names the file and gets its metadata, 5 bytes for "hello"; each
		// following PART_SUCCESS request pulls the next reply, first the data and then a frame
		// with nParam1 2, after which ALL_SUCCESS ends the read.
		explorer(OptType.SDM_GET_ONE, ErrType.SUCCESS, 0, 0, null, file(new File(dir, "a.txt").getPath()));
		assertEquals(5, SDMGeneralFile.parseFrom(pc.read().body).getFileSize());
		explorer(OptType.SDM_GET_ONE, ErrType.PART_SUCCESS, 0, 0, null, null);
		assertEquals(ByteString.copyFromUtf8("hello"), SDMGeneralFile.parseFrom(pc.read().body).getBtData());
		explorer(OptType.SDM_GET_ONE, ErrType.PART_SUCCESS, 0, 0, null, null);
		assertEquals(2, pc.read().header.getNParam1());
		assertEquals(ErrType.ALL_SUCCESS, pc.read().header.getNError());

		explorer(OptType.SDM_CREATE_FOLDER, ErrType.SUCCESS, 0, 0, null, file(new File(dir, "made").getPath()));
		pc.read();
		assertTrue(new File(dir, "made").isDirectory());

		String upload = new File(dir, "b.txt").getPath();
		// The opening frame gets no reply of its own; only the data chunk is answered, which is
		// why one read follows two sends.
		explorer(OptType.SDM_ADD, ErrType.SUCCESS, 0, 1, null,
				SDMGeneralFile.newBuilder().setFileName("b.txt").setFilePathName(upload).setFileSize(3).build());
		explorer(OptType.SDM_ADD, ErrType.SUCCESS, 1, 20, null,
				SDMGeneralFile.newBuilder().setBtData(ByteString.copyFromUtf8("abc")).setBtDataLen(3).build());
		assertEquals(ErrType.PART_SUCCESS, pc.read().header.getNError());
		explorer(OptType.SDM_ADD, ErrType.SUCCESS, 2, 0, null, file(upload));
		assertEquals(upload, SDMItemUniqueInfo.parseFrom(pc.read().body).getUniqueInfo());
		assertTrue(Phone.await(() -> new File(upload).exists()));
		assertArrayEquals("abc".getBytes(), Files.readAllBytes(new File(upload).toPath()));

		// A rename gives the new name in the device path and the old full path in the body.
		explorer(OptType.SDM_UPDATE, ErrType.SUCCESS, 0, 0, "c.txt", SDMItemUniqueInfo.newBuilder().setUniqueInfo(upload).build());
		assertEquals(ErrType.SUCCESS, pc.read().header.getNError());
		assertTrue(new File(dir, "c.txt").exists());

		// A folder is deleted by a path in the body, while SDM_DELETE takes its path from the
		// header's device path.
		explorer(OptType.SDM_DELETE_FOLDER, ErrType.SUCCESS, 0, 0, null, file(new File(dir, "made").getPath()));
		assertEquals(ErrType.ALL_SUCCESS, pc.read().header.getNError());
		explorer(OptType.SDM_DELETE, ErrType.SUCCESS, 0, 0, new File(dir, "sub").getPath(), null);
		pc.read();
		assertFalse(new File(dir, "made").exists());
		assertFalse(new File(dir, "sub").exists());
	}

	@Test
	public void resumedUploadToAMissingFolderKeepsTheSavedFileOfAnotherSize() throws Exception {
		// notes.txt already exists in StorageUtil.getFilePath() with 3 bytes, and the upload names
		// a missing Gone folder with 5 bytes.
		File kept = new File(StorageUtil.getFilePath(), "notes.txt");
		Files.write(kept.toPath(), "old".getBytes());
		String asked = new File(Environment.getExternalStorageDirectory(), "Gone/notes.txt").getPath();
		explorer(OptType.SDM_ADD, ErrType.SUCCESS, 0, 1, null,
				SDMGeneralFile.newBuilder().setFileName("notes.txt").setFilePathName(asked).setFileSize(5).build());
		explorer(OptType.SDM_ADD, ErrType.SUCCESS, 1, 20, null,
				SDMGeneralFile.newBuilder().setBtData(ByteString.copyFromUtf8("newer")).setBtDataLen(5).build());
		assertEquals(ErrType.PART_SUCCESS, pc.read().header.getNError());
		explorer(OptType.SDM_ADD, ErrType.SUCCESS, 2, 0, null, file(asked));
		final File saved = new File(SDMItemUniqueInfo.parseFrom(pc.read().body).getUniqueInfo());
		// Because the existing notes.txt has a different size, the upload is saved as notes_1.txt,
		// and the old file keeps its "old" content.
		assertEquals("notes_1.txt", saved.getName());
		assertTrue(Phone.await(() -> saved.length() == 5));
		assertArrayEquals("old".getBytes(), Files.readAllBytes(kept.toPath()));
	}

	/**
	 * Fills the columns the audio, image and video listers read, so a single helper serves all
	 * three tables; the file is written first, so SIZE matches its real length.
	 */
	private File mediaFile(String folder, String name, String content, Uri table) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes());
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getPath());
		values.put(MediaStore.MediaColumns.TITLE, name);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.MediaColumns.DATE_MODIFIED, 1000L);
		values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, folder);
		values.put(MediaStore.Audio.AudioColumns.ALBUM, "Album");
		values.put(MediaStore.Audio.AudioColumns.ALBUM_ID, 1);
		values.put(MediaStore.Audio.AudioColumns.ARTIST, "Artist");
		values.put(MediaStore.MediaColumns.DURATION, 1000);
		values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".png") ? "image/png" : "application/octet-stream");
		values.put(MediaStore.MediaColumns.DATE_ADDED, 1000L);
		values.put(MediaStore.MediaColumns.DATE_TAKEN, 1000L);
		values.put(MediaStore.MediaColumns.WIDTH, 4);
		values.put(MediaStore.MediaColumns.HEIGHT, 4);
		values.put(MediaStore.MediaColumns.ORIENTATION, 0);
		resolver.insert(table, values);
		return file;
	}

	private int rows(Uri table) {
		try (Cursor cursor = resolver.query(table, null, null, null, null)) {
			return cursor.getCount();
		}
	}

	@Test
	public void audioIsListedUploadedAndDeleted() throws Exception {
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		File song = mediaFile("Music", "song.mp3", "la la", table);

		// SDM_GET_COUNT replies with one frame per item and then a frame whose nParam2 holds the
		// count, here 1.
		pc.send(MsgType.SD_TYPE_AUDIO, OptType.SDM_GET_COUNT, 0, 0, 0, null);
		assertEquals(song.getPath(), SDMAudio.parseFrom(pc.read().body).getPathName());
		assertEquals(1, pc.read().header.getNParam2());

		String upload = new File(song.getParent(), "new.mp3").getPath();
		pc.send(MsgType.SD_TYPE_AUDIO, OptType.SDM_ADD, 0, 0, 2,
				SDMAudio.newBuilder().setTitle("new.mp3").setPathName(upload).setFileSize(2).build());
		pc.send(MsgType.SD_TYPE_AUDIO, OptType.SDM_ADD, 1, 0, 20,
				SDMAudio.newBuilder().setData(ByteString.copyFromUtf8("do")).setDataLen(2).build());
		assertEquals(ErrType.PART_SUCCESS, pc.read().header.getNError());
		pc.send(MsgType.SD_TYPE_AUDIO, OptType.SDM_ADD, 2, 0, 0, SDMAudio.newBuilder().setPathName(upload).build());
		assertEquals(upload, SDMItemUniqueInfo.parseFrom(pc.read().body).getUniqueInfo());
		assertTrue(Phone.await(() -> new File(upload).exists()));
		assertArrayEquals("do".getBytes(), Files.readAllBytes(new File(upload).toPath()));

		// Deleting by path must remove both the file and its MediaStore row, leaving the table
		// empty.
		pc.send(MsgType.SD_TYPE_AUDIO, OptType.SDM_DELETE, 0, 0, 1, SDMItemUniqueInfo.newBuilder().setUniqueInfo(song.getPath()).build());
		pc.read();
		assertFalse(song.exists());
		assertEquals(0, rows(table));
	}

	@Test
	public void cancelledUploadLeavesNoPartialFile() throws Exception {
		String upload = new File(Environment.getExternalStorageDirectory(), "Music/cut.mp3").getPath();
		pc.send(MsgType.SD_TYPE_AUDIO, OptType.SDM_ADD, 0, 0, 2,
				SDMAudio.newBuilder().setTitle("cut.mp3").setPathName(upload).setFileSize(4).build());
		pc.send(MsgType.SD_TYPE_AUDIO, OptType.SDM_ADD, 1, 0, 20,
				SDMAudio.newBuilder().setData(ByteString.copyFromUtf8("do")).setDataLen(2).build());
		assertEquals(ErrType.PART_SUCCESS, pc.read().header.getNError());
		// Received data is kept under the target path plus .tmp until the upload ends.
		assertTrue(new File(upload + ".tmp").exists());
		// This overload carries ErrType.CANCEL in the header; the phone echoes CANCEL and removes
		// both the .tmp and the final file.
		pc.send(MsgType.SD_TYPE_AUDIO, OptType.SDM_ADD, ErrType.CANCEL, 0, 0, 0, null);
		assertEquals(ErrType.CANCEL, pc.read().header.getNError());
		assertFalse(new File(upload + ".tmp").exists());
		assertFalse(new File(upload).exists());
	}

	@Test
	public void picturesAreListedUploadedAndDeleted() throws Exception {
		Uri table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		File picture = mediaFile("Pictures", "cat.png", "", table);
		// The empty file registered above is then overwritten with a real 4x4 PNG encoding.
		Files.write(picture.toPath(), png.toByteArray());

		pc.send(MsgType.SD_TYPE_PICTURE, OptType.SDM_GET_COUNT, 0, 0, 0, null);
		assertEquals(picture.getPath(), SDMPhoto.parseFrom(pc.read().body).getPath());
		assertEquals(1, pc.read().header.getNParam2());

		String upload = new File(picture.getParent(), "dog.png").getPath();
		pc.send(MsgType.SD_TYPE_PICTURE, OptType.SDM_ADD, 0, 0, 2,
				SDMPhoto.newBuilder().setTitle("dog.png").setPath(upload).setFileSize(3).build());
		pc.send(MsgType.SD_TYPE_PICTURE, OptType.SDM_ADD, 1, 0, 20,
				SDMPhoto.newBuilder().setData(ByteString.copyFromUtf8("woof".substring(0, 3))).setDataLen(3).build());
		assertEquals(ErrType.PART_SUCCESS, pc.read().header.getNError());
		pc.send(MsgType.SD_TYPE_PICTURE, OptType.SDM_ADD, 2, 0, 0, SDMPhoto.newBuilder().setPath(upload).build());
		assertEquals(upload, SDMItemUniqueInfo.parseFrom(pc.read().body).getUniqueInfo());
		assertTrue(Phone.await(() -> new File(upload).length() == 3));

		pc.send(MsgType.SD_TYPE_PICTURE, OptType.SDM_DELETE, 0, 0, 1, SDMItemUniqueInfo.newBuilder().setUniqueInfo(picture.getPath()).build());
		pc.read();
		assertFalse(picture.exists());
		assertEquals(0, rows(table));
	}

	@Test
	public void videosAreListedUploadedAndDeleted() throws Exception {
		Uri table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		File clip = mediaFile("Movies", "clip.mp4", "frames", table);

		pc.send(MsgType.SD_TYPE_VIDEO, OptType.SDM_GET_COUNT, 0, 0, 0, null);
		assertEquals(clip.getPath(), SDMVideo.parseFrom(pc.read().body).getVideoPath());
		assertEquals(1, pc.read().header.getNParam2());

		String upload = new File(clip.getParent(), "new.mp4").getPath();
		pc.send(MsgType.SD_TYPE_VIDEO, OptType.SDM_ADD, 0, 0, 2,
				SDMVideo.newBuilder().setVideoTitle("new.mp4").setVideoPath(upload).setVideoFileSize(2).build());
		pc.send(MsgType.SD_TYPE_VIDEO, OptType.SDM_ADD, 1, 0, 20,
				SDMVideo.newBuilder().setVideoData(ByteString.copyFromUtf8("mv")).setVideoDataLen(2).build());
		assertEquals(ErrType.PART_SUCCESS, pc.read().header.getNError());
		pc.send(MsgType.SD_TYPE_VIDEO, OptType.SDM_ADD, 2, 0, 0, SDMVideo.newBuilder().setVideoPath(upload).build());
		assertEquals(upload, SDMItemUniqueInfo.parseFrom(pc.read().body).getUniqueInfo());
		assertTrue(Phone.await(() -> new File(upload).length() == 2));

		pc.send(MsgType.SD_TYPE_VIDEO, OptType.SDM_DELETE, 0, 0, 1, SDMItemUniqueInfo.newBuilder().setUniqueInfo(clip.getPath()).build());
		pc.read();
		assertFalse(clip.exists());
		assertEquals(0, rows(table));
	}

	@Test
	public void appsAreListedFoundAndReceived() throws Exception {
		File apk = new File(Environment.getExternalStorageDirectory(), "notes.apk");
		Files.write(apk.toPath(), "PK-apk".getBytes());
		PackageInfo notes = new PackageInfo();
		notes.packageName = "com.example.notes";
		notes.versionName = "1.2";
		notes.applicationInfo = new ApplicationInfo();
		notes.applicationInfo.packageName = notes.packageName;
		notes.applicationInfo.nonLocalizedLabel = "Notes";
		notes.applicationInfo.sourceDir = notes.applicationInfo.publicSourceDir = apk.getPath();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(notes);

		pc.send(MsgType.SD_TYPE_APP, OptType.SDM_GET_COUNT, 0, 0, 0, null);
		SDMApp listed = SDMApp.parseFrom(pc.read().body);
		assertEquals("Notes", listed.getAppLabel());
		// 6 is the length of "PK-apk", so the listed size comes from the file at the package's
		// sourceDir.
		assertEquals(6, listed.getAppFileSize());
		assertEquals(1, pc.read().header.getNParam2());

		pc.send(MsgType.SD_TYPE_APP, OptType.SDM_FIND, 0, 0, 0, SDMApp.newBuilder().setAppPackageName("com.example.notes").build());
		assertEquals("1.2", SDMApp.parseFrom(pc.read().body).getAppVersionName());

		// An app upload gives no path: the saved file is named from the label, so "Game" is saved
		// as Game.apk.
		pc.send(MsgType.SD_TYPE_APP, OptType.SDM_ADD, 0, 1, 0, SDMApp.newBuilder().setAppLabel("Game").setAppFileSize(3).build());
		pc.send(MsgType.SD_TYPE_APP, OptType.SDM_ADD, 1, 1, 20,
				SDMApp.newBuilder().setAppData(ByteString.copyFromUtf8("apk")).setAppDataLen(3).build());
		assertEquals(ErrType.PART_SUCCESS, pc.read().header.getNError());
		pc.send(MsgType.SD_TYPE_APP, OptType.SDM_ADD, 2, 1, 0, SDMApp.newBuilder().setAppLabel("Game").build());
		final File saved = new File(SDMItemUniqueInfo.parseFrom(pc.read().body).getUniqueInfo());
		assertEquals("Game.apk", saved.getName());
		assertTrue(Phone.await(() -> saved.length() == 3));
	}

	@Test
	public void whatsAppChatsAreCountedCheckedAndBackedUp() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		// A two-row chat_list table under the app's directory makes the count request report 2.
		File db = new File(root, StorageUtil.appDirName + "/whatsApp/databases/msgstore.db");
		db.getParentFile().mkdirs();
		SQLiteDatabase chats = SQLiteDatabase.openOrCreateDatabase(db, null);
		chats.execSQL("CREATE TABLE chat_list (_id INTEGER PRIMARY KEY, key_remote_jid TEXT)");
		chats.execSQL("INSERT INTO chat_list (key_remote_jid) VALUES ('a'), ('b')");
		chats.close();
		// An empty backup file in the folder that the check looks at is enough for it to report
		// the chats as backed up.
		File backup = new File(root, "WhatsApp/Databases/msgstore.db.crypt12");
		backup.getParentFile().mkdirs();
		backup.createNewFile();

		pc.send(MsgType.SD_TYPE_WhatsApp, OptType.SDM_GET_COUNT, 0, 0, 0, null);
		assertEquals(2, pc.read().header.getNParam2());

		pc.send(MessageFactory.buildHeader(SDMHeader.MsgFlag.Req, MsgType.SD_TYPE_WhatsApp, OptType.SDM_CHECK, ErrType.SUCCESS)
				.setOfficalWABackuped(false).build(), null);
		assertTrue(pc.read().header.getOfficalWABackuped());
		pc.send(MessageFactory.buildHeader(SDMHeader.MsgFlag.Req, MsgType.SD_TYPE_WhatsApp, OptType.SDM_CHECK, ErrType.SUCCESS)
				.setOfficalWAIsSystemApp(false).build(), null);
		assertFalse(pc.read().header.getOfficalWAIsSystemApp());

		// Backup frames keep arriving until ALL_SUCCESS; each frame with nParam1 0 counts as one
		// file and is acknowledged with SUCCESS, so the phone sends the next one.
		pc.send(MsgType.SD_TYPE_WhatsApp, OptType.SDM_GET, 0, 0, 0, null);
		PcPeer.Frame frame = pc.read();
		int files = 0;
		while (frame.header.getNError() != ErrType.ALL_SUCCESS) {
			if (frame.header.getNParam1() == 0) {
				files++;
				pc.send(MsgType.SD_TYPE_WhatsApp, OptType.SDM_GET, ErrType.SUCCESS, 0, 0, 0, null);
			}
			frame = pc.read();
		}
		assertTrue(files > 0);
	}
}
