package com.dalnezo.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalnezo.gp.DalnezoSDK;
import com.dalnezo.gp.SdkTool.YmgamehttpUtil;
import com.dalnezo.gp.listenerCallback.OnInitSDKListener;
import com.dalnezo.gp.listenerCallback.OnLoginCallbackListener;

/**
 * The example host: a game's activity that does its part for the SDK and no more. It starts the
 * SDK, forwards its lifecycle and opens the login window once the SDK is ready.
 */
public class ExampleActivity extends Activity {

    private static final String TAG = "ExampleGame";
    private DalnezoSDK sdk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK-API stand-in on this machine speaks plain http.
        YmgamehttpUtil.setAllowInsecureTransportForDebug(true);
        sdk = DalnezoSDK.sdkInitialize(this, getApplication(), new OnInitSDKListener() {
            @Override
            public void success() {
                Log.i(TAG, "SDK initialised");
            }

            @Override
            public void fail() {
                Log.e(TAG, "SDK failed to initialise");
            }
        });
        sdk.login(this, new OnLoginCallbackListener() {
            @Override
            public void onLoginSuccessful(String sdkUid, String age, String isVerify, String tipText) {
                Log.i(TAG, "logged in: " + sdkUid + ", verified=" + isVerify + ", " + tipText);
            }

            @Override
            public void onLoginFailed(String msg) {
                Log.e(TAG, "login failed: " + msg);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        sdk.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        sdk.onStop();
    }

    @Override
    protected void onDestroy() {
        sdk.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sdk.onActivityResult(requestCode, resultCode, data);
    }
}
