/* Stand-in for the keep-alive library com.ba.keeplive (served by no registry): a foreground service showing the given notification. */
package com.ba.keeplive.config;

/** Told when the keep-alive service runs and when it stops. */
public interface KeepLiveService {
    void onWorking();

    void onStop();
}
