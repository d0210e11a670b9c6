/*
 * STAND-IN for the parts of a device that Robolectric does not bring: the installed WebView
 * package that Capacitor checks, and the MediaStore provider that DownloadManager asks to create the
 * public Downloads folder. einrichten() sets both up before MainActivity starts; the start driver
 * and the tests call it alike.
 */
package geraet;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public final class Geraet {
    private Geraet() {
    }

    public static void einrichten() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Robolectric.setupContentProvider(Medien.class, MediaStore.AUTHORITY);
    }

    /** MediaStore: creates the public folder that a download is saved to. */
    public static class Medien extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if (extras != null && extras.getString(MediaStore.MediaColumns.RELATIVE_PATH) != null) {
                Environment.getExternalStoragePublicDirectory(extras.getString(MediaStore.MediaColumns.RELATIVE_PATH)).mkdirs();
            }
            return null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
