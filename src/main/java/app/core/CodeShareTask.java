/*
 * The activation screen's two code buttons: kind 0 copies the phone's code to the clipboard, any
 * other kind sends it on WhatsApp through startActivitySafely.
 */
package app.core;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.widget.Toast;

import com.og.callrecording.MainActivity;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

/** Copies or sends the activation code. */
public final class CodeShareTask implements Function0<Object> {
    public final MainActivity activity;
    public final String code;
    public final int kind;

    public CodeShareTask(MainActivity activity, String code, int kind) {
        this.activity = activity;
        this.code = code;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        if (kind == 0) {
            activity.getSystemService(ClipboardManager.class)
                    .setPrimaryClip(ClipData.newPlainText("CallOG code", code));
            Toast.makeText(activity, "Code copied", Toast.LENGTH_SHORT).show();
        } else {
            activity.startActivitySafely(new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .setPackage("com.whatsapp")
                    .putExtra(Intent.EXTRA_TEXT, "My CallOG code: " + code));
        }
        return Unit.INSTANCE;
    }
}
