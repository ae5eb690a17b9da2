/*
 * Stand-in for the JPush Android SDK (not served by any registry here): the service an app
 * extends and declares so that the push service can run in its process. Here the push service
 * lives in JPushInterface, so this service does nothing and cannot be bound.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
