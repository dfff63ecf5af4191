/*
 * Package-private marker interface; implementers need not supply any method.
 */
package com.google.android.gms.tagmanager;

interface ServiceListener {
}
