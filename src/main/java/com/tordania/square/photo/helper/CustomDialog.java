/*
 * Yes/no dialog whose two buttons share one handler, which writes a static field before
 * dismissing, so code that reacts to the dismissal can read it. Closing the dialog another way,
 * such as with Back, leaves the last value in place.
 */
package com.tordania.square.photo.helper;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.tordania.square.photo.EditorActivity;
import com.tordania.square.photo.R;

/**
 * asks whether to leave the editor without saving; the answer is left in EditorActivity.DIALOG_RESULT
 */
public class CustomDialog extends Dialog implements View.OnClickListener {

    public CustomDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_dialog);
        findViewById(R.id.dialog_yes).setOnClickListener(this);
        findViewById(R.id.dialog_no).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Any button other than dialog_yes writes 0.
        EditorActivity.DIALOG_RESULT = view.getId() == R.id.dialog_yes ? 1 : 0;
        dismiss();
    }
}
