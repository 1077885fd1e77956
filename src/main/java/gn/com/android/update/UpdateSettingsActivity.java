/*
 * The settings screen opened from the update screen's menu: automatic check on/off, its interval and
 * only-WLAN. Every change goes through UpdateApp, which stores it in APP_SETTING under the same keys
 * as the preferences here and sets or cancels the auto-check alarm at once.
 */
package gn.com.android.update;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class UpdateSettingsActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {

    /**
     * Interval summaries by the index UpdateApp stores (7, 14, 30, 90 days); index 4 means no
     * automatic check.
     */
    private static final int[] DURATION_SUMMARIES = {
            R.string.auto_check_summary_value1, R.string.auto_check_summary_value2,
            R.string.auto_check_summary_value3, R.string.auto_check_summary_value4,
            R.string.auto_update_notify_summary_off
    };

    private UpdateApp mApp;
    private CheckBoxPreference mAutoCheckPref;
    private ListPreference mDurationPref;
    private CheckBoxPreference mOnlyWlanPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (UpdateApp) getApplication();

        // Read before the XML is loaded, since its defaults land in the same preferences file.
        boolean autoCheck = mApp.GetAutoCheckEnable();
        int duration = mApp.GetDuration();
        boolean onlyWlan = mApp.getOnlyWLAN();

        addPreferencesFromResource(R.xml.setting_preferences);
        mAutoCheckPref = (CheckBoxPreference) findPreference(UpdateApp.SETTING_KEY_AUTO_CHECK_ENABLE);
        mDurationPref = (ListPreference) findPreference(UpdateApp.SETTING_KEY_AUTO_CHECK_DURATION);
        mOnlyWlanPref = (CheckBoxPreference) findPreference(UpdateApp.SETTING_KEY_AUTO_ONLY_WLAN);

        mAutoCheckPref.setSummaryOn(R.string.auto_update_notify_summary_on);
        mAutoCheckPref.setSummaryOff(R.string.auto_update_notify_summary_off);
        mAutoCheckPref.setChecked(autoCheck);
        // UpdateApp keeps the index as an int under this key, so the list never writes its string.
        mDurationPref.setPersistent(false);
        mDurationPref.setValueIndex(duration);
        mDurationPref.setSummary(DURATION_SUMMARIES[duration]);
        mOnlyWlanPref.setChecked(onlyWlan);

        mAutoCheckPref.setOnPreferenceChangeListener(this);
        mDurationPref.setOnPreferenceChangeListener(this);
        mOnlyWlanPref.setOnPreferenceChangeListener(this);
    }

    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == mAutoCheckPref) {
            mApp.SetAutoCheckEnable((Boolean) newValue);
        } else if (preference == mDurationPref) {
            // The list's order is UpdateApp's index order.
            int index = mDurationPref.findIndexOfValue((String) newValue);
            mApp.SetDuration(index);
            mDurationPref.setSummary(DURATION_SUMMARIES[index]);
        } else if (preference == mOnlyWlanPref) {
            mApp.setOnlyWLAN((Boolean) newValue);
        }
        return true;
    }
}
