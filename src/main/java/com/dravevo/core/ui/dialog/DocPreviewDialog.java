package com.dravevo.core.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.dravevo.core.R;

/**
 * Shown while a document is converted for preview; only its cancel button closes it.
 */
public class DocPreviewDialog extends Dialog {

    private final View mCancelView;

    public DocPreviewDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_doc_preview);
        setCancelable(false);
        mCancelView = findViewById(R.id.tv_cancel_preview);
    }

    public void setOnCancelPreviewListener(View.OnClickListener listener) {
        mCancelView.setOnClickListener(listener);
    }
}
