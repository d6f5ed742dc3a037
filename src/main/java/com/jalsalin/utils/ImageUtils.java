/*
 * Turns a picked image Uri into a local file path, and maps remote image URLs to fixed cache file
 * paths. getImageAbsolutePath tries file Uris directly, then the MediaStore DATA column, then
 * copies the content into the cache directory. getCachePathByUrl builds the same path for the same
 * url each time, creating the directory when needed.
 */
package com.jalsalin.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.jalsalin.DaqubaoApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片路径相关的工具方法。
 */
public class ImageUtils {

	/**
	 * 把图库返回的 Uri 换成本地文件路径：file:// 直接取路径；content:// 先查 MediaStore 的
	 * DATA 列，查不到（如文档类 Uri）时把内容复制到缓存目录再返回副本路径。失败时返回 null。
	 */
	public static String getImageAbsolutePath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			// Schemes other than file and content are not handled and give null.
			return null;
		}
		String path = queryDataColumn(context, uri);
		// A DATA path is used only if it names an existing regular file; otherwise the content is
		// copied.
		if (path != null && new File(path).isFile()) {
			return path;
		}
		return copyToCache(context, uri);
	}

	private static String queryDataColumn(Context context, Uri uri) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri,
					new String[]{MediaStore.Images.Media.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				// A cursor without the DATA column gives null, as does an empty cursor.
				return index < 0 ? null : cursor.getString(index);
			}
		} catch (Exception e) {
			// 提供者不支持 DATA 列
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Every failure, including a query that throws, ends here with null, so the caller falls
		// back to copying.
		return null;
	}

	private static String copyToCache(Context context, Uri uri) {
		// A millisecond timestamp in the name keeps repeated picks from overwriting each other;
		// the .jpg suffix is used whatever the content type is.
		File dest = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			// openInputStream can return null, which is treated as failure.
			if (in == null) {
				return null;
			}
			out = new FileOutputStream(dest);
			IoUtils.copy(in, out);
			return dest.getPath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Both streams are closed on every path, including the early null return and the
			// exception path.
			IoUtils.closeSilently(in, out);
		}
	}

	/**
	 * 远程图片在本地缓存中的文件路径（缓存目录 adsense 下，以 url 的 MD5 为文件名）。
	 * 同一个 url 总是得到同一个路径，下载和读取两处都用它。
	 */
	public static String getCachePathByUrl(String url) {
		File dir = new File(DaqubaoApplication.getInstance().getCacheDir(), "adsense");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// A null url is hashed as an empty string, so it shares a path with "".
		return new File(dir, StringUtils.md5(url == null ? "" : url)).getPath();
	}
}
