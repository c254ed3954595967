/*
 * Shows the configuration screen for one home-screen widget, identified by the id in the launching
 * intent. It loads that widget's saved number and colour choice from WidgetDatos and builds every
 * view in code. Taps on a number or a colour option only change the fields elegido and tel and
 * then call pintarBotones to restyle. Nothing is stored until Listo calls guardar, which writes
 * the per-widget settings, repaints the widgets and closes. Because the OK result is set before
 * any view is built, backing out also keeps the widget.
 */
package com.jaltatec.erp;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Pantalla de configuración de los widgets: el número propio, elegido
 * tocándolo en una grilla, y los colores.
 */
public class WidgetConfig extends Activity {

    /**
     * Starts invalid, so a launch without extras ends in the finish() check below.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Holds the number currently selected. 0 means none: it matches the tag of the first grid
     * button ("Ninguno") and the default returned by WidgetDatos.miTurno.
     */
    private int elegido = 0;
    private boolean tel = false;        // colores del teléfono (false = los de la app)

    // editables después de armada la pantalla
    private TextView optAso, optTel;

    /**
     * Holds every number button in grid order, each tagged with its Integer number, so
     * pintarBotones can find the one equal to elegido. The filler views added to the last row are
     * not in this list.
     */
    private final List<TextView> botones = new ArrayList<>();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // This must run before any content is set, and armar only calls setContentView at its very
        // end.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            widgetId = extra.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Without a widget id there is no widget to configure, so the screen closes before
        // anything is built.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // Valor por defecto: si el chofer se va atrás sin tocar nada,
        // el widget queda como lo puso.
        setResult(RESULT_OK, new Intent().putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));

        // Both values are read before armar so that its first pintarBotones call already marks the
        // stored number and colour option.
        elegido = WidgetDatos.miTurno(this, widgetId);
        tel = WidgetDatos.coloresTelefono(this, widgetId);

        armar();
    }

    /* ---------- piezas de dibujo ---------- */

    private int dp(float v) {
        // Converts dp to pixels using the screen density and rounds the result; at density 2.0,
        // dp(20) gives 40 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                v, getResources().getDisplayMetrics()));
    }

    /**
     * Returns a rounded rectangle with the corner radius given in dp. A borde of 0 means no
     * stroke; any other value draws a 2 dp stroke in that colour. A fill colour of 0 is fully
     * transparent, which pintarBotones uses for the option that is not selected.
     */
    private GradientDrawable fondo(int color, float esquina, int borde) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(esquina));
        if (borde != 0) g.setStroke(dp(2), borde);
        return g;
    }

    private TextView texto(String t, float sp, int color, boolean negrita) {
        TextView tv = new TextView(this);
        tv.setText(t);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        if (negrita) {
            tv.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        }
        return tv;
    }

    /* ---------- armado ---------- */

    private void armar() {
        final int fondoPantalla = getColor(R.color.splash_bg);
        final int colorTarjeta = getColor(R.color.w_fondo);
        final int colorTexto = getColor(R.color.w_texto);
        final int colorTenue = getColor(R.color.w_texto_tenue);

        // el mismo fondo también en las barras del sistema
        getWindow().setStatusBarColor(fondoPantalla);
        getWindow().setNavigationBarColor(fondoPantalla);

        ScrollView raiz = new ScrollView(this);
        raiz.setBackgroundColor(fondoPantalla);

        final LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(20), dp(28), dp(20), dp(24));
        raiz.addView(col);

        // Al relleno del diseño se le suma lo que ocupan las barras del sistema.
        raiz.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets in) {
                // The padding is rebuilt from the base values on every inset dispatch instead of
                // being added to the current padding, so repeated dispatches don't pile up. The
                // insets are returned unconsumed.
                col.setPadding(
                        dp(20) + in.getSystemWindowInsetLeft(),
                        dp(28) + in.getSystemWindowInsetTop(),
                        dp(20) + in.getSystemWindowInsetRight(),
                        dp(24) + in.getSystemWindowInsetBottom());
                return in;
            }
        });

        // —————— encabezado ——————
        // ¿Se configura el widget "Mi turno"? Cambian el título y la
        // descripción; el resto es igual para cualquiera.
        boolean miTurno = false;
        // If looking up the provider info fails, miTurno stays false and the generic title and
        // text are shown.
        try {
            AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(widgetId);
            // The widget kind is chosen only by whether the provider class name ends in
            // "WidgetTurno".
            miTurno = info != null && info.provider.getClassName().endsWith("WidgetTurno");
        } catch (Exception e) {}

        TextView titulo = texto(miTurno ? "Mi turno" : "Widget de la pizarra", 30, colorTexto, true);
        col.addView(titulo);
        TextView desc = texto(miTurno
                ? "Toque su número y el widget le dirá cuántos faltan para usted."
                : "Toque su número y el widget lo marcará con un aro azul.",
                15, colorTenue, false);
        desc.setPadding(0, dp(6), 0, dp(18));
        col.addView(desc);

        // —————— grilla de números ——————
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(12), dp(14), dp(12), dp(14));
        panel.setBackground(fondo(colorTarjeta, 26, 0));
        col.addView(panel);

        TextView etiquetaTurno = texto("Su turno", 13, colorTenue, true);
        etiquetaTurno.setPadding(dp(6), 0, 0, dp(8));
        panel.addView(etiquetaTurno);

        // Los números que existen hoy en la pizarra
        List<Integer> nums = new ArrayList<>();
        // Only the saved state is read, never the network, so the screen opens without waiting on
        // a download.
        WidgetDatos.Estado datos = WidgetDatos.guardado(this);
        if (datos != null) {
            for (WidgetDatos.Turno t : datos.turnos) nums.add(t.numero);
        }
        // When there is no saved board, or it lists no turns, the numbers 1 to 90 are offered
        // instead.
        if (nums.isEmpty()) {
            for (int i = 1; i <= 90; i++) nums.add(i);      // aún no cargó la pizarra
        }

        boolean ancha = getResources().getConfiguration().screenWidthDp >= 600;
        // Screens at least 600 dp wide get 10 cells per row; narrower screens get 6.
        int porFila = ancha ? 10 : 6;

        // «Ninguno» al principio: para quitarse el número
        List<Integer> todos = new ArrayList<>();
        // The 0 placed first becomes the "Ninguno" button. With the 90 fallback numbers that makes
        // 91 cells, which at 6 per row fill 15 rows plus one cell in a 16th row.
        todos.add(0);
        todos.addAll(nums);

        LinearLayout fila = null;
        for (int i = 0; i < todos.size(); i++) {
            // A new row starts at every multiple of porFila. Since i starts at 0, fila is always
            // set before the first addView.
            if (i % porFila == 0) {
                fila = new LinearLayout(this);
                fila.setOrientation(LinearLayout.HORIZONTAL);
                panel.addView(fila);
            }
            // A final copy is needed so the click listener can capture this cell's number.
            final int num = todos.get(i);

            TextView b = texto(num == 0 ? "Ninguno" : String.valueOf(num),
                    num == 0 ? 13 : 17, colorTexto, true);
            b.setGravity(Gravity.CENTER);
            b.setTag(num);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, dp(48), 1f);
            lp.setMargins(dp(3), dp(3), dp(3), dp(3));
            b.setLayoutParams(lp);

            b.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The choice is kept only in memory until Listo is tapped.
                    elegido = num;
                    v.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK);
                    pintarBotones();
                }
            });
            botones.add(b);
            fila.addView(b);
        }
        // completar la última fila con espacios (para que queden parejos)
        if (fila != null) {
            // Pads the last row with empty views that use the same size and margins. In the
            // 91-cell example, the last row gets 5 fillers, so its single button is as wide as the
            // ones above it.
            while (fila.getChildCount() < porFila) {
                View hueco = new View(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, dp(48), 1f);
                lp.setMargins(dp(3), dp(3), dp(3), dp(3));
                fila.addView(hueco, lp);
            }
        }

        // —————— colores ——————
        TextView etiquetaColores = texto("Colores", 13, colorTenue, true);
        etiquetaColores.setPadding(dp(6), dp(22), 0, dp(8));
        col.addView(etiquetaColores);

        LinearLayout opciones = new LinearLayout(this);
        opciones.setOrientation(LinearLayout.VERTICAL);
        opciones.setBackground(fondo(colorTarjeta, 26, 0));
        opciones.setPadding(dp(6), dp(6), dp(6), dp(6));
        col.addView(opciones);

        // The third argument, esTel, is what a tap on the option copies into tel.
        optAso = opcion("Colores de Unitrasa", "Rojo y azul del sindicato", false);
        optTel = opcion("Colores del teléfono",
                Build.VERSION.SDK_INT >= 31
                        ? "Los de su fondo de pantalla (paleta de colores de One UI)"
                        : "Necesita Android 12 o más nuevo",
                true);
        opciones.addView(optAso);
        opciones.addView(optTel);

        TextView nota = texto("Los colores de cada turno (en espera, viajó, llamado…) "
                + "son siempre los de la pizarra de la TV.",
                12.5f, colorTenue, false);
        nota.setPadding(dp(6), dp(10), dp(6), dp(20));
        col.addView(nota);

        // —————— botón Listo ——————
        TextView listo = texto("Listo", 17, Color.WHITE, true);
        listo.setGravity(Gravity.CENTER);
        listo.setBackground(fondo(0xFF1F4FA8, 100, 0));
        listo.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(54)));
        listo.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                guardar();
            }
        });
        col.addView(listo);

        // This is the first paint. It runs only after optAso and optTel exist, because
        // pintarBotones skips the options while optAso is null.
        pintarBotones();
        setContentView(raiz);
    }

    private TextView opcion(final String titulo, final String pie, final boolean esTel) {
        TextView tv = new TextView(this);
        // Title and subtitle are joined by a newline. Both spans run from titulo.length() + 1 to
        // the end, so only the subtitle is dimmed and scaled to 0.82.
        SpannableString s = new SpannableString(titulo + "\n" + pie);
        s.setSpan(new ForegroundColorSpan(getColor(R.color.w_texto_tenue)),
                titulo.length() + 1, s.length(), 0);
        s.setSpan(new RelativeSizeSpan(0.82f), titulo.length() + 1, s.length(), 0);
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setLineSpacing(dp(2), 1f);
        tv.setPadding(dp(14), dp(12), dp(14), dp(12));
        tv.setTextColor(getColor(R.color.w_texto));

        // The phone-colours option is enabled only on API 31 and above. Below that it is drawn at
        // 45% opacity and gets no click listener.
        boolean activa = !esTel || Build.VERSION.SDK_INT >= 31;
        tv.setAlpha(activa ? 1f : 0.45f);

        if (activa) {
            tv.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    tel = esTel;
                    pintarBotones();
                }
            });
        }
        return tv;
    }

    /**
     * Restyles every number button and both colour options from the current elegido and tel. It
     * rebuilds new backgrounds on each call.
     */
    private void pintarBotones() {
        final int colorChip = getColor(R.color.w_chip);
        final int colorTexto = getColor(R.color.w_texto);

        for (TextView b : botones) {
            // The tag is unboxed to an int before the comparison, so this compares values, not
            // Integer identity.
            boolean activo = ((Integer) b.getTag()) == elegido;
            b.setBackground(fondo(activo ? 0xFF1F4FA8 : colorChip, 14, 0));
            b.setTextColor(activo ? Color.WHITE : colorTexto);
        }
        if (optAso != null) {
            // The selected option gets the chip fill and a 2 dp border in the highlight colour.
            // The other option gets a transparent fill and no border.
            optAso.setBackground(fondo(tel ? 0 : colorChip, 20, tel ? 0 : 0xFF1F4FA8));
            optTel.setBackground(fondo(tel ? colorChip : 0, 20, tel ? 0xFF1F4FA8 : 0));
        }
    }

    private void guardar() {
        // Saves the settings first so that the repaint that follows reads the new number and
        // colour choice. The repaint uses the saved board data, not a fresh download.
        WidgetDatos.guardarAjustes(this, widgetId, elegido, tel);
        // repintado ya mismo, con los datos que haya guardados
        WidgetBase.pintarTodos(this, WidgetDatos.guardado(this), false);
        WidgetBase.refrescarTodos(this);

        // The OK result set in onCreate is what reaches the widget host.
        finish();
    }
}
