// Stand-in for the ad-consent service's status refresh: there is no consent service here, so there is nothing to refresh.
package consent;

import android.content.Context;

public class ConsentRefresher {

    private ConsentRefresher() {
    }

    public static void refresh(Context context) {
    }
}
