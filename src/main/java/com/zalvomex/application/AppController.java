/*
 * Application subclass that keeps a process-wide static instance and hands out shared services,
 * each created lazily on first request and then cached. These are the app preferences, two
 * separate Volley request queues, a Picasso instance with a 50 MB memory cache, and the EPG
 * database helper. onCreate sets the static instance and starts a Mint session tagged with the
 * device MAC address and username. populateImage ties the Picasso pieces together: it tries the
 * cache first, then the network.
 */
package com.zalvomex.application;

import android.content.SharedPreferences;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.zalvomex.activity.FullscreenActivity;
import com.zalvomex.database.EpgDatabaseHelper;
import com.zalvomex.utils.Helper;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;
import com.splunk.mint.Mint;
import com.squareup.picasso.Callback;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

/**
 * Aplikacijski controller i singleton
 */
public class AppController extends MultiDexApplication {

    /**
     * 52428800 bytes is 50 × 1024 × 1024, the size of Picasso's in-memory LruCache.
     */
    private static final int CACHE_SIZE = 52428800;	//50 MB
    private static final int CACHE_MAX_AGE = 432000;	//5 days
    private static AppController mInstance;

    private RequestQueue mRequestQueue;
    private RequestQueue mImageRequestQueue;
    private SharedPreferences appPreferences;
    private Picasso picassoInstance;
    private EpgDatabaseHelper epgDbh;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // getInstance returns null until this line runs, so code that runs before onCreate cannot
        // use the shared services.
        mInstance = this;

        Mint.initAndStartSession(AppController.this, "MINT_API_KEY");
        // Attaches these values to every Mint report for this session.
        Mint.addExtraData("macAddress", Helper.getMacAdress(this));
        Mint.addExtraData("username", SharedPreferencesHelper.getUserUsername());

        Mint.enableLogging(true);
        Mint.setLogging(600);
    }

    public static AppController getInstance() {
        return mInstance;
    }

    /**
     * Opens the private "userApplicationPreferences" file once and returns the same object on
     * later calls.
     */
    public SharedPreferences getAppSharedPreferences()
    {
        if(appPreferences == null)
        {
            appPreferences = getSharedPreferences("userApplicationPreferences", MODE_PRIVATE);
        }
        return appPreferences;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {

            mRequestQueue = Volley.newRequestQueue(this);
        }
        return mRequestQueue;
    }

    /**
     * This is a separate Volley queue from getRequestQueue, so requests added through
     * addToImageRequestQueue are dispatched apart from those added through addToRequestQueue.
     */
    public RequestQueue getImageRequestQueue() {
        if (mImageRequestQueue == null) {
            mImageRequestQueue = Volley.newRequestQueue(this);
        }
        return mImageRequestQueue;
    }

    /**
     * Loads in two steps: first with NetworkPolicy.OFFLINE, which uses only cached data, and on
     * failure again with the default policy, which may use the network. A second failure is only
     * logged. A null or empty URL returns without touching the view, so it keeps whatever it was
     * showing.
     */
    public void populateImage(final String imageURL, final ImageView imageView)
    {
        Logger.log("populateImage " + imageURL);

        if(imageURL == null || imageURL.isEmpty()) return;

        getPicassoInstance().load(imageURL).noFade().networkPolicy(NetworkPolicy.OFFLINE).into(imageView,
                new Callback() {
                    @Override
                    public void onSuccess()
                    {

                    }

                    @Override
                    public void onError()
                    {
                        //Try again online if cache failed
                        getPicassoInstance().load(imageURL).noFade().into(imageView,
                                new Callback() {
                                    @Override
                                    public void onSuccess()
                                    {

                                    }

                                    @Override
                                    public void onError()
                                    {
                                        Log.v("Picasso", "Could not fetch image");
                                    }
                                });
                    }
                });
    }

    /**
     * Built once, so every populateImage call shares one memory cache of CACHE_SIZE bytes.
     */
    public Picasso getPicassoInstance()
    {
        if (picassoInstance == null)
        {
            picassoInstance = new Picasso.Builder(this).memoryCache(new LruCache(CACHE_SIZE)).build();
        }
        return picassoInstance;
    }

    public EpgDatabaseHelper getEpgDatabaseHelper()
    {
        Logger.log("database3010: getEpgDatabaseHelper ");
        // Created on first request and reused until setEpgDatabaseHelperToNull is called.
        if (epgDbh == null) epgDbh = new EpgDatabaseHelper(this);
        return epgDbh;
    }

    public void setEpgDatabaseHelperToNull()
    {
        Logger.log("database3010: setEpgDatabaseHelperToNull ");
        // Forces the next getEpgDatabaseHelper call to build a new helper.
        epgDbh = null;
    }

    public RefreshEPGInterface getRefreshEPGInterface() {

        // Reads the static field on every call rather than caching it, so the result matches
        // whatever value FullscreenActivity holds at that moment.
        return FullscreenActivity.refreshEPGInterface;

    }

    public <T> void addToRequestQueue(Request<T> req)
    {
        getRequestQueue().add(req);
    }

    public <T> void addToImageRequestQueue(Request<T> req)
    {
        getImageRequestQueue().add(req);
    }
}
