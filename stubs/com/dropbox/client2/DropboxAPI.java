// Stand-in for the Dropbox Core SDK v1, which no registry serves: only the members this app calls.
// The account's files live in a local folder (AndroidAuthSession.getRoot()); remote paths are
// relative to it.
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DropboxAPI {

	/** A file or folder, with the folder's children when they were asked for. */
	public static class Entry {
		public String path;
		public boolean isDir;
		public List<Entry> contents;

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	/** The account: its name and its quota and use in bytes. */
	public static class Account {
		public String displayName;
		public long quota;
		public long quotaNormal;
		public long quotaShared;
	}

	private final AndroidAuthSession session;

	public DropboxAPI(AndroidAuthSession session) {
		this.session = session;
	}

	public AndroidAuthSession getSession() {
		return session;
	}

	private File file(String path) throws DropboxException {
		if (!session.isLinked()) {
			throw new DropboxException("unauthorized");
		}
		return new File(session.getRoot(), path);
	}

	private static Entry entry(File file, String path) {
		Entry entry = new Entry();
		entry.path = path;
		entry.isDir = file.isDirectory();
		return entry;
	}

	/**
	 * Ignores hash and rev and silently cuts the listing at fileLimit children, while the Dropbox
	 * service answers a folder with more entries than the limit with an error.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		File file = file(path);
		if (!file.exists()) {
			throw new DropboxException("not found: " + path);
		}
		Entry entry = entry(file, path);
		File[] children = file.listFiles();
		if (list && children != null) {
			entry.contents = new ArrayList<Entry>();
			for (int i = 0; i < children.length && i < fileLimit; i++) {
				entry.contents.add(entry(children[i], path + "/" + children[i].getName()));
			}
		}
		return entry;
	}

	public Entry putFileOverwrite(String path, InputStream input, long length, ProgressListener listener)
			throws DropboxException {
		File file = file(path);
		file.getParentFile().mkdirs();
		try (OutputStream output = new FileOutputStream(file)) {
			copy(input, output, length, listener);
		} catch (IOException e) {
			throw new DropboxException(e.getMessage());
		}
		return entry(file, path);
	}

	public Entry getFile(String path, String rev, OutputStream output, ProgressListener listener)
			throws DropboxException {
		File file = file(path);
		try (InputStream input = new FileInputStream(file)) {
			copy(input, output, file.length(), listener);
		} catch (IOException e) {
			throw new DropboxException(e.getMessage());
		}
		return entry(file, path);
	}

	public void delete(String path) throws DropboxException {
		File file = file(path);
		if (!file.exists()) {
			throw new DropboxException("not found: " + path);
		}
		deleteTree(file);
	}

	public Account accountInfo() throws DropboxException {
		File root = file("");
		root.mkdirs();
		Account account = new Account();
		// The name is the folder's path and the quota the disk's size, not the account data
		// Dropbox returns; quotaShared stays 0.
		account.displayName = root.getAbsolutePath();
		account.quota = root.getTotalSpace();
		account.quotaNormal = size(root);
		return account;
	}

	private static void copy(InputStream input, OutputStream output, long length, ProgressListener listener)
			throws IOException {
		byte[] buffer = new byte[8192];
		long done = 0;
		int n;
		while ((n = input.read(buffer)) > 0) {
			output.write(buffer, 0, n);
			done += n;
			if (listener != null) {
				listener.onProgress(done, length);
			}
		}
	}

	private static long size(File file) {
		File[] children = file.listFiles();
		if (children == null) {
			return file.length();
		}
		long total = 0;
		for (File child : children) {
			total += size(child);
		}
		return total;
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}
}
