/*
 * Robolectric tests for the Sortie receiver. A broadcast is addressed to it directly, and the main
 * looper is drained so that it runs. Under device ownership it must undo the kiosk Accueil
 * applied; without ownership it must leave restrictions as they are.
 */
package fr.evtavan.visiontv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.UserManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SortieTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
    private final UserManager um = app.getSystemService(UserManager.class);
    private final ComponentName admin = new ComponentName(app, Admin.class);

    /** Comme adb : am broadcast -n fr.evtavan.visiontv/.Sortie */
    private void diffuser() {
        app.sendBroadcast(new Intent().setComponent(new ComponentName(app, Sortie.class)));
        // sendBroadcast only queues delivery; idling the main looper runs the receiver before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sortieDefaitLeKiosque() {
        shadowOf(dpm).setDeviceOwner(admin);
        // Starting Accueil as device owner applies the kiosk first, shown by a non-empty home
        // list.
        Robolectric.buildActivity(Accueil.class).setup();
        assertFalse(AccueilTest.homes().isEmpty());

        diffuser();

        assertTrue(AccueilTest.homes().isEmpty());
        for (String r : Accueil.RESTRICTIONS) assertFalse(r, um.hasUserRestriction(r));
        for (String r : Accueil.RESTRICTIONS_PROTECTION) assertFalse(r, um.hasUserRestriction(r));
        // The lock task package list must be emptied, not only the home and restrictions.
        assertEquals(0, dpm.getLockTaskPackages(admin).length);
    }

    @Test
    public void sortieNeChangeRienSansPropriete() {
        // A restriction is set directly on the shadow with no device owner; it must survive the
        // broadcast.
        shadowOf(um).setUserRestriction(android.os.Process.myUserHandle(),
                UserManager.DISALLOW_FACTORY_RESET, true);
        diffuser();
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
    }
}
