/*
 * Stand-in for the statistics app's bound service (gn.com.android.statistics.aidl.IStatisticsInterface),
 * another program: it reports the packages that it was given as authorized, records the usage
 * events that they write and prints each.
 */
package host;

import gn.com.android.statistics.aidl.IStatisticsInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StatisticsRecorder extends IStatisticsInterface.Stub {
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<String> mAuthorized;

    private StatisticsRecorder(String... authorized) {
        mAuthorized = Arrays.asList(authorized);
    }

    /** Makes the service bindable by its interface name, authorizing the given packages. */
    public static StatisticsRecorder install(String... authorized) {
        StatisticsRecorder r = new StatisticsRecorder(authorized);
        Host.provideService(IStatisticsInterface.class.getName(), r);
        return r;
    }

    @Override
    public boolean isHasAuthorize(String packageName) {
        return mAuthorized.contains(packageName);
    }

    @Override
    public void WriteStatistisMessage(String packageName, String version, String content) {
        events.add(content);
        System.out.println("-- usage event: " + packageName + " " + version + " " + content);
    }
}
