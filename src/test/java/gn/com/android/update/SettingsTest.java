/*
 * Drives the app's settings screen through Robolectric and checks three things after each
 * preference change: the value written to the app's shared preferences, the repeating auto-check
 * alarm held by the AlarmManager shadow, and the text the screen shows. Each test resets the host
 * and applies the device values in setUp, and ends the host in tearDown, so alarms and preferences
 * start empty. The settings screen is reached from the update screen's menu, and the alarm helper
 * accepts only one scheduled alarm, aimed at AutoRunBootReceiver.
 */
package gn.com.android.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

import host.Device;
import host.Host;
import host.Start;

/** The settings screen, and the repeating auto-check alarm that StartAutoCheck and SetAutoCheck set. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * One day in milliseconds. 24 * 3600 is 86400 in int, and the long 1000L makes the product a
     * long, so 90 * DAY (7,776,000,000) cannot overflow.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * The keys come from UpdateApp's constants, so the test writes and reads exactly the keys the
     * app stores.
     */
    private static final String AUTO = UpdateApp.SETTING_KEY_AUTO_CHECK_ENABLE;
    private static final String INTERVAL = UpdateApp.SETTING_KEY_AUTO_CHECK_DURATION;
    private static final String ONLY_WLAN = UpdateApp.SETTING_KEY_AUTO_ONLY_WLAN;
    private UpdateApp mApp;

    @Before
    public void setUp() {
        Host.reset();
        Device.apply();
        // The Robolectric application is the app's UpdateApp, so the cast gives access to its
        // setters such as SetDuration and SetAutoCheck.
        mApp = (UpdateApp) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Host.end();
    }

    /**
     * Alarms still held by the shadow AlarmManager. A cancelled alarm is removed, so an empty list
     * means auto-check is off.
     */
    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Demands exactly one alarm, whose PendingIntent carries the auto-check action addressed to
     * AutoRunBootReceiver, and returns its repeat interval in milliseconds. A stale alarm left
     * beside a new one fails the size check.
     */
    private long onlyAlarmInterval() {
        assertEquals(1, alarms().size());
        Intent sent = shadowOf(alarms().get(0).operation).getSavedIntent();
        assertEquals("gionee.intent.action.updateAutoCheck", sent.getAction());
        assertEquals(AutoRunBootReceiver.class.getName(), sent.getComponent().getClassName());
        return alarms().get(0).interval;
    }

    private SharedPreferences stored() {
        // Mode 0 is MODE_PRIVATE. This is the same preference file the app writes under
        // APP_SETTING.
        return mApp.getSharedPreferences(UpdateApp.APP_SETTING, 0);
    }

    /** Opens the settings screen from the update screen's menu, as a person does. */
    private PreferenceActivity openSettings() throws Exception {
        Device.setNetwork(-1); // offline, so the update screen does not check as it opens
        Activity update = Start.open(Start.launcherIntent(null)).get();
        // The menu click only records the intent in the shadow, so the test builds the settings
        // activity itself from that recorded intent.
        shadowOf(update).clickMenuItem(R.id.menu_setting);
        Intent next = shadowOf(update).getNextStartedActivity();
        assertEquals(UpdateSettingsActivity.class.getName(), next.getComponent().getClassName());
        PreferenceActivity screen = Robolectric.buildActivity(UpdateSettingsActivity.class, next).setup().get();
        Host.run();
        return screen;
    }

    @Test
    public void eachChangeIsStoredAndTakesEffectAndTheScreenShowsIt() throws Exception {
        PreferenceActivity screen = openSettings();
        assertTrue(alarms().isEmpty());
        // Fresh state: no alarm, and the summary shown when auto-check is off.
        assertTrue(Host.screenText(screen).contains("No automatic check for new versions\n"));

        // With no interval stored, turning auto-check on schedules the 30-day period.
        Start.pref(screen, AUTO, "true");
        assertTrue(stored().getBoolean(AUTO, false));
        assertEquals(30 * DAY, onlyAlarmInterval());
        // Interval index 0 gives 7 days; the next test lists the whole index table.
        Start.pref(screen, INTERVAL, "0");
        assertEquals(0, stored().getInt(INTERVAL, -1));
        assertEquals(7 * DAY, onlyAlarmInterval());
        assertTrue(Host.screenText(screen).contains("Checks every 7 days"));
        Start.pref(screen, ONLY_WLAN, "false");
        assertFalse(mApp.getOnlyWLAN());

        // A second, freshly built screen must show the stored values, which proves they are read
        // back from preferences and not only held by the first screen.
        PreferenceActivity again = openSettings();
        assertTrue(((CheckBoxPreference) again.findPreference(AUTO)).isChecked());
        assertFalse(((CheckBoxPreference) again.findPreference(ONLY_WLAN)).isChecked());
        assertTrue(Host.screenText(again).contains("New versions are checked for automatically\n"
                + "Check interval\nChecks every 7 days\n"));
        // Turning auto-check off removes the alarm and greys out the interval preference.
        Start.pref(again, AUTO, "false");
        assertTrue(alarms().isEmpty());
        assertFalse(again.findPreference(INTERVAL).isEnabled());
    }

    @Test
    public void theIntervalIndexGivesThePeriodAndAnUnknownOneThirtyDays() {
        mApp.SetAutoCheckEnable(true);
        // Expected days per index: 0→7, 1→14, 2→30, 3→90, 4→0, meaning never and no alarm, and 5,
        // past the list, falls back to 30.
        long[] days = {7, 14, 30, 90, 0, 30};
        // Each SetDuration must replace the previous alarm, since onlyAlarmInterval accepts
        // exactly one.
        for (int index = 0; index < days.length; index++) {
            mApp.SetDuration(index);
            if (days[index] == 0) {
                assertTrue(alarms().isEmpty()); // "never"
            } else {
                assertEquals(days[index] * DAY, onlyAlarmInterval());
            }
        }
        mApp.SetAutoCheckEnable(false);
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void theFirstCheckIsDueFromTheLastOneButNoSoonerThanAMinute() {
        // Each row is {time since the last check, expected wait before the first alarm} for a
        // 30-day period. The wait is the period minus the elapsed time, but never under 60000 ms:
        // 30 − 10 gives 20 days, 30 s left is raised to a minute, and 40 days elapsed (a negative
        // wait) is also raised to a minute.
        long[][] lastAgoAndWait = {
                {10 * DAY, 20 * DAY}, // a 30-day period, last checked 10 days ago
                {30 * DAY - 30000, 60000}, // due in 30 s: a minute
                {40 * DAY, 60000}, // overdue: a minute
        };
        for (long[] c : lastAgoAndWait) {
            // The times taken before and after the call bracket the trigger time despite the clock
            // moving; the lower bound has 1 ms of slack.
            long before = System.currentTimeMillis();
            // commit() writes synchronously, so SetAutoCheck reads the new last-check time.
            stored().edit().putLong(UpdateApp.LAST_CHECK_TIME, before - c[0]).commit();
            mApp.SetAutoCheck(30 * DAY);
            long after = System.currentTimeMillis();
            // get(0) relies on SetAutoCheck replacing the previous row's alarm; a leftover older
            // alarm would fail the time check.
            ScheduledAlarm alarm = alarms().get(0);
            // RTC_WAKEUP: the trigger is wall-clock time and wakes the device.
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertTrue(alarm.triggerAtTime >= before + c[1] - 1 && alarm.triggerAtTime <= after + c[1]);
        }
    }
}
