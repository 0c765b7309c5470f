/*
 * Stand-in for the Samsung Pass SDK (com.samsung.android.sdk.pass), which no registry serves.
 * It acts as a device that does not support it: Spass.initialize throws SsdkUnsupportedException.
 * Only the members the app calls.
 */
package com.samsung.android.sdk.pass;

/** Never thrown by the stand-in. */
public class SpassInvalidStateException extends IllegalStateException {
}
