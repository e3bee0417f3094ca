/*
 * Captures a MainActivity, three strings, a long, a File and an int as a Runnable; run forwards
 * them, in constructor order, to a static method of MainActivity.
 */
package com.talrivan.music;

import java.io.File;

public final class MainActivity$$ExternalSyntheticLambda83 implements Runnable {
    public final MainActivity f$0;
    public final String f$1;
    public final long f$2;
    public final String f$3;
    public final File f$4;
    public final String f$5;
    public final int f$6;

    public MainActivity$$ExternalSyntheticLambda83(MainActivity mainActivity, String firstText, long longValue, String secondText, File file, String thirdText, int intValue) {
        this.f$0 = mainActivity;
        this.f$1 = firstText;
        this.f$2 = longValue;
        this.f$3 = secondText;
        this.f$4 = file;
        this.f$5 = thirdText;
        this.f$6 = intValue;
    }

    /**
     * Each call passes the same values stored at construction.
     */
    public final void run() {
        MainActivity.$r8$lambda$hRnzPPypkEOovlUkWNCbH7Nirjc(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
