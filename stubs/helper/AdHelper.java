// Stand-in for the ad network's helper, which is not rebuilt here: no ad ever shows.
package helper;

import android.content.Context;

public class AdHelper {

    public AdHelper(Context context) {
    }

    public boolean isAdShowing() {
        return false;
    }
}
