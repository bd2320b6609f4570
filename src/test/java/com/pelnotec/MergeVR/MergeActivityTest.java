/*
 * Checks that the activity passes a URL it is opened with to Unity, whether it comes with a new
 * intent or with the launching one, by reading what is logged under the Unity tag.
 */
package com.pelnotec.MergeVR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MergeActivityTest {

    @Test
    public void urlOfANewIntentGoesToUnity() {
        ActivityController<MergeActivity> game = Robolectric.buildActivity(MergeActivity.class).setup();
        // An intent without data must log nothing under that tag.
        game.newIntent(new Intent(Intent.ACTION_MAIN));
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());

        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("goosebumps://play?level=3")));
        // The logged message wraps the full URL, query included, in MergeSDK.OpenedWithURL(...).
        assertEquals("MergeSDK.OpenedWithURL(goosebumps://play?level=3)", ShadowLog.getLogsForTag("Unity").get(0).msg);
    }

    @Test
    public void urlThatLaunchesTheAppGoesToUnity() {
        Robolectric.buildActivity(MergeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("goosebumps://play?level=4"))).setup();
        assertEquals("MergeSDK.OpenedWithURL(goosebumps://play?level=4)", ShadowLog.getLogsForTag("Unity").get(0).msg);
    }
}
