/*
 * Gathers three device values: the Android id from secure settings, the first non-loopback IPv4
 * address across the network interfaces, and a root guess from build tags and a fixed list of su
 * paths. Every method is static and keeps no state, so callers may use them in any order and as
 * often as they like.
 */
package com.obnoria;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Device values that the portal URL and the token registration carry.
 */
public final class DeviceInfo {
    private DeviceInfo() {
    }

    /**
     * Reads ANDROID_ID through the given context's content resolver, so any context will do.
     */
    public static final String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // The first IPv4 address that is not a loopback address, or null when there is none
    public static final String getLocalIpv4Address() {
        try {
            // Interfaces and their addresses are walked in the order the system lists them, so
            // where several interfaces have IPv4 addresses the one returned depends on that order;
            // IPv6 addresses are always skipped.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            // A failure while listing interfaces gives the same null as finding no usable address.
            return null;
        }
        return null;
    }

    public static final class RootChecker {
        private static final String[] SU_PATHS = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
                "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su"};

        private RootChecker() {
        }

        // A test-keys build or an su binary in one of the usual places
        public static final boolean isRooted() {
            // The check uses contains, so a comma-separated list such as dev-keys,test-keys
            // matches as well.
            if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
                return true;
            }
            // The first path that exists ends the scan with true; File.exists only checks
            // presence, not whether the file can run.
            for (String path : SU_PATHS) {
                if (new File(path).exists()) {
                    return true;
                }
            }
            return false;
        }
    }
}
