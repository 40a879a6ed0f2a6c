/*
 * Downloads an update package over HTTP into the file at Contents.apkpath and reports progress to
 * DownloadController. On a complete download it stores the size, version and path in
 * DownloadSharedPreferences, and it may launch the installer. run holds the ApkUtil object's lock
 * for the whole transfer, so two threads sharing that object never write at the same time.
 * createRandomAccessFile must run before download because it opens the file and positions it. The
 * finally block takes the url off DownloadExcutor's list whatever the outcome.
 */
package com.welretra.taojibijiashenqi.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welretra.taojibijiashenqi.Contents;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * 下载线程
 *
 */
public class DownloadThread implements Runnable {
	/**
	 * Package being fetched: its url, size, vcode and offset drive the request, the completeness
	 * check and the stored preferences, and the object is also the lock in run.
	 */
	ApkUtil apk = null;
	/**
	 * Set only when download reads exactly apk.size bytes; run writes the preferences and may
	 * install only when it is true.
	 */
	private boolean download = false;
	private RandomAccessFile randomAccessFile;
	private DownloadSharedPreferences dsp = null;
	private File apkFile;
	private Context mAppContext = null;

	public DownloadThread(ApkUtil apk, Context context) {
		this.apk = apk;
		dsp = DownloadSharedPreferences.getInstance(context);
		mAppContext = context.getApplicationContext();
	}

	@Override
	public void run() {
		System.out.println("DownloadThread run");
		DownloadController.getController().notifyController(apk,
				DownloadStatus.WAIT_DOWNLOAD, mAppContext);// 通知回调
		try {
			// A second DownloadThread built with the same ApkUtil object waits here until this one
			// finishes.
			synchronized (apk) {// apk作为同步锁
				// result in createRandomAccessFile is never set, so it returns false and the
				// download always runs; an exception thrown while preparing the file jumps to the
				// catch.
				if (!createRandomAccessFile()) {
					download(randomAccessFile);
					// Closed again in finally; RandomAccessFile.close has no effect when the file
					// is already closed.
					close(randomAccessFile);
				}
				// UpdateOperation compares these three values with the server's vcode and size to
				// decide whether the package is already present and can be installed from
				// installurl.
				if (download) {
					DownloadSharedPreferences.getInstance(mAppContext)
							.putStringValue("downloadedsize",
									String.valueOf(apk.size));
					DownloadSharedPreferences.getInstance(mAppContext)
							.putStringValue("downloadedversion", apk.vcode);
					DownloadSharedPreferences.getInstance(mAppContext)
							.putStringValue("installurl", apkFile.getPath());
					// Installs on its own only when the update dialog or goUpdate has set
					// shownotify.
					if (DownloadSharedPreferences.getInstance(mAppContext)
							.getBooleanValue("shownotify")) {
						installAPK();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(randomAccessFile);
			// Runs after the lock is released, whether the download succeeded, failed or threw.
			DownloadExcutor.getInstance().removeDownloadingList(apk.url);// 移除下载列表
		}
	}

	/**
	 * Creates the directory and replaces any existing file with an empty one. Opens it in "rwd"
	 * mode so each write reaches storage synchronously, then seeks to apk.offset. Resets
	 * downloadedsize and downloadedversion to "0" so that an interrupted download never matches
	 * the server values.
	 */
	Boolean createRandomAccessFile() throws FileNotFoundException, IOException {
		boolean result = false;
		apkFile = new File(Contents.apkpath);
		File filedownload = new File(Contents.apkdir);
		if (!filedownload.exists()) {
			filedownload.mkdirs();
		}
		if (apkFile.exists()) {
			apkFile.delete();
			apkFile.createNewFile();
		}
		randomAccessFile = new RandomAccessFile(apkFile, "rwd");
		// Must follow file creation, since it changes the permissions of apkFile's path.
		setPermission();
		randomAccessFile.seek(apk.offset);
		DownloadSharedPreferences.getInstance(mAppContext).putStringValue(
				"downloadedsize", "0");
		DownloadSharedPreferences.getInstance(mAppContext).putStringValue(
				"downloadedversion", "0");
		return result;
	}

	/**
	 * Opens a GET request with a 30-second connect timeout and a 10-second read timeout, and
	 * connects before returning.
	 */
	HttpURLConnection createConnection(ApkUtil apk) throws IOException,
			ProtocolException {
		URL url = new URL(apk.url);
		HttpURLConnection connection = (HttpURLConnection) url
				.openConnection();
		connection.setConnectTimeout(30000);// 连接请求时间，如果超过，将会抛出一个异常
		connection.setReadTimeout(10000);// 读取数据的时间，如果超过，将会抛出一个异常，代表连接已经建立
		connection.setRequestMethod("GET");
		connection.setDoInput(true);
		connection.connect();
		return connection;
	}

	void download(RandomAccessFile randomAccessFile) {// 下载流程
		HttpURLConnection connection = null;
		InputStream ins = null;
		try {
			connection = createConnection(apk);// connection不会为null
			// The status code is not inspected; for error statuses getInputStream throws, which
			// lands in the catch as DOWNLOAD_FAILED.
			connection.getResponseCode();
			ins = connection.getInputStream();
			int length = -1;
			byte[] buffer = new byte[10240];
			long size = 0;
			// Reads in 10 KB chunks. Each chunk advances apk's offset and sends a DOWNLOADING
			// notification, so listeners see progress per chunk.
			while ((length = ins.read(buffer)) != -1) {
				randomAccessFile.write(buffer, 0, length);
				size += length;
				apk.addOffset(length);// 偏移量
				DownloadController.getController().notifyController(apk,
						DownloadStatus.DOWNLOADING, mAppContext);// 通知回调
			}
			// size counts only the bytes read in this run, not apk.offset; for example, a
			// 5000000-byte package is valid only if this stream delivered exactly 5000000 bytes.
			if (size == apk.size) {
				download = true;
				DownloadController.getController().notifyController(apk,
						DownloadStatus.DOWNLOAD_VALID, mAppContext);// 通知回调...
			} else {
				DownloadController.getController().notifyController(apk,
						DownloadStatus.DOWNLOAD_FAILED, mAppContext);// 通知回调...
			}
			System.out.println("download size=" + size);
			System.out.println("apk size=" + apk.size);
		} catch (Exception e) {
			DownloadController.getController().notifyController(apk,
					DownloadStatus.DOWNLOAD_FAILED, mAppContext);// 通知回调(下载失败)
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			close(ins);
		}
	}

	/**
	 * Accepts null, and logs and swallows an IOException so cleanup in a finally block cannot
	 * throw.
	 */
	private void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void installAPK() {
		try {
			String path = apkFile.getPath();
			Uri u = Uri.parse("file://" + path);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(u, "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mAppContext.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up android.os.FileUtils by reflection and invokes every declared method named
	 * setPermissions with the path, the mode and -1, -1; any exception is logged and the download
	 * goes on.
	 */
	private void setPermission() {// 反射出FileUtils的setPermissions方法

		try {
			int perms = 0644; // rw-r--r--
			Class<?> clazz = Class.forName("android.os.FileUtils");
			Object sysProperties = clazz.newInstance();
			Method[] meth = clazz.getDeclaredMethods();
			for (int i = 0; i < meth.length; i++) {
				if (meth[i].getName().equals("setPermissions")) {
					meth[i]
							.invoke(sysProperties, apkFile.getPath(), perms, -1,
									-1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
