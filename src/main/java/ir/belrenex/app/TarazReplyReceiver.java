/*
 * Handles an inline reply from a notification action. It reads the typed text from the RemoteInput
 * results. If the text is not empty, it opens MainActivity with a URL that carries the open
 * target, the reply as replyCat and the merchant, each URL-encoded.
 */
package ir.belrenex.app;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class TarazReplyReceiver extends BroadcastReceiver {
    public static final String ACTION_REPLY = "ir.belrenex.app.REPLY";
    public static final String KEY_REPLY_TEXT = "taraz_reply_text";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null) return;
        try {
            if (!ACTION_REPLY.equals(intent.getAction())) return;
            CharSequence text = null;
            try {
                Bundle results = RemoteInput.getResultsFromIntent(intent);
                if (results != null) text = results.getCharSequence(KEY_REPLY_TEXT);
            } catch (Throwable ignored) {}
            // A missing reply, or one that is only whitespace, ends handling without starting any
            // activity.
            String reply = text == null ? "" : text.toString().trim();
            if (reply.length() == 0) return;
            String open = intent.getStringExtra("open");
            String merchant = intent.getStringExtra("merchant");
            // A missing or empty open extra becomes "bank", and a null merchant becomes "". For
            // example, reply "food" with no extras gives open=bank&replyCat=food&merchant= in the
            // URL.
            if (open == null || open.length() == 0) open = "bank";
            if (merchant == null) merchant = "";
            String url = "https://taraz.local/index.html?shell=1&v=6.0&open=" + Uri.encode(open) + "&replyCat=" + Uri.encode(reply) + "&merchant=" + Uri.encode(merchant);
            Intent launch = new Intent();
            launch.setClassName(ctx, "ir.belrenex.app.MainActivity");
            launch.setData(Uri.parse(url));
            // NEW_TASK is needed because the activity is started from a receiver context, not from
            // an activity.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(launch);
        } catch (Throwable e) {
            Log.w("TarazReplyReceiver", "err " + e.getClass().getSimpleName());
        }
    }
}
