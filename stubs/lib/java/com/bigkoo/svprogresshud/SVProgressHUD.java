// Stand-in for the SVProgressHUD progress view library: shows the status text in a plain dialog
// over a live activity, otherwise in a toast.
package com.bigkoo.svprogresshud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.Toast;

public class SVProgressHUD {
    /** How long a success or error status stays up. */
    private static final long RESULT_DURATION_MS = 1500;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismissImmediately();
        }
    };
    private AlertDialog mDialog;
    private Toast mToast;

    public SVProgressHUD(Context context) {
        mContext = context;
    }

    /**
     * Shows the status with a spinner until dismissImmediately is called.
     */
    public void showWithStatus(String status) {
        show(status, true);
    }

    public void showSuccessWithStatus(String status) {
        show(status, false);
        mHandler.postDelayed(mDismissRunnable, RESULT_DURATION_MS);
    }

    public void showErrorWithStatus(String status) {
        show(status, false);
        mHandler.postDelayed(mDismissRunnable, RESULT_DURATION_MS);
    }

    public void dismissImmediately() {
        mHandler.removeCallbacks(mDismissRunnable);
        if (mDialog != null) {
            // A dialog whose activity is already gone has no window left to remove.
            if (mDialog.isShowing() && !((Activity) mContext).isDestroyed()) {
                mDialog.dismiss();
            }
            mDialog = null;
        }
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

    /*****************************************
     * Private Methods
     ******************************************/

    private void show(String status, boolean inProgress) {
        dismissImmediately();
        if (mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                    .setMessage(status)
                    .setCancelable(false);
            if (inProgress) {
                builder.setView(new ProgressBar(mContext));
            }
            mDialog = builder.create();
            mDialog.show();
        } else {
            mToast = Toast.makeText(mContext, status, inProgress ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            mToast.show();
        }
    }
}
