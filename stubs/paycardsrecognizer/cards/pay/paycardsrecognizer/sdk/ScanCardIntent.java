// Stand-in for PayCards recognizer (not served by any registry). The card camera can't be had
// here: the intent names an action no activity handles, so no card comes back (RESULT_CANCELED).
package cards.pay.paycardsrecognizer.sdk;

import android.content.Context;
import android.content.Intent;

public class ScanCardIntent {

    public static class Builder {

        public Builder(Context context) {
        }

        public Intent build() {
            return new Intent("cards.pay.paycardsrecognizer.sdk.SCAN_CARD");
        }
    }
}
