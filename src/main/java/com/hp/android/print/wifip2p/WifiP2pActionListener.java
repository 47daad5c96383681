/*
 * Callback pair reporting success with a result bundle, or failure with an int reason.
 */
package com.hp.android.print.wifip2p;

import android.os.Bundle;

public interface WifiP2pActionListener
{
  void onSuccess(Bundle bundle);
  void onFailure(int reason);
}
