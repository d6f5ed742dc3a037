/*
 * Downsamples an image so its long side is at most MAX_SIDE and stores it as a JPEG. It works in
 * two decode passes, the first reading only the bounds. The encoded bytes are kept in memory
 * before dest is opened, so dest may be the source file.
 */
package com.jalsalin.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片压缩：上传前把图片缩小并存为 JPEG。
 */
public class PictureUtil {

	/** 压缩后长边不超过的像素数 */
	private static final int MAX_SIDE = 1280;
	private static final int JPEG_QUALITY = 80;

	/**
	 * 读取 srcPath 的图片，按 2 的幂缩小到长边不超过 MAX_SIDE，以 JPEG 写入 dest（覆盖）。
	 * srcPath 与 dest 可以是同一个文件；源文件不存在或无法解码时不做任何事。
	 */
	public static void compressFile(String srcPath, File dest) {
		if (srcPath == null || dest == null || !new File(srcPath).isFile()) {
			return;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		int sample = 1;
		// Doubles the sample size until the long side fits; e.g. 4000 by 3000 gives 4000, 2000,
		// then 1000 at sample 4, so about 1000 by 750. If the bounds decode fails, the sizes are
		// negative and sample stays 1.
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		// A file that cannot be decoded leaves dest untouched.
		if (bitmap == null) {
			return;
		}
		// 先压到内存，再写文件，这样源和目标可以是同一个文件
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		// The bitmap's pixels are released once the JPEG bytes are in memory.
		bitmap.recycle();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(dest);
			// Write errors are only printed; the method still returns normally.
			out.writeTo(fos);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IoUtils.closeSilently(fos);
		}
	}
}
