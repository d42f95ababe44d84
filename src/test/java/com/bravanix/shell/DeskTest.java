package com.bravanix.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;

import com.bravanix.stubs.Harness;
import com.bravanix.stubs.StubServers;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class DeskTest {
    @Before public void setUp() { Harness.install(); }

    @Test
    public void bothActivitiesHaveTheAppThemeAndIcon() throws Exception {
        SiteActivity site = Kit.launch().get();
        CloudAuthActivity cloud = Robolectric.buildActivity(CloudAuthActivity.class).setup().get();
        ActivityInfo siteInfo = site.getPackageManager().getActivityInfo(site.getComponentName(), 0);
        ActivityInfo cloudInfo = site.getPackageManager().getActivityInfo(cloud.getComponentName(), 0);
        assertEquals(R.style.BravaNixAppTheme, siteInfo.getThemeResource());
        assertEquals(R.style.BravaNixCloudAuthTheme, cloudInfo.getThemeResource());
        TypedArray a = site.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowActionBar});
        assertFalse(a.getBoolean(0, true));
        assertTrue(site.getDrawable(R.mipmap.ic_launcher) instanceof BitmapDrawable);
        assertEquals(R.mipmap.ic_launcher, site.getApplicationInfo().icon);
    }

    @Test
    public void verifiedPageIsShownAndSplashDismissed() {
        SiteActivity a = Kit.launch().get();
        assertTrue(Kit.verified(a));
        assertEquals(StubServers.DESK_PAGE, Shadows.shadowOf(Kit.desk(a)).getLastLoadDataWithBaseURL().data);
        assertEquals(BuildConfig.WEB_URL, Shadows.shadowOf(Kit.desk(a)).getLastLoadDataWithBaseURL().baseUrl);
        assertNotNull(TapeCache.read(a));
    }

    @Test
    public void mismatchKeepsSplashWithFailure() {
        StubServers.chainFile = "other".getBytes(StandardCharsets.UTF_8);
        SiteActivity a = Kit.launch().get();
        assertFalse(Kit.verified(a));
        assertTrue(Kit.texts(Kit.splash(a)).toString(), Kit.texts(Kit.splash(a)).contains("VERIFY FAILED · hash mismatch"));
        assertEquals(null, TapeCache.read(a));
    }
}
