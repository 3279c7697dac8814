/*
 * Positive-button handler for the detection error dialog; its empty onClick lets the dialog close
 * and leaves the screen open.
 */
package com.melvitra.doctor.activity;

import android.content.DialogInterface;

class AlertOkListener implements DialogInterface.OnClickListener {

    final StartDetectActivity activity;

    AlertOkListener(StartDetectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 仅关闭对话框
    }
}
