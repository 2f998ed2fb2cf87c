package com.proyecto.emilioj.diaweb3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.proyecto.emilioj.diaweb3.sql.ChatsSQL;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import servidor.ServidorMdia;

/**
 * Runs each test with the backend stand-in on a free port and the app pointed at it through its
 * Servidor settings, as a user would set them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ConServidor {

    protected ServidorMdia servidor;
    private HttpsServer averiado;
    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void arrancarServidor() throws Exception {
        // The support library's LocalBroadcastManager is a static singleton that Robolectric does
        // not reset: drop the one that still holds the receivers of the previous test's screens.
        Field unico = LocalBroadcastManager.class.getDeclaredField("mInstance");
        unico.setAccessible(true);
        unico.set(null, null);
        app = RuntimeEnvironment.getApplication();
        servidor = new ServidorMdia(Paths.get("stubs/servidor"), 0);
        prefs = app.getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        prefs.edit().putString("servidor", "localhost").putString("puerto", ":" + servidor.puerto())
                .putString("carpeta", "/mdia").commit();
        // Every audio file plays for 75 s on this host.
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(75000, 0));
    }

    @After
    public void pararServidor() {
        servidor.parar();
        if (averiado != null) averiado.stop(0);
    }

    /** Points the app at a server, with the stand-in's key pair, that gives every request this reply. */
    protected void responderSiempre(int estado, String cuerpo) throws Exception {
        averiado = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        averiado.setHttpsConfigurator(new HttpsConfigurator(ServidorMdia.ssl(Paths.get("stubs/servidor"))));
        averiado.createContext("/", ex -> {
            byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(estado, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        averiado.start();
        prefs.edit().putString("puerto", ":" + averiado.getAddress().getPort()).commit();
    }

    /** Registers on the Registro screen, as the user does. */
    protected Registro registrar(String usuario, String clave) {
        Registro registro = Robolectric.buildActivity(Registro.class).setup().get();
        ((EditText) registro.findViewById(R.id.editUsuario)).setText(usuario);
        ((EditText) registro.findViewById(R.id.editPassword)).setText(clave);
        registro.findViewById(R.id.botonRegistro).performClick();
        return registro;
    }

    /** Registers, then opens MainActivity, which makes the app's folders. */
    protected MainActivity entrar(String usuario, String clave) {
        registrar(usuario, clave);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Forgets the screens started so far. */
    protected void olvidarArranques() {
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    protected static String siguiente(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    protected SQLiteDatabase db() {
        return new ChatsSQL(app, "DBChats", null, 1).getWritableDatabase();
    }

    /** Rows of a chat table: fecha, codUsuario, nombre, informacion, tipoInfo, leido. */
    protected List<String[]> filas(String codChat) {
        List<String[]> filas = new ArrayList<>();
        try (Cursor c = db().rawQuery("SELECT fecha, codUsuario, nombre, informacion, tipoInfo, leido FROM '"
                + codChat + "' ORDER BY fecha", null)) {
            while (c.moveToNext()) {
                String[] fila = new String[6];
                for (int i = 0; i < 6; i++) fila[i] = c.getString(i);
                filas.add(fila);
            }
        }
        return filas;
    }

    protected boolean existeTabla(String nombre) {
        try (Cursor c = db().rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{nombre})) {
            return c.moveToFirst();
        }
    }

    protected void insertar(String codChat, String fecha, String codUsuario, String info, String tipo, String leido) {
        db().execSQL("INSERT INTO '" + codChat + "' (fecha, codUsuario, nombre, informacion, tipoInfo, leido) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{fecha, codUsuario, "Nombre " + codUsuario, info, tipo, leido});
    }

    protected List<Map<String, String>> recibidos(String endpoint) {
        List<Map<String, String>> r = new ArrayList<>();
        for (Map<String, String> d : servidor.recibidos()) {
            if (d.get("endpoint").equals(endpoint)) r.add(d);
        }
        return r;
    }

    /**
     * The parts of one file received by "mensaje", first chunk (highest numero) first; checks that
     * each carries the type and the total, and returns the decoded chunks joined.
     */
    protected byte[] unirPartes(String tipo, int total) throws IOException {
        List<Map<String, String>> partes = recibidos("mensaje");
        partes.sort(Comparator.comparing(p -> -Integer.parseInt(p.get("numero"))));
        assertEquals(String.valueOf(total), partes.get(0).get("numero"));
        ByteArrayOutputStream unidas = new ByteArrayOutputStream();
        for (Map<String, String> p : partes) {
            assertEquals(tipo, p.get("tipo"));
            assertEquals(String.valueOf(total), p.get("size"));
            assertEquals(partes.get(0).get("nombreArchivo"), p.get("nombreArchivo"));
            unidas.write(Base64.decode(p.get("text"), Base64.DEFAULT));
        }
        return unidas.toByteArray();
    }

    /** Waits up to 10 s for the app's worker threads, running the main looper meanwhile. */
    protected static void esperar(BooleanSupplier condicion) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("no llegó a cumplirse");
    }

    /** The texts of every TextView under v, in order. */
    protected static List<String> textos(View v) {
        List<String> r = new ArrayList<>();
        if (v instanceof TextView) r.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) r.addAll(textos(((ViewGroup) v).getChildAt(i)));
        }
        return r;
    }
}
