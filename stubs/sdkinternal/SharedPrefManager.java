// Stand-in for ML Kit's preference store (own code); the translation components are given it and ask it nothing.
package sdkinternal;

import android.content.Context;

public class SharedPrefManager {
    final Context context;

    public SharedPrefManager(Context context) {
        this.context = context;
    }
}
