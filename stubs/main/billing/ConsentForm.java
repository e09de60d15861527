// Stand-in for the billing / ad-consent service behind the "remove ads" purchase: there is no store here,
// so the form shows nothing and answers "unpaid" (no purchase); premium is never granted by it.
package billing;

import android.app.Activity;
import android.util.Log;

import androidx.core.util.Consumer;

public class ConsentForm {

    private final Consumer<Boolean> onPurchaseResult;

    public ConsentForm(Activity activity, Consumer<Boolean> onPurchaseResult) {
        this.onPurchaseResult = onPurchaseResult;
    }

    public void show(Activity activity) {
        Log.d("ConsentFormStandIn", "no billing service: answering unpaid");
        onPurchaseResult.accept(false);
    }
}
