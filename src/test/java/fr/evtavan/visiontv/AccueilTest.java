/*
 * Robolectric tests for Accueil as the home screen. Each test builds the activity and finds its
 * WebView as the first child of the content view. It calls the JavaScript bridge named
 * "VisionAndroid" by reflection, then checks the intents that the shadow application recorded.
 * Device ownership is switched on through the shadow DevicePolicyManager, and a later pause and
 * resume is expected to apply lock task packages and features, a persistent home activity and user
 * restrictions. Helpers register fake launchable activities in the shadow package manager and read
 * back persistent preferred activities; SortieTest reuses homes().
 */
package fr.evtavan.visiontv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.UserManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AccueilTest {

    /**
     * Each test instance gets the Robolectric application and its policy and user services; admin
     * names the Admin component that tests set as device owner.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
    private final UserManager um = app.getSystemService(UserManager.class);
    private final ComponentName admin = new ComponentName(app, Admin.class);

    /**
     * Assumes the activity's content view holds the WebView as child 0; any other first child
     * makes the cast throw ClassCastException.
     */
    static WebView web(Accueil a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Appelle le pont comme le fait le JavaScript, par son nom d'interface. */
    static Object pont(Accueil a, String methode, Object... args) throws Exception {
        Object pont = shadowOf(web(a)).getJavascriptInterface("VisionAndroid");
        // Every argument is typed as String for the lookup, so pont(a, "kiosque") finds a
        // no-argument method and pont(a, "launch", x) a one-String method; a method with other
        // parameter types throws NoSuchMethodException.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = pont.getClass().getMethod(methode, types);
        // getMethod only finds public methods, but invoke still fails if the declaring class is
        // not accessible, so access checks are turned off first.
        m.setAccessible(true);
        return m.invoke(pont, args);
    }

    private Accueil demarrer() {
        // setup() runs create, start, resume and visible, so the WebView and its bridge exist when
        // the activity is returned.
        return Robolectric.buildActivity(Accueil.class).setup().get();
    }

    @Test
    public void accueilChargeLaPlancheAvecLePontEtPasseEnPleinEcran() {
        // First checks that the manifest makes Accueil the activity resolved for HOME, then looks
        // at the page it loads.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        assertEquals(Accueil.class.getName(),
                app.getPackageManager().resolveActivity(home, 0).activityInfo.name);
        ActivityController<Accueil> c = Robolectric.buildActivity(Accueil.class).setup();
        WebView web = web(c.get());
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("VisionAndroid") != null);

        // The immersive flags are checked only after window focus is simulated; the mask ignores
        // any other visibility bits.
        c.windowFocusChanged(true);
        int plein = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(plein, web.getSystemUiVisibility() & plein);
    }

    @Test
    public void launchPrefereLEntreeTvPuisLEntreeOrdinaireSinonFaux() throws Exception {
        // The first package gets both a leanback entry and an ordinary launcher entry, the second
        // only an ordinary one, and a third package is never registered. This checks the TV entry
        // first, the ordinary one as fallback, and false when nothing resolves.
        ComponentName tv = new ComponentName("com.netflix.ninja", "com.netflix.Tv");
        ComponentName ordinaire = new ComponentName("com.netflix.ninja", "com.netflix.Mobile");
        ComponentName seule = new ComponentName("org.jellyfin.androidtv", "org.jellyfin.Main");
        entree(tv, Intent.CATEGORY_LEANBACK_LAUNCHER);
        entree(ordinaire, Intent.CATEGORY_LAUNCHER);
        entree(seule, Intent.CATEGORY_LAUNCHER);
        Accueil a = demarrer();

        assertEquals(true, pont(a, "launch", "com.netflix.ninja"));
        // getNextStartedActivity removes the intent it returns, so each check sees only the launch
        // just made.
        assertEquals(tv, shadowOf(app).getNextStartedActivity().getComponent());
        assertEquals(true, pont(a, "launch", "org.jellyfin.androidtv"));
        assertEquals(seule, shadowOf(app).getNextStartedActivity().getComponent());

        assertEquals(false, pont(a, "launch", "com.inconnu"));
        // A refused launch must leave nothing recorded, not merely return false.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Registers a launchable entry with the MAIN action, which is what launcher lookups match.
     */
    private void entree(ComponentName activite, String categorie) {
        entree(activite, categorie, Intent.ACTION_MAIN);
    }

    private void entree(ComponentName activite, String categorie, String action) {
        // The activity must exist in the shadow package manager before an intent filter can be
        // attached to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activite);
        IntentFilter f = new IntentFilter(action);
        f.addCategory(categorie);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activite, f);
    }

    @Test
    public void raccourcisOuvrentLesEcransSysteme() throws Exception {
        Accueil a = demarrer();
        // Each "@" shortcut is paired with the action its intent must carry.
        String[][] attendus = {
                {"@reglages", Settings.ACTION_SETTINGS}, {"@accueil", Settings.ACTION_HOME_SETTINGS},
                {"@partage", Settings.ACTION_CAST_SETTINGS}, {"@fichiers", Intent.ACTION_GET_CONTENT},
                {"@navigateur", Intent.ACTION_VIEW},
        };
        // i keeps the last started intent, so the data check after the loop applies only to
        // "@navigateur".
        Intent i = null;
        for (String[] cas : attendus) {
            assertEquals(cas[0], true, pont(a, "launch", cas[0]));
            i = shadowOf(app).getNextStartedActivity();
            assertEquals(cas[0], cas[1], i.getAction());
            // Every shortcut intent must carry NEW_TASK.
            assertTrue(cas[0], (i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            if (cas[0].equals("@fichiers")) {
                assertEquals("*/*", i.getType());
                assertTrue(i.hasCategory(Intent.CATEGORY_OPENABLE));
            }
        }
        assertEquals(Uri.parse("https://www.google.fr"), i.getData());
    }

    @Test
    public void openNOuvreQueLesAdressesHttps() throws Exception {
        Accueil a = demarrer();
        // An https address yields a browsable VIEW intent on exactly that URI. The same address
        // over http returns false and starts nothing.
        assertEquals(true, pont(a, "open", "https://exemple.fr/page"));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse("https://exemple.fr/page"), i.getData());
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));

        assertEquals(false, pont(a, "open", "http://exemple.fr/page"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void kiosqueRenseigneLaPage() throws Exception {
        Accueil a = demarrer();
        // The bridge reports false until the app is device owner, and true afterwards within the
        // same activity.
        assertEquals(false, pont(a, "kiosque"));
        shadowOf(dpm).setDeviceOwner(admin);
        assertEquals(true, pont(a, "kiosque"));
    }

    @Test
    public void kiosquePoseSeulementQuandProprietaireEtAChaqueReprise() throws Exception {
        // Right after setup without ownership, no lock task permission, restriction, persistent
        // home or lock task mode may appear.
        ActivityController<Accueil> c = Robolectric.buildActivity(Accueil.class).setup();
        assertFalse(dpm.isLockTaskPermitted(app.getPackageName()));
        assertFalse(um.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
        assertTrue(homes().isEmpty());
        assertFalse(shadowOf(c.get()).isLockTask());

        shadowOf(dpm).setDeviceOwner(admin);
        // Ownership alone changes nothing; the pause and resume is what must apply the kiosk.
        c.pause().resume();

        // The app's own package comes first, then Accueil.AUTORISEES in the same order.
        String[] paquets = dpm.getLockTaskPackages(admin);
        assertEquals(app.getPackageName(), paquets[0]);
        assertArrayEquals(Accueil.AUTORISEES, Arrays.copyOfRange(paquets, 1, paquets.length));
        // Only the HOME lock task feature is enabled, with no other bits.
        assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_HOME, dpm.getLockTaskFeatures(admin));
        assertEquals(new ComponentName(app, Accueil.class), homes().get(0));
        for (String r : Accueil.RESTRICTIONS) assertTrue(r, um.hasUserRestriction(r));
        for (String r : Accueil.RESTRICTIONS_PROTECTION) assertTrue(r, um.hasUserRestriction(r));
        assertTrue(shadowOf(c.get()).isLockTask());

        // En lock task, une cible hors de la liste serait bloquée : le pont répond faux.
        entree(new ComponentName("com.android.tv.settings", "Reglages"), Intent.CATEGORY_DEFAULT,
                Settings.ACTION_SETTINGS);
        // Under lock task, "@reglages" resolves to a settings package outside the allowed list, so
        // it must return false and start nothing. The registered launcher package is expected to
        // start.
        entree(new ComponentName("com.netflix.ninja", "Tv"), Intent.CATEGORY_LAUNCHER);
        assertEquals(false, pont(c.get(), "launch", "@reglages"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(true, pont(c.get(), "launch", "com.netflix.ninja"));
    }

    /**
     * Reads this package's persistent preferred activities; the filter list is thrown away and an
     * empty result means no home is pinned.
     */
    static List<ComponentName> homes() {
        Application app = RuntimeEnvironment.getApplication();
        List<ComponentName> activites = new ArrayList<>();
        shadowOf(app.getPackageManager()).getPersistentPreferredActivities(
                new ArrayList<>(), activites, app.getPackageName());
        return activites;
    }

    // Le bouton central rejoué en ENTER va au WebView, dont Robolectric ne montre pas les touches.
    @Test
    public void retourReculeDansLaPageSansJamaisQuitterLAccueil() {
        Accueil a = demarrer();
        WebView web = web(a);
        // BACK with no history is still consumed (true) and calls no goBack, so the activity never
        // falls through to leave home.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(0, shadowOf(web).getGoBackInvocations());

        shadowOf(web).setCanGoBack(true);
        // With history, the key down is consumed but does nothing; only the key up triggers
        // exactly one goBack.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void seulesLesPagesDeLApkSeChargent() {
        WebView web = web(demarrer());
        // Returning false lets another asset page load inside the WebView, while true stops the
        // https page from loading there.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                requete("file:///android_asset/autre.html")));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                requete("https://exemple.fr/")));
    }

    /**
     * Builds a main-frame, non-redirect GET request with a user gesture and no headers around the
     * given URL, to pass to the client.
     */
    private static WebResourceRequest requete(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
