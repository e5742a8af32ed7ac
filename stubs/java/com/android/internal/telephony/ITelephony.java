/*
 * Stand-in for the phone's hidden telephony interface, with the one member the app calls. The
 * phone (here the stand-in in stubs/phone) hands out the object that implements it.
 */
package com.android.internal.telephony;

import android.os.RemoteException;

/**
 * Unlike the platform's AIDL-generated ITelephony, this interface extends no IInterface and has no
 * Stub class.
 */
public interface ITelephony {
	void endCall() throws RemoteException;
}
