/*
 * Builds the app's single Model lazily on the first getModel call, feeding it the subclass's feed
 * URLs, ticker index and VIP auth URL, and returns that same instance afterwards.
 */
package com.dalvavan.torchlib.activity;

import android.app.Application;

import com.dalvavan.torchlib.model.Model;
import com.dalvavan.torchlib.model.ResourceListener;

public abstract class ModelApplication extends Application implements ResourceListener {

    private Model mModel;

    public Model getModel() {
        if (mModel == null) {
            mModel = new Model(getApplicationContext(),
                    getStringArray$feed_urls(),
                    getInteger$ticker_index(),
                    getString$vip_auth_url());
        }

        return mModel;
    }
}
