/*
 * Copies a raw resource into the app's private files directory under the given name and returns
 * that file, so callers get a real path. An existing copy is reused until it is more than 30 days
 * old or has no modification time.
 */
package com.dalvatia.android.util;

import android.content.Context;
import android.util.Log;

import androidx.annotation.RawRes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class ResourceUtils {

  public static File loadResource(Context context, @RawRes int resourceId, String filename) {
    File file = new File(context.getFilesDir() + "/" + filename);
    // The L suffixes keep this in long arithmetic: 30 days is 2,592,000,000 ms, which would
    // overflow an int.
    if (!file.exists() || file.lastModified() == 0 || (new Date().getTime() - file.lastModified()) > (1000L * 3600L * 24L * 30L)) {
      InputStream is = context.getResources().openRawResource(resourceId);
      FileOutputStream os = null;
      try {
        os = new FileOutputStream(file);
        byte[] buffer = new byte[1024];
        int nBytes;
        while ((nBytes = is.read(buffer)) > 0) {
          os.write(buffer, 0, nBytes);
        }
      } catch (Exception exc) {
        // A failed copy is logged and its partial file removed, so the next call copies it again.
        Log.e("", "", exc);
        file.delete();
      } finally {
        try {
          is.close();
          if (os != null) {
            os.close();
          }
        } catch (IOException ioe) {
          Log.e("", "", ioe);
        }
      }
    }
    return file;
  }

}
