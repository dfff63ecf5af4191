/*
 * Contract for running a given Runnable; the timing and thread are left to implementations.
 */
package com.google.android.gms.tagmanager;

interface TaskExecutor {
    void execute(Runnable runnable);
}
