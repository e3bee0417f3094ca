/*
 * Bundles a MainActivity, two strings, a long, a ProgressBar, a TextView and a Dialog as a
 * Runnable; run hands them unchanged, in constructor order, to a static method of MainActivity.
 */
package com.talrivan.music;

import android.app.Dialog;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class MainActivity$$ExternalSyntheticLambda7 implements Runnable {
    public final MainActivity f$0;
    public final String f$1;
    public final String f$2;
    public final long f$3;
    public final ProgressBar f$4;
    public final TextView f$5;
    public final Dialog f$6;

    public MainActivity$$ExternalSyntheticLambda7(MainActivity mainActivity, String firstText, String secondText, long longValue, ProgressBar progressBar, TextView textView, Dialog dialog) {
        this.f$0 = mainActivity;
        this.f$1 = firstText;
        this.f$2 = secondText;
        this.f$3 = longValue;
        this.f$4 = progressBar;
        this.f$5 = textView;
        this.f$6 = dialog;
    }

    /**
     * The fields are final, so repeated runs pass identical arguments.
     */
    public final void run() {
        MainActivity.$r8$lambda$IN4CSON3ZV8WHMiiaAcXOXlOMeQ(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
