/*
 * Reads one Android system property by running getprop and taking the first output line, with
 * stderr merged in; empty output gives an empty string. The reader is closed and the process
 * destroyed in finally, even when starting or reading throws, and those IOExceptions reach the
 * caller.
 */
package com.dalvatia.android.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SystemProperties {

  public static String read(String key) throws IOException {
    Process process = null;
    BufferedReader reader = null;
    String value;
    try {
      process = new ProcessBuilder().command("/system/bin/getprop", key).redirectErrorStream(true).start();
      reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      value = reader.readLine();
      if (value == null) {
        value = "";
      }
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (final IOException ioe) {
          Log.e("DALVATIA", "", ioe);
        }
      }
      if (process != null) {
        process.destroy();
      }
    }
    return value;
  }

}
