/*
 * Android's managed dialogs, which Robolectric plays differently: its showDialog builds a dialog
 * with onCreateDialog(id) only, so an activity that overrides onCreateDialog(id, args) shows
 * nothing, and it prepares a dialog only once. This runs Android's own showDialog, dismissDialog
 * and removeDialog instead.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Activity.class)
public class ShadowHostActivity extends ShadowActivity {
    @RealObject
    private Activity mActivity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(AndroidDialogs.class, mActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(AndroidDialogs.class, mActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(AndroidDialogs.class, mActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface AndroidDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
