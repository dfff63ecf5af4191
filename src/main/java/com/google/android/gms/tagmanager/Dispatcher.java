/*
 * Package-private contract for objects offering one no-argument dispatch() operation.
 */
package com.google.android.gms.tagmanager;

interface Dispatcher {
    void dispatch();
}
