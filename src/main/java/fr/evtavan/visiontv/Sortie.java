package fr.evtavan.visiontv;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Lève le kiosque : retire le HOME préféré, les restrictions, le VPN always-on et le DNS privé
 * imposé, vide la liste du lock task, puis abandonne la propriété de l'appareil.
 */
public final class Sortie extends BroadcastReceiver {

    @Override
    public void onReceive(Context contexte, Intent intent) {
        DevicePolicyManager dpm = (DevicePolicyManager)
                contexte.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Does nothing unless this app is device owner, so a second broadcast after the exit stops
        // here.
        if (dpm == null || !dpm.isDeviceOwnerApp(contexte.getPackageName())) return;

        ComponentName admin = new ComponentName(contexte, Admin.class);

        dpm.clearPackagePersistentPreferredActivities(admin, contexte.getPackageName());

        for (String r : Accueil.RESTRICTIONS) dpm.clearUserRestriction(admin, r);
        for (String r : Accueil.RESTRICTIONS_PROTECTION) dpm.clearUserRestriction(admin, r);

        // VPN always-on retiré, DNS privé rendu au mode automatique.
        try { dpm.setAlwaysOnVpnPackage(admin, null, false); } catch (Exception ignore) { }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try { dpm.setGlobalPrivateDnsModeOpportunistic(admin); }
            catch (RuntimeException ignore) { }
        }

        // An empty list leaves no package allowed in lock task.
        dpm.setLockTaskPackages(admin, new String[0]);

        // Must stay last. Once ownership is dropped, none of the calls above could be made with
        // this admin.
        dpm.clearDeviceOwnerApp(contexte.getPackageName());
    }
}
