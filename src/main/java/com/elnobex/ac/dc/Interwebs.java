package com.elnobex.ac.dc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Состояние подключения к сети. */
final class Interwebs {

    /** Контекст приложения; его задаёт AudioCacheService при запуске. */
    static Context context;

    private Interwebs() { }

    /** Подключена ли какая-либо сеть. */
    static boolean isAvailable() {
        // Until a context is set, the answer is false. A missing connectivity service or no active
        // network also gives false.
        if (context == null) { return false; }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }
}
