/*
 * Robolectric tests that call each native plugin the way the web page would, then check the
 * Android side effects through shadows. These cover window colours and status-bar icons, the
 * splash hold, vibration patterns, MediaStore inserts and share intents, and the countdown
 * notification with the widget clock preferences. They also cover location readings and the
 * display refresh-rate switch. Each test starts its own MainActivity through Web. Asynchronous
 * answers are collected with Web.enviar and Web.respuesta, and idle advances the paused main
 * looper's clock.
 */
package com.jaltatec.erp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationAttributes;
import android.os.VibratorManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.WindowCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class PluginesTest {

    /**
     * Bytes encoded without line breaks, sent as the image payload. The tests compare the decoded
     * bytes with what the plugin wrote.
     */
    private static final String PNG = Base64.encodeToString(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Base64.NO_WRAP);

    static void idle(long ms) {
        // idleFor moves the main looper's clock forward and runs everything due within that span,
        // so delayed posts fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aparienciaBarrasPintaElFondoYLosIconos() throws Exception {
        MainActivity a = Web.iniciar();
        assertTrue(Web.llamar(a, "Apariencia", "barras", "{\"claro\":true,\"color\":\"#123456\"}").getBoolean("success"));
        // idle(0) runs the tasks already due on the main looper before the window is inspected.
        idle(0);
        assertEquals(0xFF123456, ((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor());
        assertTrue(WindowCompat.getInsetsController(a.getWindow(), a.getWindow().getDecorView()).isAppearanceLightStatusBars());

        Web.llamar(a, "Apariencia", "barras", "{\"claro\":false,\"color\":\"red\"}");
        idle(0);
        // The expected background is 0xFF0C0D10 although color was red. With claro false, the
        // colour passed here does not decide the background.
        assertEquals(0xFF0C0D10, ((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor());
        assertFalse(WindowCompat.getInsetsController(a.getWindow(), a.getWindow().getDecorView()).isAppearanceLightStatusBars());
    }

    @Test
    public void aparienciaListoDejaPasarElPrimerCuadro() throws Exception {
        MainActivity a = Web.iniciar();
        View contenido = a.findViewById(android.R.id.content);
        // True means the pre-draw listener cancelled the frame, so the splash still holds.
        assertTrue("la pantalla de inicio sigue", contenido.getViewTreeObserver().dispatchOnPreDraw());
        Web.llamar(a, "Apariencia", "listo", "{}");
        // 1200 ms of looper time covers the delay before listo sets the flag.
        idle(1200);
        assertTrue(MainActivity.webListo);
        assertFalse(contenido.getViewTreeObserver().dispatchOnPreDraw());
    }

    @Test
    public void hapticaTocarVibraConElEfectoDelTipo() throws Exception {
        MainActivity a = Web.iniciar();
        ShadowVibrator vibrador = shadowOf(a.getSystemService(VibratorManager.class).getDefaultVibrator());
        Web.llamar(a, "Haptica", "tocar", "{\"tipo\":\"error\"}");
        // The error type maps to a waveform of alternating off and on durations in milliseconds.
        // It starts with a 0 ms delay, then three 30 ms pulses separated by 60 ms gaps.
        assertArrayEquals(new long[] {0, 30, 60, 30, 60, 30}, vibrador.getPattern());
        assertEquals(VibrationAttributes.USAGE_TOUCH,
            ((VibrationAttributes) vibrador.getVibrationAttributesFromLastVibration()).getUsage());
    }

    @Test
    public void galeriaGuardarImagenEscribeEnElAlbum() throws Exception {
        MainActivity a = Web.iniciar();
        ShadowContentResolver cr = shadowOf(a.getContentResolver());
        // The shadow resolver numbers inserted rows from 1, so the first insert into the images
        // collection yields this URI. Registering a stream on it captures the bytes the plugin
        // writes.
        Uri esperada = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream escrito = new ByteArrayOutputStream();
        cr.registerOutputStream(esperada, escrito);

        JSONObject r = Web.llamar(a, "Galeria", "guardarImagen",
            "{\"datos\":\"" + PNG + "\",\"nombre\":\"t1.png\",\"mime\":\"image/png\"}");
        assertEquals(esperada.toString(), r.getJSONObject("data").getString("uri"));
        assertTrue(r.getJSONObject("data").getBoolean("ok"));
        // The insert carries the display name, MIME type and relative album path. The first update
        // after writing clears IS_PENDING so the image becomes visible.
        ContentValues v = cr.getInsertStatements().get(0).getContentValues();
        assertEquals("t1.png", v.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/png", v.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures/Jaltatec", v.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertArrayEquals(Base64.decode(PNG, Base64.DEFAULT), escrito.toByteArray());
        assertEquals(Integer.valueOf(0),
            cr.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));
    }

    @Test
    public void galeriaCompartirImagenAbreElSelector() throws Exception {
        MainActivity a = Web.iniciar();
        JSONObject r = Web.llamar(a, "Galeria", "compartirImagen",
            "{\"datos\":\"" + PNG + "\",\"nombre\":\"mi ticket/1.png\",\"mime\":\"image/png\",\"texto\":\"Ticket 7\"}");
        assertTrue(r.getJSONObject("data").getBoolean("ok"));
        // The space and the slash in the name become underscores, so "mi ticket/1.png" is saved as
        // mi_ticket_1.png directly under cache/compartir.
        File archivo = new File(a.getCacheDir(), "compartir/mi_ticket_1.png");
        assertArrayEquals(Base64.decode(PNG, Base64.DEFAULT), Files.readAllBytes(archivo.toPath()));

        Intent selector = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        assertEquals("Enviar ticket", selector.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser intent must carry the read grant so the chosen app can open the FileProvider
        // URI.
        assertTrue((selector.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = envio.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.jaltatec.erp.fileprovider", uri.getAuthority());
        assertEquals("Ticket 7", envio.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void galeriaSinImagenSeRechaza() throws Exception {
        MainActivity a = Web.iniciar();
        // Both methods share the same check: without datos the call fails with the same message.
        for (String metodo : new String[] {"guardarImagen", "compartirImagen"}) {
            JSONObject r = Web.llamar(a, "Galeria", metodo, "{\"nombre\":\"x.png\"}");
            assertFalse(r.getBoolean("success"));
            assertEquals("Falta la imagen", r.getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void relojDespachoMostrarPoneElAvisoYElRelojDeLosWidgets() throws Exception {
        MainActivity a = Web.iniciar();
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        ShadowNotificationManager snm = shadowOf(nm);
        // A channel named despacho exists beforehand. The plugin is expected to delete it and post
        // on despacho_aviso instead.
        nm.createNotificationChannel(new NotificationChannel("despacho", "viejo", NotificationManager.IMPORTANCE_LOW));

        long antes = System.currentTimeMillis();
        Web.llamar(a, "RelojDespacho", "mostrar",
            "{\"segundos\":90,\"titulo\":\"Despacho 3\",\"detalle\":\"Van 2\",\"lineas\":\"#4 · #7\",\"nuevo\":true}");
        assertTrue(snm.isChannelDeleted("despacho"));
        assertEquals("Reloj del despacho", nm.getNotificationChannel("despacho_aviso").getName().toString());
        Notification n = snm.getNotification(7301);
        assertEquals(R.drawable.ic_stat_aviso, n.getSmallIcon().getResId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertTrue(n.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
        // when is the countdown's end: the call time plus 90 s, checked with 5 s of slack for test
        // run time. The widgets' D_FIN preference gets the same value.
        assertTrue(Math.abs(n.when - antes - 90_000) < 5_000);
        assertEquals("Van 2\n#4 · #7", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        long fin = a.getSharedPreferences(WidgetDatos.PREFS, Context.MODE_PRIVATE).getLong(WidgetDatos.D_FIN, 0);
        assertTrue(Math.abs(fin - antes - 90_000) < 5_000);

        Web.llamar(a, "RelojDespacho", "mostrar", "{\"segundos\":75,\"pausa\":true}");
        // 75 seconds is shown as 1:15 (60 + 15), with the paused state in front.
        assertEquals("En pausa · quedan 1:15",
            snm.getNotification(7301).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Web.llamar(a, "RelojDespacho", "mostrar", "{\"segundos\":0}");
        // Zero seconds removes the notification and also the widget clock keys.
        assertNull(snm.getNotification(7301));
        assertFalse(a.getSharedPreferences(WidgetDatos.PREFS, Context.MODE_PRIVATE).contains(WidgetDatos.D_EN));
    }

    @Test
    public void relojDespachoQuitarBorraElAvisoYElReloj() throws Exception {
        MainActivity a = Web.iniciar();
        Web.llamar(a, "RelojDespacho", "mostrar", "{\"segundos\":60}");
        Web.llamar(a, "RelojDespacho", "quitar", "{}");
        assertNull(shadowOf(a.getSystemService(NotificationManager.class)).getNotification(7301));
        assertFalse(a.getSharedPreferences(WidgetDatos.PREFS, Context.MODE_PRIVATE).contains(WidgetDatos.D_FIN));
    }

    /**
     * Grants both location permissions so that actual is not refused for lack of them.
     */
    private static MainActivity conUbicacion() {
        MainActivity a = Web.iniciar();
        shadowOf(a.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return a;
    }

    private static Location lectura(String proveedor, float precision) {
        Location l = new Location(proveedor);
        l.setLatitude(20.52);
        l.setLongitude(-103.18);
        l.setAccuracy(precision);
        l.setTime(System.currentTimeMillis());
        // The wall-clock time and the elapsed-realtime stamp are both set to now, so the reading
        // is current by either clock.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test
    public void ubicacionActualContestaLaLecturaMasPrecisa() throws Exception {
        MainActivity a = conUbicacion();
        ShadowLocationManager slm = shadowOf(a.getSystemService(LocationManager.class));
        // enviar returns the call id without waiting; the answer is read later with respuesta,
        // after the readings have been simulated.
        String id = Web.enviar(a, "Ubicacion", "actual", "{}");
        slm.simulateLocation(lectura(LocationManager.NETWORK_PROVIDER, 80));
        idle(1000);
        // An 80 m network reading arrives first, then a 12 m GPS one. The answer must hold the 12
        // m reading, and no location listener may remain registered afterwards.
        slm.simulateLocation(lectura(LocationManager.GPS_PROVIDER, 12));
        JSONObject d = Web.respuesta(a, id).getJSONObject("data");
        assertEquals("gps", d.getString("proveedor"));
        assertEquals(12.0, d.getDouble("precision"), 0.01);
        assertEquals(20.52, d.getDouble("lat"), 1e-9);
        assertFalse(d.getBoolean("mock"));
        assertTrue(slm.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void ubicacionSinRadioNoDesplazaAUnaLecturaConRadio() throws Exception {
        MainActivity a = conUbicacion();
        ShadowLocationManager slm = shadowOf(a.getSystemService(LocationManager.class));
        String id = Web.enviar(a, "Ubicacion", "actual", "{\"espera\":5000}");
        slm.simulateLocation(lectura(LocationManager.GPS_PROVIDER, 40));
        idle(1000);
        // A reading with no accuracy must not replace the earlier 40 m one. After the full 5000 ms
        // wait, the 40 m reading is still the answer.
        Location sinRadio = lectura(LocationManager.GPS_PROVIDER, 0);
        sinRadio.removeAccuracy();
        slm.simulateLocation(sinRadio);
        idle(4000);
        assertEquals(40.0, Web.respuesta(a, id).getJSONObject("data").getDouble("precision"), 0.01);

        // The same among the last known readings, when no fresh one comes.
        slm.setLastKnownLocation(LocationManager.GPS_PROVIDER, sinRadio);
        slm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, lectura(LocationManager.NETWORK_PROVIDER, 50));
        id = Web.enviar(a, "Ubicacion", "actual", "{\"espera\":5000}");
        // With no live readings, the last known ones are compared. The 50 m network fix wins over
        // the GPS fix that lacks accuracy.
        idle(5000);
        assertEquals(50.0, Web.respuesta(a, id).getJSONObject("data").getDouble("precision"), 0.01);
    }

    @Test
    public void ubicacionApagadaOSinLecturaSeRechaza() throws Exception {
        MainActivity a = conUbicacion();
        ShadowLocationManager slm = shadowOf(a.getSystemService(LocationManager.class));
        String id = Web.enviar(a, "Ubicacion", "actual", "{\"espera\":1000}");
        // A 1000 ms espera with no reading ends in the sin-lectura error; idling 5000 ms is well
        // past that limit.
        idle(5000);
        assertEquals("sin-lectura", Web.respuesta(a, id).getJSONObject("error").getString("code"));

        slm.setLocationEnabled(false);
        // With location disabled the call fails right away, so llamar's immediate answer already
        // carries the apagada code.
        assertEquals("apagada", Web.llamar(a, "Ubicacion", "actual", "{}").getJSONObject("error").getString("code"));
    }

    @Test
    public void fluidezSubeElRefrescoMientrasHayUnDedo() {
        // An activity's context is tied to its display, as on a phone.
        System.setProperty("robolectric.createActivityContexts", "true");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        System.clearProperty("robolectric.createActivityContexts");
        MainActivity a = c.get();
        Display.Mode actual = a.getDisplay().getMode();
        int w = actual.getPhysicalWidth(), h = actual.getPhysicalHeight();
        // Mode 2 keeps the current resolution at 120 Hz, while mode 3 is faster but at double
        // size. Expecting mode 2 shows that the helper picks the highest rate at the same
        // resolution.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, w, h, 60f),
            new Display.Mode(2, w, h, 120f), new Display.Mode(3, w * 2, h * 2, 144f));
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The mode rises on ACTION_DOWN itself, with no delay.
        assertEquals(2, a.getWindow().getAttributes().preferredDisplayModeId);
        a.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        // After the finger lifts, the raised mode holds past 1.9 s and is gone by 2.1 s. A
        // preferredDisplayModeId of 0 means no preference.
        idle(1900);
        assertEquals(2, a.getWindow().getAttributes().preferredDisplayModeId);
        idle(200);
        assertEquals(0, a.getWindow().getAttributes().preferredDisplayModeId);

        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Pausing while a finger is down drops the preference at once, because onPause calls
        // fluidez.soltar.
        c.pause();
        assertEquals(0, a.getWindow().getAttributes().preferredDisplayModeId);
    }
}
