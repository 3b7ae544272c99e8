/*
 * Checks that each static wrapper of d$$ExternalSyntheticApiModelOutline0 reaches the real
 * platform call. The web message keeps its data, the tracing builder keeps its mode, and the
 * styleable data call leaves the RecyclerView with an attribute source map.
 */
package compat.apimodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.res.TypedArray;
import android.webkit.TracingConfig;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiModelOutlineTest {

    @Test
    public void wrappersReachThePlatform() {
        assertEquals("hello", d$$ExternalSyntheticApiModelOutline0.newWebMessage("hello", null).getData());
        TracingConfig config = d$$ExternalSyntheticApiModelOutline0.newTracingConfigBuilder()
                .setTracingMode(TracingConfig.RECORD_CONTINUOUSLY).build();
        assertEquals(TracingConfig.RECORD_CONTINUOUSLY, config.getTracingMode());

        Context context = RuntimeEnvironment.getApplication();
        int[] styleable = {android.R.attr.padding};
        TypedArray attributes = context.obtainStyledAttributes(styleable);
        RecyclerView recyclerView = new RecyclerView(context);
        // The TypedArray is recycled only after the wrapper has used it.
        d$$ExternalSyntheticApiModelOutline0.saveStyleableAttributeData(recyclerView, context, styleable, null, attributes, 0, 0);
        attributes.recycle();
        assertNotNull(recyclerView.getAttributeSourceResourceMap());
        // noOp has no result to check; the test only shows that it runs without throwing.
        d$$ExternalSyntheticApiModelOutline0.noOp();
    }
}
