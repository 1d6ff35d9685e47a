/*
 * Declares the one callback through which each raw reply Bundle reaches the calling activity.
 */
package com.melvonex.thirdparty.listener;

import android.os.Bundle;

/**
 * Implemented by the calling app's activity: every request method of ThirdPartyManager casts its
 * activity to this, and each reply of the payment app arrives here.
 */
public interface ResultListener {

    void onReceiveResult(Bundle resultData);
}
