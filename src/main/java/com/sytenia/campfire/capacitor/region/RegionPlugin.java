package com.sytenia.campfire.capacitor.region;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

@CapacitorPlugin(name = "Region")
public class RegionPlugin extends Plugin {

  @PluginMethod
  public void getDeviceRegion(PluginCall call) {
    // Get the system's default locale
    Locale defaultLocale = Locale.getDefault();

    // Get the country code of the default locale
    String countryCode = defaultLocale.getCountry();

    JSObject ret = new JSObject();
    ret.put("region", countryCode);
    call.resolve(ret);
  }
}
