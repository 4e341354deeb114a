/*
 * Uploads the stored gateway measurements once the screen opens, then closes when the server
 * responds. The device ID and the JSON from GatewayDatabase go to SyncV2Task, which calls back on
 * this activity. A plain result deletes the sent measurements before closing. A failure shows an
 * error and turns the retry button back on.
 */
package com.beltetec.iolivingreader.ui;

import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.beltetec.iolivingreader.R;

import java.math.BigInteger;

import org.json.JSONObject;

import app.log.Logger;
import app.log.ResponseListener;
import app.network.SyncV2Task;
import gateway.GatewayDatabase;

public class NetworkTransferActivity extends AppCompatActivity  implements ResponseListener {

    /**
     * Set in onCreate before startTransfer runs, which depends on it.
     */
    private GatewayDatabase transferManager;

    // Get unique device ID
    private void startTransfer() {
        String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();
        // Reads the ID as a base-16 number; longValue keeps only its low 64 bits.
        Long deviceID = new BigInteger(android_id, 16).longValue();
        new SyncV2Task(deviceID,this).execute(transferManager.generateJson());
    }

    @Override
    public void onResult(int code,String response) {
        // Only this callback removes sent data, so a JSON response or a failure leaves the
        // measurements stored for a later upload.
        transferManager.deleteSentMeasurements();
        finish();
    }

    @Override
    public void onJson(int code,JSONObject jsonResponse) {
        finish();
    }

    public void onCancel(View view) {
        Logger.verbose("IOMini-NTA", "onCancel()");
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_transfer);
        transferManager = GatewayDatabase.getInstance(this);
        // Runs after transferManager is set, because building the JSON needs it.
        startTransfer();
    }

    public void onRetry(View view) {
        Logger.verbose("IOMini-NTA", "onRetry()");
        Button b = ((Button)this.findViewById(R.id.buttonRetryNetworkTransfer));
        // Stays disabled until onFailure turns it on again, which blocks a second upload from
        // starting while one is still running.
        b.setEnabled(false);

        ProgressBar progress = ((ProgressBar)this.findViewById(R.id.progressBarNetworkTransfer));
        progress.setVisibility(View.VISIBLE);
        startTransfer();
    }

    @Override
    public void onFailure(int code,String response) {
        // Posted to the UI thread so the view changes run on the main thread, whichever thread
        // calls this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Animation anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.error_text);
                anim.reset();
                TextView tv = (TextView) findViewById(R.id.textViewNetworkTransferStatus);
                tv.setText(getResources().getString(R.string.text_network_transfer_status_error));
                tv.clearAnimation();
                tv.startAnimation(anim);

                ProgressBar progress = ((ProgressBar)findViewById(R.id.progressBarNetworkTransfer));
                progress.setVisibility(View.INVISIBLE);

                Button b = ((Button)findViewById(R.id.buttonRetryNetworkTransfer));
                b.setEnabled(true);
            }
        });

    }

}
