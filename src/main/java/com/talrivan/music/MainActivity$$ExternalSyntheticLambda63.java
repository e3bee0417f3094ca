/*
 * Wraps a MainActivity, a Dialog, two longs, a Throwable and two strings as a Runnable whose run
 * passes them, in constructor order, to a static method of MainActivity.
 */
package com.talrivan.music;

import android.app.Dialog;

public final class MainActivity$$ExternalSyntheticLambda63 implements Runnable {
    public final MainActivity f$0;
    public final Dialog f$1;
    public final long f$2;
    public final Throwable f$3;
    public final String f$4;
    public final String f$5;
    public final long f$6;

    public MainActivity$$ExternalSyntheticLambda63(MainActivity mainActivity, Dialog dialog, long firstLong, Throwable throwable, String firstText, String secondText, long secondLong) {
        this.f$0 = mainActivity;
        this.f$1 = dialog;
        this.f$2 = firstLong;
        this.f$3 = throwable;
        this.f$4 = firstText;
        this.f$5 = secondText;
        this.f$6 = secondLong;
    }

    /**
     * Each call forwards the same values fixed at construction.
     */
    public final void run() {
        MainActivity.$r8$lambda$jsAi2jt2pgfdiML2tbhGJdj1gt0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
