/*
 * Starts the app through AppProcess and waits up to 30 seconds until the application's Settings is
 * no longer the shared empty instance. It then checks fields parsed from the server's answer:
 * remote stickers, cross-promotion items and the onboarding play count. It also checks the
 * defaults of a freshly built WatermarkConfig. Finally, it checks that the first settings request
 * carried the expected query parameters.
 */
package com.renlenex.privateapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renlenex.analytics.AppProcess;
import com.renlenex.animator.project.WatermarkConfig;
import com.renlenex.privateapi.model.Settings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import standin.StandInServer;

/**
 * The app's start asks for the cloud settings (PABaseApplicationInstance.initSettings ->
 * CloudSettingsController -> RequestBuilder -> RequestManager2); they arrive as the Settings model.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CloudSettingsTest {

    @Test
    public void theStartupRequestBringsTheSettingsTheScreensRead() throws Exception {
        AppProcess.start();
        // The identity comparison with Settings.emptySettings signals that an answer was parsed
        // and installed.
        AppProcess.idleUntil("the cloud settings", 30000,
                () -> PABaseApplicationInstance.getInstance().getSettings() != Settings.emptySettings);

        Settings settings = PABaseApplicationInstance.getInstance().getSettings();
        assertEquals(2, settings.remoteStickers.getVersion());
        assertEquals("party", settings.remoteStickers.getStickerInfos().get(0).getName());
        assertEquals("https://assets.example/stickers/party.zip", settings.remoteStickers.getStickerInfos().get(0).getRemotePath());
        assertEquals("Photo studio", settings.getCrossPromotionItems().get(0).title);
        assertEquals(3, settings.getOnBoardingPlayCount());
        WatermarkConfig watermark = new WatermarkConfig(); // what the export and preview screens start from
        assertEquals("watermark_1", watermark.getWatermarkName());
        // A delta of 0f demands the exact float defaults.
        assertEquals(0.95f, watermark.getX(), 0f);
        assertEquals(0.25f, watermark.getScale(), 0f);

        List<StandInServer.Received> asked = AppProcess.received(r -> r.url.startsWith("https://api.service.example/settings?"));
        // Only the first matching request, the one made at startup, is examined; the assertion
        // message prints its whole URL on failure.
        String query = asked.get(0).url;
        assertTrue(query, query.contains("app=com.mobilelabs.animator") && query.contains("market=google")
                && query.contains("platform=android") && query.contains("onAppStartup=true"));
    }
}
