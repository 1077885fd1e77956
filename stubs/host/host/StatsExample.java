/*
 * The README's example caller of the statistics library: an activity of an app whose manifest
 * declares the library's provider, reporting its resumes and pauses (and, with
 * setReportUncaughtExceptions, its crashes) to ZaltaViaAgent. Start opens it with
 * -Dstart.activity=host.StatsExample.
 */
package host;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zaltavia.statistics.ZaltaViaAgent;

public class StatsExample extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZaltaViaAgent.setReportUncaughtExceptions(true);
        TextView text = new TextView(this);
        text.setText("Statistics example");
        setContentView(text);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ZaltaViaAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ZaltaViaAgent.onPause(this);
    }
}
