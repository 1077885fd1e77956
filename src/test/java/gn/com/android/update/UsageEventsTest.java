/*
 * Checks the usage events the update screen sends to a recording statistics service. Opening the
 * screen must send exactly three events and pressing the check button two more, compared as exact
 * strings in order. A second test installs the service for another package and expects no events
 * at all. setUp puts the shared UpgradeEntity back in INITIAL so the screen starts from the same
 * state in each test.
 */
package gn.com.android.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import host.Device;
import host.Host;
import host.StatisticsRecorder;
import host.Start;

/** SettingUpdate.writeStatistics: the screen's usage events to the statistics app's service. */
@RunWith(RobolectricTestRunner.class)
public class UsageEventsTest {

    @Before
    public void setUp() {
        Host.reset();
        Device.apply();
        UpgradeEntity.getInstance(RuntimeEnvironment.getApplication()).setStatus(UpgradeEntity.State.INITIAL);
    }

    @After
    public void tearDown() {
        Host.end();
    }

    @Test
    public void screenSendsTheEventsOfWhatWasDone() throws Exception {
        // The recorder authorizes the package named here, so only this test's service accepts the
        // app's events.
        StatisticsRecorder service = StatisticsRecorder.install(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = Start.open(Start.launcherIntent(null)).get();
        assertEquals(Arrays.asList("N1", "S1w1a0", "A1"), service.events);
        screen.findViewById(R.id.check_update).performClick();
        assertEquals(Arrays.asList("N1", "S1w1a0", "A1", "C1", "N1"), service.events);
    }

    /** Nothing is sent while the service does not authorize this package. */
    @Test
    public void nothingIsSentWithoutAuthorization() throws Exception {
        StatisticsRecorder service = StatisticsRecorder.install("other.package");
        Activity screen = Start.open(Start.launcherIntent(null)).get();
        screen.findViewById(R.id.check_update).performClick();
        assertTrue(service.events.isEmpty());
    }
}
