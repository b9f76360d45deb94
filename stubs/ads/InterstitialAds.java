// Stand-in for the ad network's interstitial ads, which are not rebuilt here: no ad ever loads,
// so show() hands straight on to the listener as if the ad had been closed.
package ads;

import android.app.Activity;

public class InterstitialAds {

    public interface OnAdClosedListener {
        void onClosed();
    }

    public static void load(Activity activity) {
    }

    public static void show(Activity activity, OnAdClosedListener listener) {
        listener.onClosed();
    }
}
