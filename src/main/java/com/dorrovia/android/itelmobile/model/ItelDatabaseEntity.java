/*
 * Base type for objects stored through a ContentResolver. Each subclass supplies its column values
 * and its save and delete logic. The async variants run those same methods inside an AsyncTask
 * handed to AsyncUtils.execute, so they do not return results or report completion to the caller.
 * context and id are transient, so Gson neither writes nor reads them.
 */
package com.dorrovia.android.itelmobile.model;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.dorrovia.android.itelmobile.util.log.ItelLogger;
import com.dorrovia.android.itelmobile.utils.AsyncUtils;

public abstract class ItelDatabaseEntity {

  protected static final ItelLogger log = ItelLogger.getLogger();

  /**
   * Both are transient so JSON conversion ignores them. An object built from JSON has neither
   * until they are set.
   */
  protected transient Context context;
  protected transient Long id;

  protected ItelDatabaseEntity(Context context) {
    this.context = context;
  }

  public abstract ContentValues getContentValues();

  public abstract void save();

  /**
   * save runs in doInBackground, off the calling thread. Any exception it throws surfaces on the
   * worker thread rather than to the caller.
   */
  public void saveAsync() {
    //noinspection unchecked
    AsyncUtils.execute(new AsyncTask<Void, Void, Void>() {
      @Override protected Void doInBackground(Void... params) {
        save();
        return null;
      }
    }, new Void[0]);
  }

  protected void saveOnlySelf() {
    // Hook for subclasses; does nothing by default.

  }

  public void saveOnlySelfAsync() {
    //noinspection unchecked
    AsyncUtils.execute(new AsyncTask<Void, Void, Void>() {
      @Override protected Void doInBackground(Void... params) {
        saveOnlySelf();
        return null;
      }
    }, new Void[0]);
  }

  public abstract void delete();

  public void deleteAsync() {
    //noinspection unchecked
    AsyncUtils.execute(new AsyncTask<Void, Void, Void>() {
      @Override protected Void doInBackground(Void... params) {
        delete();
        return null;
      }
    }, new Void[0]);
  }

  public Context getContext() {
    return context;
  }

  public void setContext(Context context) {
    this.context = context;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

}
