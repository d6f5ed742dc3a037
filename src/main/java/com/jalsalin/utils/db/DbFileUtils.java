/*
 * Copies the data.db database bundled in the app's assets into the app's databases directory,
 * using the same file name DatabaseUtils opens. copyAssetsFile first resolves the data directory.
 * It then uses isOverride to decide whether to keep an existing copy, and finally streams the
 * asset across.
 */
package com.jalsalin.utils.db;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.jalsalin.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 从asset里取得静态数据库，并复制到本地
 *
 */
public class DbFileUtils {

// 把asset目录下的data.db文件拷贝到应用数据目录/databases/data.db
    private Context ctx = null;
    private String assetName = "data.db";

    private String dbPath;
    private String dbSubPath = "/databases/data.db";


    public DbFileUtils(Context ctx) {
        this.ctx = ctx;
    }


    public void copyAssetsFile(boolean isOverride) {
        // Used only when looking up the package's ApplicationInfo fails.
        String dataDir = "/data/data/com.jalsalin";
        PackageManager packageManager = ctx.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(ctx.getPackageName(), 0);
            dataDir = applicationInfo.dataDir;
        } catch (Exception e) {
            e.printStackTrace();
        }

        dbPath = dataDir + dbSubPath;
        File fileOut = new File(dbPath);

        if (!fileOut.getParentFile().exists()) {
            fileOut.getParentFile().mkdirs();
        }
        // An existing file is kept when isOverride is false; otherwise it is deleted, so the copy
        // starts from an empty file.
        if (fileOut.exists()) {
            if (!isOverride)
                return;
            fileOut.delete();
        }

        InputStream assetsDB = null;
        OutputStream dbOut = null;
        try {
            assetsDB = ctx.getAssets().open(assetName);

            dbOut = new FileOutputStream(dbPath);

            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream; a
            // 3000-byte asset takes reads of 1024, 1024 and 952 bytes.
            while ((length = assetsDB.read(buffer)) > 0) {
                dbOut.write(buffer, 0, length);
            }

            dbOut.flush();
        } catch (Exception e) {
            Log.i("copy", e.toString());
            // A half-copied database is not left behind.
            fileOut.delete();
        } finally {
            IoUtils.closeSilently(assetsDB, dbOut);
        }
    }

}
