/*
 * Android's rule for implicit service intents, which Robolectric plays more strictly: Android
 * refuses them only to apps that target API 21 or later, and Robolectric refuses them to every
 * app. The app binds other apps' services by action, so this keeps Android's rule.
 */
package host;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl")
public class ShadowHostContextImpl extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent intent) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(intent);
        }
    }
}
