/*
 * Builds each toast from scratch, with no state kept between calls: the layout is inflated anew,
 * coloured and filled, then shown on the application context. The int forms first turn their
 * resource ids into text with context.getString. The showToast and showMessage forms are only
 * aliases that forward their arguments unchanged to the matching show.
 */
package com.obnorio.application.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obnorio.application.R;

/**
 * Shows the app's toast: an optional title over the message, green for a success and red for an
 * error. Every form below ends in the same show(Context, String, String, ...).
 */
public class ToastHelper {

    /**
     * The layout is inflated with a null parent, so it gets no layout params from a container. The
     * background is only a colour resource picked by success: true gives toast_success and false
     * gives toast_error.
     */
    public static void show(Context context, String message, String title, LayoutInflater inflater, boolean success, int duration) {
        View layout = inflater.inflate(R.layout.toast, null);
        layout.setBackgroundResource(success ? R.color.toast_success : R.color.toast_error);

        TextView titleView = layout.findViewById(R.id.toast_title);
        titleView.setText(title);
        // Only a null title hides the title row (GONE) and leaves the message alone. An empty
        // string still shows an empty, visible title row.
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
        ((TextView) layout.findViewById(R.id.toast_message)).setText(message);

        // The Context argument is used only for this application context and, in the int forms,
        // for getString.
        Toast toast = new Toast(context.getApplicationContext());
        // The duration is passed through unchecked, so callers give Toast.LENGTH_SHORT or
        // Toast.LENGTH_LONG.
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Both ids are resolved, so this form always shows a title. An id that names no string makes
     * getString throw Resources.NotFoundException before anything is shown.
     */
    public static void show(Context context, int message, int title, LayoutInflater inflater, boolean success, int duration) {
        show(context, context.getString(message), context.getString(title), inflater, success, duration);
    }

    /**
     * The untitled forms pass a null title, which hides the title row.
     */
    public static void show(Context context, int message, LayoutInflater inflater, boolean success, int duration) {
        show(context, context.getString(message), null, inflater, success, duration);
    }

    public static void show(Context context, String message, LayoutInflater inflater, boolean success, int duration) {
        show(context, message, null, inflater, success, duration);
    }

    /**
     * Gives the same toast as show with the same arguments.
     */
    public static void showToast(Context context, String message, String title, LayoutInflater inflater, boolean success, int duration) {
        show(context, message, title, inflater, success, duration);
    }

    public static void showToast(Context context, int message, int title, LayoutInflater inflater, boolean success, int duration) {
        show(context, message, title, inflater, success, duration);
    }

    public static void showToast(Context context, int message, LayoutInflater inflater, boolean success, int duration) {
        show(context, message, inflater, success, duration);
    }

    public static void showToast(Context context, String message, LayoutInflater inflater, boolean success, int duration) {
        show(context, message, inflater, success, duration);
    }

    /**
     * Same as showToast with an int message and no title.
     */
    public static void showMessage(Context context, int message, LayoutInflater inflater, boolean success, int duration) {
        show(context, message, inflater, success, duration);
    }
}
