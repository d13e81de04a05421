package fr.evtavan.visiontv;

import android.app.admin.DeviceAdminReceiver;

/**
 * Récepteur d'administration de l'appareil.
 *
 * @see Sortie
 */
public final class Admin extends DeviceAdminReceiver {
}
