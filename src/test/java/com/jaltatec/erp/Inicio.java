/*
 * Test helpers that simulate a fresh app process and a launcher home screen under Robolectric.
 * arrancar clears the WorkManager, Trackers and AppInitializer singletons by reflection, then
 * triggers the startup provider so a new WorkManager is built. conectar later brings back a
 * validated network. colocar, esperarRefresco and tamano drive the widget providers and treat the
 * rapido_n preference as the sign that a refresh has ended. esperar polls the main looper until a
 * condition holds.
 */
package com.jaltatec.erp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.SizeF;
import android.view.View;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The phone's part: an app start, and a home screen that holds the widgets. */
final class Inicio {
    private Inicio() {}

    /** A fresh app process: the startup provider initializes WorkManager, as the manifest says. */
    static Context arrancar(boolean conRed) throws Exception {
        // Nulling these static instances makes the startup initialization below build new ones
        // instead of reusing objects tied to an earlier test's application.
        for (String f : new String[] {"sDefaultInstance", "sDelegatedInstance"}) poner(WorkManagerImpl.class, f);
        poner(Trackers.class, "sInstance");
        poner(AppInitializer.class, "sInstance");
        Context ctx = RuntimeEnvironment.getApplication();
        // A null active network means the app starts offline, so work that needs a connection
        // stays waiting until conectar.
        if (!conRed) shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Acquiring a client for the startup provider's authority creates the provider, which runs
        // its initializers. The client is closed at once because only that side effect is needed.
        ctx.getContentResolver().acquireContentProviderClient("com.jaltatec.erp.androidx-startup").close();
        return ctx;
    }

    /** The phone gets its network back and tells whoever listens for it. */
    static void conectar(Context ctx) {
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        // Waits until a network callback has been registered; otherwise the notification below
        // would reach nobody.
        esperar(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities validada = ShadowNetworkCapabilities.newInstance();
        shadowOf(validada).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), validada);
        // Each registered callback is told directly of the validated capabilities on the now
        // active network.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onCapabilitiesChanged(cm.getActiveNetwork(), validada);
        }
    }

    private static void poner(Class<?> c, String campo) throws Exception {
        Field f = c.getDeclaredField(campo);
        f.setAccessible(true);
        f.set(null, null);
    }

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(WidgetDatos.PREFS, Context.MODE_PRIVATE);
    }

    static ShadowAppWidgetManager casa(Context ctx) {
        return shadowOf(AppWidgetManager.getInstance(ctx));
    }

    /** Places a widget (its provider's onUpdate runs) and waits until the refresh it starts has ended. */
    static int colocar(Context ctx, Class<? extends WidgetBase> clase, int layout) {
        int[] id = new int[1];
        // The one-element array lets the lambda hand back the id of the new widget.
        esperarRefresco(ctx, () -> id[0] = casa(ctx).createWidget(clase, layout));
        return id[0];
    }

    /** Runs the action and waits until the refresh it starts has ended (its last step counts in rapido_n). */
    static void esperarRefresco(Context ctx, Runnable accion) {
        // The key is removed first, so only a refresh started by this action can make it reappear.
        // A leftover value would end the wait at once.
        prefs(ctx).edit().remove("rapido_n").commit();
        accion.run();
        esperar(() -> prefs(ctx).contains("rapido_n"));
    }

    /** Resizes the widget as the launcher does: new options, then the provider is told. */
    static View tamano(Context ctx, int id, float ancho, float alto) {
        Bundle op = new Bundle();
        // A single size is offered, so the provider lays out for exactly this width and height.
        op.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, new ArrayList<>(List.of(new SizeF(ancho, alto))));
        AppWidgetManager.getInstance(ctx).updateAppWidgetOptions(id, op);
        // The options-changed broadcast is delivered by hand to the provider bound to this id. The
        // view that provider then sets is returned.
        casa(ctx).getAppWidgetProviderFor(id).onReceive(ctx, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, op));
        return casa(ctx).getViewFor(id);
    }

    static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void esperar(BooleanSupplier condicion) {
        // Makes up to 500 rounds with 20 ms real sleeps, about ten seconds. Each round drains the
        // main looper so posted work runs, and the sleep gives background threads time to
        // progress.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("no llegó a pasar");
    }
}
