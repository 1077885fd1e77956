/*
 * The phone's card from the app's first moment. Robolectric creates the app before a run can
 * apply the device stand-in, and the app keeps the card path that it reads then (Config), so the
 * external storage directory is the device's card (Device.SDCARD) from the start.
 */
package host;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@Implements(Environment.class)
public class ShadowHostEnvironment extends ShadowEnvironment {
    @Implementation
    protected static File getExternalStorageDirectory() {
        Device.SDCARD.mkdirs();
        return Device.SDCARD;
    }
}
