/*
 * Finds the device's MAC address once and caches it in a static field for later calls. It first
 * tries the hardware address of the interface named wlan0, then the WifiManager connection info,
 * then an all-zero address, so the result is never null.
 */
package app.stats;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.daltavel.uhf.UHFApplication;

import app.serial.HexUtils;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

public class MacAddressProvider {

    private static String macAddress;

    /**
     * Получить из системы MAC адрес устройства
     */
    @SuppressLint("HardwareIds")
    public static String getMacAddress() {
        // The cached value is returned without asking the system again, even when it is the zero
        // default.
        if (macAddress != null) {
            return macAddress;
        }

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for ( NetworkInterface intface : interfaces ) {
                if ( ! intface.getName().equalsIgnoreCase("wlan0") ) {
                    continue;
                }
                // Only an interface named wlan0 sets the address; if there is none, macAddress
                // stays null and the WifiManager fallback runs.
                macAddress = HexUtils.toHexString(intface.getHardwareAddress(), ":");
            }
        } catch (SocketException ex) {
            // не страшно, подстраховка ниже а не, то дэфолт
        }

        if ( macAddress == null ) {
            try {
                Context context = UHFApplication.getAppContext();
                if (context != null) {
                    WifiManager manager = (WifiManager) context.getApplicationContext().
                            getSystemService(Context.WIFI_SERVICE);
                    macAddress = manager.getConnectionInfo().getMacAddress();
                }
            } catch (Exception ex) {
                // не страшно, то дэфолт
            }
        }

        if ( macAddress == null ) {
            macAddress = "00:00:00:00:00:00";
        }

        return macAddress;
    }

}
