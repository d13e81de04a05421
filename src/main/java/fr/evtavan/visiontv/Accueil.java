package fr.evtavan.visiontv;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Accueil du boîtier, déclaré comme HOME.
 *
 * Une seule activité, un seul WebView : la planche d'icônes (index.html, dans l'APK) et sa logique
 * vivent du côté JavaScript. Ce qui relève du téléviseur — les apps Android, les réglages,
 * l'ouverture d'une URL dans le navigateur — remonte ici par le pont {@code VisionAndroid}.
 */
public final class Accueil extends Activity {

    /** Paquet du client VPN, épinglé en always-on s'il est installé. */
    static final String VPN = "com.wireguard.android";

    /** Hôte du DNS privé imposé (mode « hôte spécifié »). */
    static final String DNS_PROTEGE = "dns.adguard-dns.com";

    /** Restrictions posées par {@link #kiosque} et retirées par {@link Sortie}. */
    static final String[] RESTRICTIONS = {
            UserManager.DISALLOW_FACTORY_RESET,
            UserManager.DISALLOW_SAFE_BOOT,
            UserManager.DISALLOW_ADD_USER,
            UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
    };

    /** Restrictions posées par {@link #proteger} et retirées par {@link Sortie} : empêcher de
     *  reconfigurer le DNS privé ou le VPN. */
    static final String[] RESTRICTIONS_PROTECTION = {
            UserManager.DISALLOW_CONFIG_PRIVATE_DNS,
            UserManager.DISALLOW_CONFIG_VPN,
    };

    /** Paquets autorisés en lock task, en plus de l'accueil lui-même. */
    static final String[] AUTORISEES = {
            "com.netflix.ninja",
            "com.canal.android.canal",
            "com.amazon.amazonvideo.livingroom",
            "com.nst.iptvsmarterstvbox",            // IPTV SMARTERS PRO
            "com.google.android.youtube.tv",        // YouTube (TV)
            "com.disney.disneyplus",                // Disney+
            "com.spotify.tv.android",               // Spotify (TV)
            "com.plexapp.android",                  // Plex
            "org.jellyfin.androidtv",               // Jellyfin
            "fr.visionpos.pos",                     // VisionPOS
            "com.android.chrome",
            "com.android.vending",                  // Play Store
            "com.google.android.tv.remote.service",
            "com.google.android.katniss",
    };

    private WebView web;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        web = new WebView(this);
        web.setBackgroundColor(Color.BLACK);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);

        WebSettings cfg = web.getSettings();
        cfg.setJavaScriptEnabled(true);
        cfg.setDomStorageEnabled(true);
        cfg.setMediaPlaybackRequiresUserGesture(false);
        cfg.setAllowContentAccess(false);
        cfg.setTextZoom(100);

        // Seules les pages de l'APK se chargent dans le WebView ; tout autre lien est bloqué.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // Returning true cancels the load, so an https link in the page is dropped, not
                // passed to a browser.
                return !req.getUrl().toString().startsWith("file:///android_asset/");
            }
        });

        web.addJavascriptInterface(new Pont(), "VisionAndroid");

        setContentView(web);
        // Also called from every onResume. Each call replaces or re-adds the same policies.
        kiosque();
        web.loadUrl("file:///android_asset/index.html");
        web.requestFocus();
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Set again whenever focus returns, since the system can clear these flags while another
        // window has focus.
        if (!focus) return;
        // Plein écran immersif : barres système masquées.
        web.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        web.requestFocus();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        int code = e.getKeyCode();

        // BACK : page précédente du WebView, jamais rendu à Android.
        if (code == KeyEvent.KEYCODE_BACK) {
            // Consumed on both DOWN and UP, but acted on only at UP so one press goes back once.
            // Without history it does nothing and the home is never left.
            if (e.getAction() == KeyEvent.ACTION_UP && web.canGoBack()) web.goBack();
            return true;
        }

        // Bouton central de la télécommande et bouton A de la manette : rejoués en ENTER.
        // Tout le reste suit le traitement normal.
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_BUTTON_A) {
            // The action is kept so DOWN and UP still arrive as a pair.
            return web.dispatchKeyEvent(
                    new KeyEvent(e.getAction(), KeyEvent.KEYCODE_ENTER));
        }

        return super.dispatchKeyEvent(e);
    }

    @Override
    protected void onPause() {
        super.onPause();
        web.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
        kiosque();
    }

    /** Pose le HOME, le lock task et les restrictions si l'app est propriétaire de l'appareil.
     *  Renvoie vrai dans ce cas, faux sinon (rien n'est alors fait). */
    private boolean kiosque() {
        DevicePolicyManager dpm = (DevicePolicyManager)
                getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Without device ownership the page still loads, and Pont.kiosque reports false.
        if (dpm == null || !dpm.isDeviceOwnerApp(getPackageName())) return false;

        ComponentName admin = new ComponentName(this, Admin.class);

        // Kiosque : ce paquet et les apps autorisées, rien d'autre.
        String[] paquets = new String[AUTORISEES.length + 1];
        paquets[0] = getPackageName();
        System.arraycopy(AUTORISEES, 0, paquets, 1, AUTORISEES.length);
        dpm.setLockTaskPackages(admin, paquets);
        // Below Android 9 this call does not exist and the default lock task features apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // En lock task, seul le bouton HOME reste actif.
            dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_HOME);
        }

        // Notre accueil devient le HOME persistant de l'appareil.
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        dpm.addPersistentPreferredActivity(admin, home, new ComponentName(this, Accueil.class));

        for (String r : RESTRICTIONS) dpm.addUserRestriction(admin, r);

        proteger(dpm, admin);

        // Can throw if lock task is refused. The policies above stay set and true is still
        // returned.
        try { startLockTask(); } catch (RuntimeException ignore) { }
        return true;
    }

    /** Restrictions DNS/VPN, VPN always-on s'il est installé, DNS privé imposé (Android 10+). */
    private void proteger(final DevicePolicyManager dpm, final ComponentName admin) {
        for (String r : RESTRICTIONS_PROTECTION) dpm.addUserRestriction(admin, r);

        if (installee(VPN)) {
            // Lockdown is off, so traffic still flows while the VPN is down. A package Android
            // refuses is ignored.
            try { dpm.setAlwaysOnVpnPackage(admin, VPN, false); } catch (Exception ignore) { }
        }

        // Global private DNS can only be set from Android 10.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        // This call may block for seconds while the host is checked, so it runs on its own thread.
        // The result is never reported back.
        new Thread(new Runnable() {      // écriture DNS hors du thread UI
            @Override public void run() {
                try { dpm.setGlobalPrivateDnsModeSpecifiedHost(admin, DNS_PROTEGE); }
                catch (RuntimeException ignore) { }
            }
        }).start();
    }

    private boolean installee(String paquet) {
        // Any lookup failure counts as not installed.
        try { getPackageManager().getPackageInfo(paquet, 0); return true; }
        catch (Exception e) { return false; }
    }

    private boolean demarrer(Intent i) {
        if (i == null) return false;
        // En lock task, Android bloque sans erreur une cible hors de la liste : refusée ici.
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_LOCKED) {
            ComponentName cible = i.resolveActivity(getPackageManager());
            DevicePolicyManager dpm = (DevicePolicyManager)
                    getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (cible == null || !dpm.isLockTaskPermitted(cible.getPackageName())) return false;
        }
        // Adds NEW_TASK to the caller's intent. A missing or refused activity makes the call
        // return false to the JavaScript.
        try { startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return true; }
        catch (RuntimeException e) { return false; }
    }

    /** Ce que le JavaScript peut demander : lancer une app installée ou un écran de réglages,
     *  ouvrir une URL https, ou savoir si le kiosque est actif. */
    private final class Pont {

        @SuppressWarnings("unused")
        @JavascriptInterface
        public boolean launch(String cible) {
            // Names starting with "@" are reserved shortcuts; any other value is taken as a
            // package name. The bridge is called from a WebView thread, not the UI thread.
            switch (cible) {
                case "@reglages":   return demarrer(new Intent(Settings.ACTION_SETTINGS));
                case "@accueil":    return demarrer(new Intent(Settings.ACTION_HOME_SETTINGS));
                case "@partage":    return demarrer(new Intent(Settings.ACTION_CAST_SETTINGS));
                case "@fichiers":   return demarrer(new Intent(Intent.ACTION_GET_CONTENT)
                                        .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE));
                // Goes through open, so the https check still applies.
                case "@navigateur": return open("https://www.google.fr");
                default:
                    // The TV launcher entry comes first, then the regular one. With neither,
                    // demarrer gets null and returns false.
                    Intent i = getPackageManager().getLeanbackLaunchIntentForPackage(cible);
                    if (i == null) i = getPackageManager().getLaunchIntentForPackage(cible);
                    return demarrer(i);
            }
        }

        /** Vrai si l'app est propriétaire de l'appareil. */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public boolean kiosque() {
            DevicePolicyManager dpm = (DevicePolicyManager)
                    getSystemService(Context.DEVICE_POLICY_SERVICE);
            return dpm != null && dpm.isDeviceOwnerApp(getPackageName());
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public boolean open(String url) {
            if (!url.startsWith("https://")) return false;
            return demarrer(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        }
    }
}
