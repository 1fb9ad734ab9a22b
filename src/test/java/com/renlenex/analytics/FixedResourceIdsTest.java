/*
 * Checks that the resource ids hard-coded in AnalyticsResources and ResourceIds name the intended
 * layouts and id in the packaged app resources. It also checks that the tooltip margin id yields
 * the same pixel size as the app's own R dimension.
 */
package com.renlenex.analytics;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import garteto.al.ResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FixedResourceIdsTest {

    /** The ids the code hard-codes name the packaged resources they mean. */
    @Test
    public void hardCodedIdsResolveToTheirResources() {
        // getResourceName throws for an id missing from the table, which also fails the test.
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("com.renlenex.px:layout/activity_analytics_settings",
                res.getResourceName(AnalyticsResources.Layout.activity_analytics_settings));
        assertEquals("com.renlenex.px:id/network_monitoing_flush_button",
                res.getResourceName(AnalyticsResources.Id.network_monitoing_flush_button));
        assertEquals("com.renlenex.px:layout/tootltip_base_view",
                res.getResourceName(ResourceIds.Layout.tootltip_base_view));
        assertEquals(res.getDimensionPixelSize(com.renlenex.px.R.dimen.tooltip_default_margin),
                res.getDimensionPixelSize(ResourceIds.Dimen.tooltip_default_margin));
    }
}
