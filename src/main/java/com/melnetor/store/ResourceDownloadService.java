/*
 * Downloads a sticker pack's zip on its own worker thread, unpacks it into the app's resource
 * folder, registers the pack with EmojiDataSource under a category, and then reports the result to
 * the caller's Handler. Each open connection sits in mConns while its download runs, so stop() can
 * disconnect all of them at once. A download counts as installed only if its connection is still
 * in that list after unzipping, so a stop() that lands mid-download turns the result into a
 * failure.
 */
package com.melnetor.store;

import android.os.Handler;
import android.os.Message;

import com.melnetor.emoji.EmojiDataSource;
import com.melnetor.hz.amusedface.AppConfig;
import com.melnetor.store.download.CacheFileUtils;
import com.melnetor.util.Util;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The store's download service, one per process. A sticker pack's zip (top folder = the pack's key) is unpacked
 * into RES_PATH/emoji and the pack is put first in its category. stop() ends the downloads in progress.
 */
public class ResourceDownloadService {
	/**
	 * Kept apart from the screens' MSG_LOADED value, so one handler switch can tell a finished
	 * download from a finished list load.
	 */
	public static final int MSG_DOWNLOAD_DONE = 0x2002;

	private static ResourceDownloadService sInstance = null;

	/**
	 * Connections of the downloads now running. Download threads and stop() share this list, so
	 * every access locks on the list itself.
	 */
	private List<HttpURLConnection> mConns = new ArrayList<HttpURLConnection>();

	public static synchronized ResourceDownloadService getInstance() {
		if (sInstance == null)
			sInstance = new ResourceDownloadService();
		return sInstance;
	}

	/** Downloads on a new thread; then sends MSG_DOWNLOAD_DONE to h, arg1 = 1 when installed, 0 when not. */
	public void download(final OnlineResource res, final LocalCategory cate, final Handler h) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ok = false;
				HttpURLConnection conn = null;
				InputStream in = null;
				try {
					conn = (HttpURLConnection) new URL(res.getDownloadPath()).openConnection();
					synchronized (mConns) {
						mConns.add(conn);
					}
					if (conn.getResponseCode() == 200) {
						in = new BufferedInputStream(conn.getInputStream());
						CacheFileUtils.unZipFile(in, AppConfig.RES_PATH + "/emoji");
						synchronized (mConns) {
							// remove returns false when stop() has already cleared the list, so a
							// stopped download reports failure even if its files were unpacked.
							ok = mConns.remove(conn);
						}
					}
					if (ok) {
						EmojiDataSource.getInstance().ensureCategory(cate.mSlug, cate.mName);
						EmojiDataSource.getInstance().addEmoji(res.mKey, 0, cate.mSlug);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					Util.closeSilently(in);
					if (conn != null)
						conn.disconnect();
					// Takes the connection out again on the exception path; when it was already
					// removed this does nothing.
					synchronized (mConns) {
						mConns.remove(conn);
					}
				}
				// Sent on every path, including after an exception, with res as obj so the
				// receiver knows which pack finished.
				Message.obtain(h, MSG_DOWNLOAD_DONE, ok ? 1 : 0, 0, res).sendToTarget();
			}
		}).start();
	}

	public void stop() {
		synchronized (mConns) {
			for (HttpURLConnection conn : mConns)
				conn.disconnect();
			mConns.clear();
		}
	}
}
