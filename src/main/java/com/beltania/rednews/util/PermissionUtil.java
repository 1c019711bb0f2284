/*
 * Shows a dialog asking the user to turn on storage permission; its positive button opens this
 * app's page in the system settings.
 */
package com.beltania.rednews.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class PermissionUtil {

    /**
     * 权限被永久拒绝时，提示到设置里打开
     */
    public static void showNormalDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle("权限申请")
                .setMessage("需要存储权限才能正常使用，请在设置中打开")
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The "package:" URI built from the context's package name opens the
                        // details screen for this app itself.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.getPackageName(), null));
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
