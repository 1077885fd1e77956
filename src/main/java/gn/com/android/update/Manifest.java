package gn.com.android.update;

/** aapt-generated file to provide definitions for
  * inner classes of Manifest.
  */
public final class Manifest {
    /**
     * Instances carry no state; callers only read the static permission constants held in the
     * nested class.
     */
    public Manifest() {
    }
    /** Permissions that go along with Manifest */
    public static final class permission {
        /**
         * java.lang.String C2D_MESSAGE
         */
        public static final String C2D_MESSAGE=
                "gn.com.android.update.permission.C2D_MESSAGE";
    }
}
