/*
 * Registers the device with the service for pushes. The Android ID is read first. Once OneSignal
 * reports its ids, a non-null registration id is sent together with it; the reply is ignored and
 * errors are only logged.
 */
package com.tordevo.vpnvklite.util;

import android.content.Context;
import android.provider.Settings;

import com.onesignal.OneSignal;
import com.tordevo.vpnvklite.TordevoWebService;

import okhttp3.ResponseBody;

import io.reactivex.functions.Consumer;

public class AppUtil {

    /**
     * Registers this device for VK's pushes once OneSignal has given its push id.
     */
    public static void registerPushes(Context context) {
        // Read on the calling thread before the handler is set, so the callback only captures the
        // final string.
        final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                if (registrationId != null) {
                    RxUtil.networkConsumer(TordevoWebService.service.registerPushForDevice(registrationId, deviceId),
                            new Consumer<ResponseBody>() {
                                @Override
                                public void accept(ResponseBody responseBody) throws Exception {
                                }
                            });
                }
            }
        });
    }
}
