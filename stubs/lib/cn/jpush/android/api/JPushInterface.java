// Stand-in for the JPush client's JPushInterface (not the real SDK): keeps alias and tags of this device in memory.
package cn.jpush.android.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 推送服务替身：记录初始化、别名和标签，并写日志。
 */
public class JPushInterface {

    private static final String TAG = "JPushInterface";

    private static boolean sInited;
    private static String sAlias;
    private static final Set<String> sTags = new LinkedHashSet<>();

    /**
     * 检查显示推送通知的权限，缺少时写日志
     */
    public static void requestPermission(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "permission missing: " + Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    public static synchronized void init(Context context) {
        sInited = true;
        Log.i(TAG, "init " + context.getPackageName());
    }

    public static synchronized void setAlias(Context context, int sequence, String alias) {
        if (!sInited) {
            Log.w(TAG, "setAlias before init, sequence " + sequence);
            return;
        }
        // This stub keeps the alias in memory and writes a log line; the JPush SDK sends it to its
        // server and reports the result asynchronously under the given sequence.
        sAlias = alias;
        Log.i(TAG, "alias=" + sAlias + ", sequence " + sequence);
    }

    public static synchronized void setTags(Context context, int sequence, Set<String> tags) {
        if (!sInited) {
            Log.w(TAG, "setTags before init, sequence " + sequence);
            return;
        }
        sTags.clear();
        sTags.addAll(tags);
        Log.i(TAG, "tags=" + sTags + ", sequence " + sequence);
    }

    public static synchronized void cleanTags(Context context, int sequence) {
        if (!sInited) {
            Log.w(TAG, "cleanTags before init, sequence " + sequence);
            return;
        }
        sTags.clear();
        Log.i(TAG, "tags cleaned, sequence " + sequence);
    }
}
