/*
 * Declares typed reads and overwriting writes on one SharedPreferences store. Every key is given
 * as a string resource id, so the key text lives in resources and reads and writes for one id use
 * the same key.
 */
package com.dalvatia.android.util;

import android.content.SharedPreferences;

import androidx.annotation.StringRes;

public interface SharedPreferencesCreator {

  SharedPreferences getSharedPreferences();

  Boolean getBoolean(@StringRes int keyId, Boolean defaultValue);

  long getLong(@StringRes int keyId, long defaultValue);

  int getInt(@StringRes int keyId, int defaultValue);

  String getString(@StringRes int keyId, String defaultValue);

  void createString(@StringRes int keyId, String initialValue);

  void createBoolean(@StringRes int keyId, Boolean initialValue);

  void createLong(@StringRes int keyId, long initialValue);

  void createInt(@StringRes int keyId, int initialValue);
}
