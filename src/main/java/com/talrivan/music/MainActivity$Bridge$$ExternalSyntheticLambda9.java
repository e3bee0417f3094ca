/*
 * Captures a MainActivity.Bridge, two booleans, two strings, a File and a double as a Runnable;
 * run passes them, in constructor order, to a static method of MainActivity.Bridge.
 */
package com.talrivan.music;

import java.io.File;

public final class MainActivity$Bridge$$ExternalSyntheticLambda9 implements Runnable {
    public final MainActivity.Bridge f$0;
    public final boolean f$1;
    public final String f$2;
    public final boolean f$3;
    public final File f$4;
    public final String f$5;
    public final double f$6;

    public MainActivity$Bridge$$ExternalSyntheticLambda9(MainActivity.Bridge bridge, boolean firstFlag, String firstText, boolean secondFlag, File file, String secondText, double doubleValue) {
        this.f$0 = bridge;
        this.f$1 = firstFlag;
        this.f$2 = firstText;
        this.f$3 = secondFlag;
        this.f$4 = file;
        this.f$5 = secondText;
        this.f$6 = doubleValue;
    }

    /**
     * The fields are final, so each run repeats the same call.
     */
    public final void run() {
        MainActivity.Bridge.$r8$lambda$yFNJGYTlwb_0wuD5gjhF8hOzWng(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
