/*
 * Lists nearby deals: a blinking background shows while a location client connects, then the list
 * adapter is built with the last known location, or with none if the connection fails. The adapter
 * gets this screen as its loading listener, and onLoad and onError post to the main looper to fade
 * the list in or show a message, stopping the blink in both cases. The client is built on its own
 * thread and disconnected in onDestroy.
 */
package com.dorletia;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.dorletia.adapter.NearbyDealsAdapter;
import com.dorletia.util.LoadingListener;
import com.dorletia.util.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public class NearbyActivity extends BaseActivity implements  LoadingListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private View emptyBackground;
    private TextView message;
    private RecyclerView recyclerView;
    /**
     * Kept for the failure toast, where this inside the Runnable would be the Runnable itself.
     */
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.nearby_activity);
        context = this;

        message = (TextView) findViewById(R.id.loading_message);
        emptyBackground = findViewById(R.id.empty_background);
        recyclerView = (RecyclerView) findViewById(R.id.nearby_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The list starts fully transparent and only onLoad fades it in, so an error leaves it
        // hidden while the message shows.
        ViewCompat.animate(recyclerView).alpha(0);

        Toolbar actionBar = (Toolbar) findViewById(R.id.action_bar);
        actionBar.setNavigationIcon(R.drawable.icon_back_white);

        Utils.changeActionBarTypeface(actionBar);

        actionBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Restart Animations
        if(emptyBackground.getAnimation() == null || emptyBackground.getAnimation().hasEnded())
            emptyBackground.startAnimation(AnimationUtils.loadAnimation(emptyBackground.getContext(), R.anim.infinity_blinking));

        startGoogleApiClient();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Disconnect runs before super.onDestroy; the client is assigned on another thread, so it can
     * still be null here if the screen closes first.
     */
    @Override
    protected void onDestroy() {
        // The location client holds this screen as its callbacks until it is disconnected.
        if(mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    /**
     * The client is built and connected on a fresh thread; its callbacks arrive later, and each of
     * them hands its view work to the main looper.
     */
    protected synchronized void startGoogleApiClient() {
        new Thread() {
            public void run() {
                mGoogleApiClient =  new GoogleApiClient.Builder(NearbyActivity.this)
                        .addConnectionCallbacks(NearbyActivity.this)
                        .addOnConnectionFailedListener(NearbyActivity.this)
                        .addApi(LocationServices.API)
                        .build();
                mGoogleApiClient.connect();
            }
        }.start();
    }

    /**
     * Fades the list in over 400 ms and stops the blink if it is still running; posted so the
     * views are only touched on the main looper.
     */
    @Override
    public void onLoad() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ViewCompat.animate(recyclerView).alpha(1).setDuration(400);

                if(emptyBackground.getAnimation() != null && !emptyBackground.getAnimation().hasEnded())
                    emptyBackground.clearAnimation();
            }
        });
    }

    /**
     * Stops the blink and puts msg in the loading message view; the list stays transparent.
     */
    @Override
    public void onError(final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(emptyBackground.getAnimation() != null && !emptyBackground.getAnimation().hasEnded())
                    emptyBackground.clearAnimation();

                message.setText(msg);
            }
        });
    }

    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;
    @Override
    public void onConnected(Bundle bundle) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The last known fix is null when none is available; it is passed on to the
                // adapter as is.
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                recyclerView.setAdapter(new NearbyDealsAdapter(NearbyActivity.this, mLastLocation, NearbyActivity.this));
            }
        });
    }

    /**
     * A suspended connection changes nothing on screen.
     */
    @Override
    public void onConnectionSuspended(int i) {}

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A failed connection still builds the list, only with a null location.
                Toast.makeText(context, "Failed in getting user location", Toast.LENGTH_LONG).show();
                recyclerView.setAdapter(new NearbyDealsAdapter(NearbyActivity.this, null, NearbyActivity.this));
            }
        });
    }
}
