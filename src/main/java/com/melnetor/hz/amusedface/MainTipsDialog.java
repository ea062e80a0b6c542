/*
 * Shows a tip list built by TipItemAdapter from the given style, plus sure and cancel images whose
 * click handlers the caller supplies. The views are resolved in the constructor, so both setters
 * work right after construction, provided the dialog_help layout holds the referenced ids.
 */
package com.melnetor.hz.amusedface;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

public class MainTipsDialog extends Dialog{

    private ImageView sureImage, cancelImage;

    public MainTipsDialog(Context context, int theme, int style) {
        super(context, theme);
        initContl(context, style);
    }

    private void initContl(Context context,  int style) {
        setContentView(R.layout.dialog_help);

        ListView listView = (ListView)findViewById(R.id.tip_list);
        TipItemAdapter itemAdapter = new TipItemAdapter(context, style);
        listView.setAdapter(itemAdapter);

        sureImage = (ImageView)findViewById(R.id.dlg_img_sure);
        cancelImage = (ImageView)findViewById(R.id.dlg_img_cancel);
    }

    public void setSureClickListener(View.OnClickListener listener) {
        sureImage.setOnClickListener(listener);
    }

    public void setCancelClickListener(View.OnClickListener listener) {
        cancelImage.setOnClickListener(listener);
    }
}
