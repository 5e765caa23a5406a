/*
 * Unlike the library's own HUD view, this shows a plain platform ProgressDialog whose message is
 * the label.
 */
package com.kaopiz.kprogresshud;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Stand-in for the KProgressHUD library, which no registry here serves: only the members that the
 * app calls, showing a plain indeterminate progress dialog with the label.
 */
public class KProgressHUD
{
    public enum Style { SPIN_INDETERMINATE }

    private final ProgressDialog dialog;

    private KProgressHUD(Context context)
    {
        dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
    }

    public static KProgressHUD create(Context context)
    {
        return new KProgressHUD(context);
    }

    /** The one style there is, a spinner, is always shown. */
    public KProgressHUD setStyle(Style style)
    {
        return this;
    }

    public KProgressHUD setLabel(String label)
    {
        dialog.setMessage(label);
        return this;
    }

    public KProgressHUD setCancellable(boolean isCancellable)
    {
        dialog.setCancelable(isCancellable);
        return this;
    }

    /** The spinner keeps the platform's speed. */
    public KProgressHUD setAnimationSpeed(int scale)
    {
        return this;
    }

    public KProgressHUD show()
    {
        dialog.show();
        return this;
    }

    public void dismiss()
    {
        dialog.dismiss();
    }
}
