package com.telveza.soundautoadjust.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.telveza.soundautoadjust.R;

/**
 * A toast with the app's own look: the layout toast_common, whose root is toast_layout_root.
 */
public class ToastCommon {

    private Toast toast;

    public static ToastCommon createToastConfig() {
        return new ToastCommon();
    }

    /**
     * Shows text in the custom layout; a toast still on screen from an earlier call is replaced.
     */
    public void ToastShow(Context context, ViewGroup root, String text) {
        View layout = LayoutInflater.from(context).inflate(R.layout.toast_common, root, false);
        TextView textView = (TextView) layout.findViewById(R.id.tv_toast_text);
        textView.setText(text);
        if (toast != null) {
            toast.cancel();
        }
        toast = new Toast(context.getApplicationContext());
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
}
