/*
 * Built once at class load and shared by every caller of getBus, so a registration lasts until
 * that subscriber unregisters.
 */
package ie.nordavex.extremepush.util;

import com.squareup.otto.Bus;

/**
 * The one bus the library posts its events on. Otto asserts that posts come from the main thread.
 */
public class BusProvider {
    private static final Bus BUS = new Bus();

    public static Bus getBus() {
        return BUS;
    }
}
