/*
 * Forwards a no-op and three single calls, one each for WebMessage, TracingConfig.Builder and
 * RecyclerView attribute saving, to the platform or RecyclerView APIs, with arguments passed
 * unchanged.
 */
package compat.apimodel;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.webkit.TracingConfig;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import androidx.recyclerview.widget.RecyclerView;

// Static wrappers around platform APIs that are only present on newer API levels.
public final class d$$ExternalSyntheticApiModelOutline0 {
    public static void noOp() {
    }

    public static WebMessage newWebMessage(String data,
            WebMessagePort[] ports) {
        return new WebMessage(data, ports);
    }

    public static TracingConfig.Builder newTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }

    /**
     * Passes every argument straight to RecyclerView.saveAttributeDataForStyleable, the View
     * method that keeps attribute data for view inspection.
     */
    public static void saveStyleableAttributeData(RecyclerView recyclerView, Context context, int[] styleable, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        recyclerView.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }
}
