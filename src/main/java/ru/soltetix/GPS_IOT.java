/*
 * Process-wide setup that runs before any activity: it initializes SessionHelper with the
 * application context, replaces the default uncaught-exception handler so crashes are sent to
 * Sentry, and sets the MapKit API key.
 */
package ru.soltetix;

import android.app.Application;

import com.yandex.mapkit.MapKitFactory;

import io.sentry.Sentry;

import ru.soltetix.gps_iot.R;

public class GPS_IOT extends Application{

    @Override
    public void onCreate() {
        super.onCreate();
        SessionHelper.init(getApplicationContext());
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable e)
            {
                handleUncaughtException(thread, e);
            }
        });
        MapKitFactory.setApiKey(getString(R.string.ya_map_kit));
    }

    public void handleUncaughtException (Thread thread, Throwable e)
    {
        Sentry.captureException(e);
        // The default handler was replaced, so the process is ended here after capture.
        System.exit(1);
    }
}
