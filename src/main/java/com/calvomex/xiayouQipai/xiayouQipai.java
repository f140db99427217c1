package com.calvomex.xiayouQipai;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;

/**
 * The app's activity: loads the game's native library, keeps the running instance for
 * getInstance(), and hands battery changes on to the game.
 */
public class xiayouQipai extends Activity
{
    private static xiayouQipai instance = null;

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            JniTstHelper.onBatteryLevelChg(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0),
                                           intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));
        }
    };

    public static xiayouQipai getInstance()
    {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // JniTstHelper's calls need the library loaded first.
        System.loadLibrary("cocos2dcpp");
        instance = this;
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    protected void onDestroy()
    {
        unregisterReceiver(batteryReceiver);
        super.onDestroy();
    }
}
