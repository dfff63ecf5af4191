/*
 * Abstract base type; each concrete subclass must implement the public dispatch() method.
 */
package com.google.android.gms.tagmanager;

abstract class ServiceManager {
    public abstract void dispatch();
}
