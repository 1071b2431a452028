/*
 * Starts the Capacitor bridge activity with five app plugins registered, and when a configuration
 * change is delivered to it, matches the status and navigation bar icon appearance to the current
 * night mode.
 */
package com.evtedor.training;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate()
    registerPlugin(HealthConnectPlugin.class);
    registerPlugin(WatchSourceDetectorPlugin.class);
    registerPlugin(DirectWatchPlugin.class);
    registerPlugin(SecureStoragePlugin.class);
    registerPlugin(PushSetupPlugin.class);
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Only the night bits of uiMode matter; both undefined and no count as light.
    int nightMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
    boolean isLight =
        nightMode != Configuration.UI_MODE_NIGHT_YES;
    WindowInsetsControllerCompat insetsController =
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    // Light appearance means dark icons, readable against light bar backgrounds.
    insetsController.setAppearanceLightStatusBars(isLight);
    insetsController.setAppearanceLightNavigationBars(isLight);
  }
}
