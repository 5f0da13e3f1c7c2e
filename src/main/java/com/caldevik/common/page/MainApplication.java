/*
 * On process start, stores the application context and this instance in static fields, creates the
 * one ExManager, and initializes Universal Image Loader with default settings and Fresco. The
 * static getters return null until onCreate has run.
 */
package com.caldevik.common.page;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MainApplication extends Application {
    private static Context mContext;
    private static MainApplication mApplication;
    private ExManager mExManager;

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = getApplicationContext();
        mExManager = new ExManager(mContext);
        // mApplication is assigned only after the ExManager exists, so getApplication() never
        // returns an instance whose getExManager() is still unset.
        mApplication = this;

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);

        Fresco.initialize(mContext);
    }

    public ExManager getExManager() {
        return mExManager;
    }

    public static Context getContext() {
        return  mContext;
    }

    public static MainApplication getApplication() {return mApplication;}
}
