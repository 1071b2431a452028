/*
 * Reports to the web layer whether push setup can work: available is true only if a google_app_id
 * string resource exists and Google Play services is installed and enabled.
 */
package com.evtedor.training;

import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "PushSetup")
public class PushSetupPlugin extends Plugin {
  @PluginMethod
  public void status(PluginCall call) {
    // getIdentifier returns 0 when no resource of that name exists in the app package.
    boolean hasFirebaseAppId =
        getContext().getResources().getIdentifier("google_app_id", "string", getContext().getPackageName()) != 0;
    boolean googlePlayServicesEnabled;
    try {
      googlePlayServicesEnabled =
          getContext().getPackageManager().getApplicationInfo("com.google.android.gms", 0).enabled;
    } catch (PackageManager.NameNotFoundException error) {
      // A missing package is treated as disabled.
      googlePlayServicesEnabled = false;
    }

    JSObject result = new JSObject();
    result.put("available", hasFirebaseAppId && googlePlayServicesEnabled);
    call.resolve(result);
  }
}
