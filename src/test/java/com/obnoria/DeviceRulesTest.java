/*
 * Robolectric tests for DeviceInfo and NetworkUtils, run against the host machine's real network
 * interfaces and a shadowed ConnectivityManager. Build.TAGS is overwritten by reflection and the
 * connectivity shadow is changed inside the test, so each case sets the state it asserts on.
 */
package com.obnoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.obnoria.a.NetworkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;

@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {
    @Test
    public void localAddressIsANonLoopbackIpv4OfThisMachine() throws Exception {
        // Needs a non-loopback IPv4 interface on the test machine; with none, getLocalIpv4Address
        // gives null, getByName(null) resolves to loopback, and the assert fails.
        InetAddress address = InetAddress.getByName(DeviceInfo.getLocalIpv4Address());
        assertTrue(address instanceof Inet4Address && !address.isLoopbackAddress());
        assertNotNull(NetworkInterface.getByInetAddress(address));
    }

    @Test
    public void testKeysBuildCountsAsRooted() {
        // release-keys alone gives false only when none of the su paths exist on the host running
        // the test.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys");
        assertFalse(DeviceInfo.RootChecker.isRooted());
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "dev-keys,test-keys");
        assertTrue(DeviceInfo.RootChecker.isRooted());
    }

    @Test
    public void onlineOnlyWhenTheActiveNetworkIsConnected() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric starts with a connected default network, which this confirms before the
        // state is changed.
        assertNotNull(manager.getActiveNetworkInfo());
        assertTrue(NetworkUtils.isOnline(context));
        // A disconnected Wi-Fi network is still an active network, so this step exercises
        // isConnected rather than the null check.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(NetworkUtils.isOnline(context));
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isOnline(context));
    }
}
