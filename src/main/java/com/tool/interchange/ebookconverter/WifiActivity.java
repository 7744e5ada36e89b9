/*
 * Screen for transferring books over Wi-Fi. onCreate binds the views, calls StorageHelper.init,
 * then showWifiInfo shows the network name. When the device has an IP address, it also shows an
 * http address using TransferConfig's port and starts TransferServer. The close button checks
 * TransferServer.running: if the server runs, closing first needs confirmation and stops the
 * server; otherwise the screen closes at once.
 */
package com.tool.interchange.ebookconverter;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tool.interchange.ebookconverter.utils.StorageHelper;
import com.tool.interchange.ebookconverter.utils.WifiHelper;
import com.tool.interchange.ebookconverter.wifitransfer.TransferConfig;
import com.tool.interchange.ebookconverter.wifitransfer.TransferServer;

public class WifiActivity extends AppCompatActivity {

    private Button closeButton;
    private TextView ipView;
    private TextView wifiNameView;
    private TextView retryView;

    private void initViews() {
        closeButton = (Button) findViewById(R.id.WFClose);
        closeButton.setAllCaps(false);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the server is running, closing needs confirmation and stops it. Otherwise
                // the activity finishes at once.
                if (TransferServer.running) {
                    new AlertDialog.Builder(WifiActivity.this).setTitle(R.string.convert_tip_title).setMessage(R.string.wifi_transfer_tip).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            TransferServer.stop();
                            finish();
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                } else {
                    finish();
                }
            }
        });


        wifiNameView = (TextView) findViewById(R.id.mTvWifiName);
        ipView = (TextView) findViewById(R.id.mTvWifiIp);

        retryView = (TextView) findViewById(R.id.tvRetry);
    }

    public void showWifiInfo() {
        String wifiName = WifiHelper.getWifiName(this);
        // TextUtils.isEmpty covers both null and "", so either shows the unknown-network label;
        // otherwise double quotes are stripped, turning "\"MyWifi\"" into MyWifi.
        if (!TextUtils.isEmpty(wifiName)) {
            wifiNameView.setText(wifiName.replace("\"", ""));
        } else {
            wifiNameView.setText(R.string.wifi_transfer_unknown);
        }
        if (!TextUtils.isEmpty(WifiHelper.getIpAddress(this))) {
            retryView.setVisibility(View.GONE);
            String url = "http://" + WifiHelper.getIpAddress(this) + ":" + TransferConfig.getPort();
            ipView.setText(url);
            TransferServer.start();
        } else {
            ipView.setText(R.string.wifi_transfer_no_wifi);
            retryView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);
        setContentView(R.layout.activity_wifi_book);

        initViews();
        // Runs before showWifiInfo, which is where the server may be started.
        StorageHelper.init(this);
        showWifiInfo();
    }
}
