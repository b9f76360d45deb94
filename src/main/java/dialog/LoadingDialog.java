/*
 * An AlertDialog in the caller's theme whose only content is a ProgressBar.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * Dialog that shows a spinning loading indicator.
 */
public class LoadingDialog extends AlertDialog {

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        setView(new ProgressBar(context));
    }
}
