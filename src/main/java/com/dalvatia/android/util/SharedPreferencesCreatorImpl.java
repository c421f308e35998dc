/*
 * Implements the preference contract over the app's default SharedPreferences. Each call looks the
 * store up again, resolves the string resource id to its key through the held Context, and then
 * either reads with the caller's default or writes one value. Nothing is cached here.
 */
package com.dalvatia.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.StringRes;
import androidx.preference.PreferenceManager;

public class SharedPreferencesCreatorImpl implements SharedPreferencesCreator {

  private final Context context;

  public SharedPreferencesCreatorImpl(Context context) {
    this.context = context;
  }

  @Override
  public SharedPreferences getSharedPreferences() {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }

  @Override
  public Boolean getBoolean(@StringRes int keyId, Boolean defaultValue) {
    // The Boolean default is unboxed into the primitive parameter of SharedPreferences.getBoolean,
    // so a null default throws NullPointerException; the same holds for a null value passed to
    // createBoolean.
    return getSharedPreferences().getBoolean(context.getResources().getString(keyId), defaultValue);
  }

  @Override
  public long getLong(@StringRes int keyId, long defaultValue) {
    return getSharedPreferences().getLong(context.getResources().getString(keyId), defaultValue);
  }

  @Override
  public int getInt(@StringRes int keyId, int defaultValue) {
    return getSharedPreferences().getInt(context.getResources().getString(keyId), defaultValue);
  }

  @Override
  public String getString(@StringRes int keyId, String defaultValue) {
    return getSharedPreferences().getString(context.getResources().getString(keyId), defaultValue);
  }

  @Override
  public void createString(@StringRes int keyId, String initialValue) {
    // Writes overwrite any stored value. apply() updates the in-memory store at once and saves to
    // disk in the background, so a following get sees the new value without waiting.
    getSharedPreferences().edit().putString(context.getResources().getString(keyId), initialValue).apply();
  }

  @Override
  public void createBoolean(@StringRes int keyId, Boolean initialValue) {
    getSharedPreferences().edit().putBoolean(context.getResources().getString(keyId), initialValue).apply();
  }

  @Override
  public void createLong(@StringRes int keyId, long initialValue) {
    getSharedPreferences().edit().putLong(context.getResources().getString(keyId), initialValue).apply();
  }

  @Override
  public void createInt(@StringRes int keyId, int initialValue) {
    getSharedPreferences().edit().putInt(context.getResources().getString(keyId), initialValue).apply();
  }

}
