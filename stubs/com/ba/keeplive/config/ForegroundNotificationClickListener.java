/* Stand-in for the keep-alive library com.ba.keeplive (served by no registry): a foreground service showing the given notification. */
package com.ba.keeplive.config;

import android.content.Context;
import android.content.Intent;

public interface ForegroundNotificationClickListener {
    void foregroundNotificationClick(Context context, Intent intent);
}
