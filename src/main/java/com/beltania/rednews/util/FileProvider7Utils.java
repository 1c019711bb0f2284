/*
 * Returns a content URI through the "<package>.fileprovider" authority on API 24 and above, and a
 * plain file URI below that.
 */
package com.beltania.rednews.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Android 7.0 起文件需通过 FileProvider 分享
 */
public class FileProvider7Utils {

    public static Uri getUriForFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }
}
