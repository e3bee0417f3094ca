/*
 * Packages a MainActivity, two strings, a long, two ints, three atomic holders, a ProgressBar and
 * a TextView as a Runnable. run passes all eleven, in constructor order, to a static method of
 * MainActivity.
 */
package com.talrivan.music;

import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class MainActivity$$ExternalSyntheticLambda72 implements Runnable {
    public final MainActivity f$0;
    public final String f$1;
    public final String f$2;
    public final long f$3;
    public final int f$4;
    public final int f$5;
    /**
     * The atomic holders are shared by reference, so values the target method stores in them are
     * visible to any other code holding the same objects.
     */
    public final AtomicLong f$6;
    public final AtomicInteger f$7;
    public final ProgressBar f$8;
    public final TextView f$9;
    public final AtomicReference f$10;

    public MainActivity$$ExternalSyntheticLambda72(MainActivity mainActivity, String firstText, String secondText, long longValue, int firstInt, int secondInt, AtomicLong atomicLong, AtomicInteger atomicInteger, ProgressBar progressBar, TextView textView, AtomicReference atomicReference) {
        this.f$0 = mainActivity;
        this.f$1 = firstText;
        this.f$2 = secondText;
        this.f$3 = longValue;
        this.f$4 = firstInt;
        this.f$5 = secondInt;
        this.f$6 = atomicLong;
        this.f$7 = atomicInteger;
        this.f$8 = progressBar;
        this.f$9 = textView;
        this.f$10 = atomicReference;
    }

    /**
     * The strings and numbers are fixed when the object is built.
     */
    public final void run() {
        MainActivity.$r8$lambda$AL9dfuy_gllFAfFtTIp2Gn_jTSQ(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10);
    }
}
