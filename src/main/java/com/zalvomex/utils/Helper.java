/*
 * Static helpers for an Android client, covering device identity, request signing, error messages,
 * connectivity checks and logo caching. Device data comes from the eth0 sysfs file, the Wi-Fi
 * service, the wlan0 interface, system properties and installed package versions. saveDeviceData
 * stores it as a UserDevice through SharedPreferencesHelper. The three auth builders read that
 * stored device back, so saveDeviceData must run before them. Server responses are mapped to
 * localized error text, connectivity is probed with a ping that may raise dialogs, and logos are
 * cached as PNG files in a private "logos" directory.
 */
package com.zalvomex.utils;

import android.app.UiModeManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.zalvomex.R;
import com.zalvomex.application.AppController;
import com.zalvomex.domain.ErrorCodesModel;
import com.zalvomex.domain.content.Channel;
import com.zalvomex.domain.user.User;
import com.zalvomex.domain.user.UserDevice;
import com.zalvomex.utils.Constants.ErrorCodes;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.security.SignatureException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Helper {
    public static int selectedProgramId;
    /**
     * Last network-problem dialog, shared across calls to pingGoogleToCheckNetwork so a second one
     * is not opened while it is still showing.
     */
    private static AlertDialog networkDialog;

    /**
     * Builds one UserDevice from the MAC address, user agent, push token, OS and build strings,
     * serial, device kind and app versions, then persists it. Packages that are not installed are
     * recorded as "N/A".
     */
    public static void saveDeviceData(Context context) {
        Logger.log("getMacAdress(context2 " + getMacAdress(context));
        String deviceKind = Helper.getDeviceKind(context);
        // A WebView is created here only to read the platform's default user-agent string.
        String ua = new WebView(context).getSettings().getUserAgentString();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        SharedPreferencesHelper.putDevice(new UserDevice(
                getMacAdress(context),
                ua,
                SharedPreferencesHelper.getGCMToken(),
                "android",
                "android " + android.os.Build.VERSION.RELEASE,
                android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL,
                getManufacturerSerialNumber(),
                deviceKind,
                String.valueOf(getVersionName(context)),
                String.valueOf(getVersionNameLauncher(context)),
                android.os.Build.DISPLAY,
                getVersionNameForApp(context, "com.google.android.gms"),
                getVersionNameForApp(context, "com.teamviewer.quicksupport.market"),
                getVersionNameForApp(context, "mk.neotel.feit"),
                ""));
    }

    /**
     * Picks a MAC address in fallback order. First the eth0 sysfs address, then the Wi-Fi service
     * address, then the wlan0 interface. The last step runs when Wi-Fi gives null or the
     * placeholder 02:00:00:00:00:00 that newer Android releases return in place of the real
     * address. The result can be null or an empty string when every source fails.
     */
    public static String getMacAdress(Context context) {
        String macaddress = null;
        macaddress = getEthMacAddress();
        if (macaddress != null) {
            return macaddress;
        }
        macaddress = getWifiMacAdress(context);
        if (macaddress == null || macaddress.equals("02:00:00:00:00:00")) {
            macaddress = getMacAdressForAndroidM(context);
        }
        return macaddress;
    }

    /**
     * Enumerates network interfaces and formats the hardware address of wlan0, matched
     * case-insensitively, as colon-separated upper-case hex. For example, bytes 0x0A and 0x1B
     * become "0A:1B" after the trailing colon is removed. Returns "" if wlan0 is absent, has no
     * address, or enumeration throws.
     */
    private static String getMacAdressForAndroidM(Context context) {
        String result = "";
        try {
            String interfaceName = "wlan0";
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase(interfaceName))
                    continue;

                byte[] mac = intf.getHardwareAddress();
                if (mac == null)
                    return "";

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    buf.append(String.format("%02X:", aMac));
                }
                if (buf.length() > 0)
                    buf.deleteCharAt(buf.length() - 1);
                result = buf.toString();
                break;
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Reads the MAC from the current Wi-Fi connection info. If it is null, turns Wi-Fi on and
     * reads the same info object again. If anything throws, it retries once with a fresh manager
     * and info after enabling Wi-Fi. Returns null when no address is obtained.
     */
    private static String getWifiMacAdress(Context context) {
        String macAddress = null;
        try {
            Logger.log("getWifiMacAdress 1 ");
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            if (info.getMacAddress() != null)
                macAddress = info.getMacAddress();
            else {
                manager.setWifiEnabled(true);
                macAddress = info.getMacAddress();
            }
        } catch (Exception e) {
            Logger.logError("getWifiMacAdress 1 ", e);
            try {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                wifiManager.setWifiEnabled(true);
                WifiInfo wInfo = wifiManager.getConnectionInfo();
                macAddress = wInfo.getMacAddress();
            } catch (Exception e2) {
                Logger.logError("getWifiMacAdress 2 ", e);
            }
        }
        return macAddress;
    }

    /**
     * Reads the eth0 address file, upper-cases it and keeps the first 17 characters, the length of
     * six hex pairs with five colons. A missing file yields null, and getDeviceKind treats that
     * null as "no Ethernet port".
     */
    private static String getEthMacAddress() {
        String macAddress = null;
        try {
            macAddress = loadFileAsString("/sys/class/net/eth0/address")
                    .toUpperCase().substring(0, 17);
        } catch (IOException e) {
        }
        return macAddress;
    }

    /**
     * Reads the whole file in 1024-character chunks into one string. I/O errors propagate to the
     * caller.
     */
    public static String loadFileAsString(String filePath) throws java.io.IOException {
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        char[] buf = new char[1024];
        int numRead = 0;
        while ((numRead = reader.read(buf)) != -1) {
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
            buf = new char[1024];
        }
        reader.close();
        return fileData.toString();
    }

    /**
     * Calls the hidden SystemProperties.get through reflection for "ril.serialnumber", with
     * "unknown" as the default. It falls back to Build.SERIAL when the lookup fails or returns
     * that default.
     */
    private static String getManufacturerSerialNumber() {
        String serial = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            serial = (String) (get.invoke(c, "ril.serialnumber", "unknown"));
        } catch (Exception e) {
            Logger.logError("getManufacturerSerialNumber catch ", e);
        }
        if (serial == null || serial.equals("unknown")) {
            serial = android.os.Build.SERIAL;
        }
        return serial;
    }

    /**
     * Returns "Wi-Fi" when a Wi-Fi network is available and connected. On API 13 and later, a
     * connected Ethernet network gives "LAN". Every other case, including no connection at all,
     * gives "3G".
     */
    public static String getConnectionType(Context context) {
        String connectionType = "3G";
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfoWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfoWifi != null && networkInfoWifi.isAvailable() && networkInfoWifi.isConnected()) {
            connectionType = "Wi-Fi";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            NetworkInfo networkInfoEthernet = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            if (networkInfoEthernet != null && networkInfoEthernet.isAvailable() && networkInfoEthernet.isConnected()) {
                connectionType = "LAN";
            } else {
                NetworkInfo networkInfoMobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (networkInfoMobile != null && networkInfoMobile.isAvailable() && networkInfoMobile.isConnected()) {
                    connectionType = "3G";
                } else {
                    connectionType = "3G";
                }
            }
        } else {
            NetworkInfo networkInfoMobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfoMobile != null && networkInfoMobile.isAvailable() && networkInfoMobile.isConnected()) {
                connectionType = "3G";
            } else {
                connectionType = "3G";
            }
        }

        return connectionType;
    }

    /**
     * Classifies the device as "STB", "AndroidSmartTV", "Tablet" or "Smartphone". Television UI
     * mode, or a Sony or Philips manufacturer, means a TV, and a B860H model counts as STB.
     * Otherwise the deviceType string resource decides. With "720", a device with no eth0 address
     * and not on the listed manufacturer/model list is a Tablet, and anything else is STB. Any
     * other value gives Smartphone when telephony is present and Tablet otherwise.
     */
    public static String getDeviceKind(Context context) {
        String deviceKind = null;
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION || Build.MANUFACTURER.contains("Sony") || Build.MANUFACTURER.toLowerCase().contains("philips")) {
            if (Build.MODEL.contains("B860H")) {
                deviceKind = "STB";
            } else {
                deviceKind = "AndroidSmartTV";
            }
        } else {
            String deviceTypeFromStrings = context.getResources().getString(R.string.deviceType);
            if (deviceTypeFromStrings.equals("720")) {
                // devices without an Ethernet port are tablets, except for known set-top boxes
                if (getEthMacAddress() == null && !Build.MANUFACTURER.equals("Geniatech") && !Build.MANUFACTURER.equals("rockchip") &&
                        !Build.MODEL.contains("Enjoy TV BOX") && !Build.MANUFACTURER.contains("Hisilicon") &&
                        !Build.MANUFACTURER.contains("MBX") && !Build.MANUFACTURER.contains("Coolech") &&
                        !Build.MODEL.contains("B860H")
                   )
                    deviceKind = "Tablet";
                else {
                    deviceKind = "STB";
                }
            } else if (deviceTypeFromStrings.equals("600")) {
                if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
                    deviceKind = "Smartphone";
                else
                    deviceKind = "Tablet";

            } else {
                if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
                    deviceKind = "Smartphone";
                else
                    deviceKind = "Tablet";
            }
        }
        return deviceKind;
    }

    /**
     * True only when the first line of the display mode file contains "576". A missing file, null
     * line or other exception gives false.
     */
    public static boolean isOnCRT() {
        try {
            BufferedReader modebr = new BufferedReader(new FileReader(new File(
                    "/sys/class/display/mode")));
            if (modebr.readLine().contains("576"))
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    private static String getDisplayResolution(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Produces width x height in pixels, e.g. "1280x720".
        return display.getWidth() + "x" + display.getHeight();
    }

    /**
     * Maps the response's "meta" object to an ErrorCodesModel. A code equal to ErrorCodes.OK
     * yields an "ok" model. Otherwise core_error_code is looked up as a string resource named "E"
     * plus the number, e.g. 105 becomes "E105". A missing resource (id 0) gives an empty message.
     * A missing meta, code or core_error_code gives code -1 with "error".
     */
    public static ErrorCodesModel getMetaMessage(JSONObject response, Context context) {
        ErrorCodesModel error = null;
        try {
            JSONObject jsonMeta = response.getJSONObject("meta");
            if (jsonMeta.getInt("code") == ErrorCodes.OK)
                error = new ErrorCodesModel(ErrorCodes.OK, "ok");
            else {
                int id = context.getResources().getIdentifier("E" + String.valueOf(jsonMeta.getInt("core_error_code")), "string", context.getPackageName());
                String message = "";
                if (id == 0) {
                    message = "";
                } else {
                    message = (String) context.getResources().getText(id);
                }
                error = new ErrorCodesModel(jsonMeta.getInt("core_error_code"), message);
            }
        } catch (JSONException e1) {
            error = new ErrorCodesModel(-1, "error");
        }
        return error;
    }

    public static String findApplicationVersion(Context context) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return pInfo.versionName;
    }

    /**
     * Sets the JVM default locale and pushes a configuration with that locale into the context's
     * resources, so strings loaded afterwards use the new language.
     */
    public static void changeLocale(Context context, String newLocale) {
        Locale locale = new Locale(newLocale);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    /**
     * The timestamp is the local time in milliseconds minus the stored server time difference,
     * keeping it on the server's clock. If signing throws, the "authorization" entry is put as
     * null. The MAC is read live here, while the device kind comes from the stored UserDevice.
     */
    public static Map<String, String> generateUserBasicAuth(Context context, String username, String password) {
        Map<String, String> params = new HashMap<String, String>();
        String signature = null;
        String time = String.valueOf(new Date().getTime() - SharedPreferencesHelper.getServerTimeDifference());
        UserDevice device = SharedPreferencesHelper.getDevice();
        try {
            signature = Signature.generateAuthorizationHeader_UserBasicAuth(username, password, getMacAdress(context), device.deviceKind, time);
        } catch (SignatureException e) {
        }
        params.put("authorization", signature);
        params.put("DeviceKind", device.deviceKind);
        return params;
    }

    /**
     * Same timestamp and DeviceKind handling as generateUserBasicAuth, but the signature covers
     * only the live MAC address and the time.
     */
    public static Map<String, String> generateSTBMacAuth(Context context) {
        Map<String, String> params = new HashMap<String, String>();
        String signature = null;
        String time = String.valueOf(new Date().getTime() - SharedPreferencesHelper.getServerTimeDifference());
        UserDevice device = SharedPreferencesHelper.getDevice();
        try {
            signature = Signature.generateAuthorizationHeader_STBMacAddressAuth(getMacAdress(context), time);
        } catch (SignatureException e) {
            Logger.logError("generateSTBMacAuth ", e);
        }
        params.put("authorization", signature);
        params.put("DeviceKind", device.deviceKind);
        Logger.log("generateSTBMacAuth " + params.keySet().toString());
        return params;
    }

    /**
     * Signs the token with the MAC address stored in the saved UserDevice, not a freshly read one.
     * It also adds the stored OS version and this app's numeric version as extra header values.
     */
    public static Map<String, String> generateTokenAuthParams(Context context, String token) {
        Map<String, String> params = new HashMap<String, String>();
        String signature = null;
        String time = String.valueOf((new Date()).getTime() - SharedPreferencesHelper.getServerTimeDifference());
        UserDevice device = SharedPreferencesHelper.getDevice();
        Logger.log("generateTokenAuthParams device.macAddress" + device.macAddress);
        Logger.log("generateTokenAuthParams time " + time);
        Logger.log("generateTokenAuthParams SharedPreferencesHelper.getServerTimeDifference() " + SharedPreferencesHelper.getServerTimeDifference());
        try {
            signature = Signature.generateAuthorizationHeader_UserTokenAuth(token, device.macAddress, time);
        } catch (SignatureException e) {
            Logger.logError("error ", e);
        }
        params.put("authorization", signature);
        params.put("DeviceKind", device.deviceKind);
        params.put("AndroidOSVersion", device.deviceOSVersion);
        params.put("AndroidOTTClientVersion", String.valueOf(getVersionName(context)));
        return params;
    }

    /**
     * A package counts as installed when the package manager returns info for it without throwing
     * NameNotFoundException.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * USD amounts are divided by 100, e.g. 1500 gives Integer 15 and 1550 gives Double 15.5. MKD
     * amounts are kept as they are but become an Integer when whole, e.g. 120.0 gives 120. Any
     * other currency returns the amount unchanged as a Double.
     */
    public static Object convertPrice(double amount, String currency) {
        Number price = amount;
        if (currency.equals("USD")) {
            price = amount / 100;
            if (price.doubleValue() == Math.ceil(price.doubleValue()))
                price = (int) price.doubleValue();
            else
                price = price.doubleValue();

        } else if (currency.equals("MKD")) {
            if (amount == Math.ceil(amount))
                price = (int) amount;
            else
                price = amount;
        }
        return price;
    }

    /**
     * Parses this app's versionName as a double, e.g. "2.5" gives 2.5. Returns -1 when the package
     * lookup fails or the context is null.
     */
    public static double getVersionName(Context context) {
        try {
            return Double.valueOf(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError("Version Name not available: ", e);
        } catch (NullPointerException e) {
            Logger.logError("Context is null: ", e);
        }
        return -1;
    }

    /**
     * Same parsing for the launcher package, but returns 0 on failure.
     */
    public static double getVersionNameLauncher(Context context) {
        try {
            return Double.valueOf(context.getPackageManager()
                    .getPackageInfo("com.zalvomex.launcher", 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError("Version Name not available: ", e);
        } catch (NullPointerException e) {
            Logger.logError("Context is null: ", e);
        }
        return 0;
    }

    /**
     * Returns the raw versionName of any package, or "N/A" when it is not installed.
     */
    public static String getVersionNameForApp(Context context, String appPackage) {
        try {
            return context.getPackageManager().getPackageInfo(appPackage, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError("Version Name not available: ", e);
        } catch (NullPointerException e) {
            Logger.logError("Context is null: ", e);
        }
        return "N/A";
    }

    public static String getChannelName(Channel channel, String selectedLang) {
        // MK, BG, RS and RU, matched case-sensitively, choose the Cyrillic channel name, and all
        // other codes choose the default name.
        return selectedLang.equals("MK") || selectedLang.equals("BG") || selectedLang.equals("RS") || selectedLang.equals("RU") ? channel.channelNameInCyrillic : channel.channelName; // Add cyrilic langs here
    }

    /**
     * Runs one ping to the configured host with a one-second wait and blocks the calling thread
     * until it exits. A non-zero exit means no network: a network-problem dialog is shown unless
     * the passed dialog or the stored one is already showing. Exit 0 means the network works, so a
     * server-error alert is shown only when showServerErrorMessage is set. Returns the stored
     * network dialog, which may come from an earlier call or be null.
     */
    public static AlertDialog pingGoogleToCheckNetwork(final Context context, String source, boolean showServerErrorMessage, AlertDialog alertDialogEx) {
        Logger.log("pingGoogleToCheckNetwork Splash" + source);
        Runtime runtime = Runtime.getRuntime();
        Process mIpAddrProcess = null;
        int mExitValue = -1;
        try {
            String pingCommand = "/system/bin/ping -c 1 -W 1 stream1.provider.example";
            mIpAddrProcess = runtime.exec(pingCommand);
            mExitValue = mIpAddrProcess.waitFor();
            Logger.log("pingGoogleToCheckNetwork Splash mExitValue " + mExitValue);
            if (mExitValue != 0) {
                if (context != null && (alertDialogEx == null || !alertDialogEx.isShowing()) && (networkDialog == null || !networkDialog.isShowing())) {
                    networkDialog = Alerts.showAlert(
                            context,
                            context.getString(R.string.network_problem_title),
                            context.getString(R.string.network_problem_text),
                            context.getString(R.string.ok));
                    // The positive button dismisses the dialog through the shared field, which
                    // points to this dialog until another one replaces it.
                    networkDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            networkDialog.dismiss();
                        }
                    });
                }
            } else {
                if (context != null) {
                    if (showServerErrorMessage) {
                        Alerts.showAlert(
                                context,
                                context.getString(R.string.serverError_title),
                                context.getString(R.string.serverError),
                                context.getString(R.string.ok));
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError("pingGoogleToCheckNetwork Splash Exception1 :", e);
        }
        return networkDialog;
    }

    /**
     * Writes the bitmap on a new background thread as a quality-100 PNG named logoName into the
     * app-private "logos" directory. Errors are only logged. To be found later by imageExist,
     * logoName should match getFileNameFromURL of the logo URL.
     */
    public static void saveImageLocally(final Bitmap bitmapImage, final String logoName) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = AppController.getInstance().getApplicationContext();
                if (context != null) {
                    Logger.log("DWIMAGES saveImageLocally " + logoName);
                    File directory = new ContextWrapper(context).getDir("logos", Context.MODE_PRIVATE);
                    try {
                        File mypath = new File(directory, logoName);
                        Logger.log("DWIMAGES saveImageLocally mypath " + mypath.getPath());
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(mypath);
                            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            Logger.log("DWIMAGES saveImageLocally getAbsolutePath  " + directory.getPath());
                        } catch (Exception e) {
                            Logger.logError("DWIMAGES saveImageLocally ", e);
                        } finally {
                            fos.close();
                        }
                    } catch (Exception e) {
                        Logger.logError("DWIMAGES saveImageLocally ", e);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Uses the application context from AppController and returns null when it is unavailable.
     */
    public static String imageExist(String logoLocationURL) {
        String imagePath = null;
        final Context context = AppController.getInstance().getApplicationContext();
        if (context != null) {
            imagePath = imageExist(context, logoLocationURL);
        }
        return imagePath;
    }

    /**
     * Returns the path of the cached logo whose name is the last URL segment, or null when it is
     * not cached.
     */
    public static String imageExist(final Context context, final String logoLocationURL) {
        String imagePath = null;
        if (context != null) {
            File directory = new ContextWrapper(context).getDir("logos", Context.MODE_PRIVATE);
            String logoName = getFileNameFromURL(logoLocationURL);
            if (logoName != null) {
                File file = new File(directory, logoName);
                if (file.exists()) {
                    return file.getPath();
                }
            }
        }
        return imagePath;
    }

    /**
     * Returns the text after the last '/', e.g. "a/b/logo.png" gives "logo.png". A string without
     * '/' is returned whole, and a null input gives null.
     */
    public static String getFileNameFromURL(String logoLocation) {
        String fileName = null;
        try {
            fileName = logoLocation.substring(logoLocation.lastIndexOf('/') + 1, logoLocation.length());
        } catch (Exception e) {
        }
        return fileName;
    }

    /**
     * True when there is no user at all, or when a known user is on Wi-Fi with a stored STB device
     * and has not set skipWifiAlert.
     */
    public static boolean isOnWifiAndSTB(Context context, User user, UserDevice device) {
        String connection = Helper.getConnectionType(context);
        if (user == null || (user != null && connection.equals("Wi-Fi") && device != null && device.deviceKind.equals("STB") && !user.skipWifiAlert)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens a su shell and writes a setprop command that sets media.hls.disable-nuplayer to the
     * given value. It does not wait for the shell to finish. On devices without su, exec throws
     * and the error is only logged.
     */
    public static void disableNuPlayer(int on) {
        try {
            Process suProcess = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(suProcess.getOutputStream());
            os.writeBytes("adb shell\n");
            os.flush();
            os.writeBytes("setprop media.hls.disable-nuplayer " + on + "\n");
            os.writeBytes("exit\n");
            os.flush();
            Logger.log("disableNuPlayer: setprop media.hls.disable-nuplayer " + on);
        } catch (Exception e) {
            Logger.logError("trying to disableNuPlayer error  ", e);
        }
    }
}
