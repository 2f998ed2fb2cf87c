/*
 * Drives file sending end to end under Robolectric against the test server of ConServidor. A fake
 * document provider serves a generated 2500-byte photo to Buscar, whose send button starts
 * EnvioArchivos. The tests run that service by hand and check the parts received, the rows kept
 * for chat 10001, the copy made when no path is given, the extension sent, the state kept across
 * recreation, and the deletion and notification after a refusal. The last two tests run
 * SinConexion directly. Documentos keeps its settings in static fields, so each elegirFoto or
 * extensionEnviada call changes what later steps see.
 */
package com.proyecto.emilioj.diaweb3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Map;

public class ArchivosTest extends ConServidor {

    /** A document provider, as the system picker hands one to Buscar. */
    public static class Documentos extends ContentProvider {
        /**
         * The file the provider serves: query reports its path or its name, and openFile opens it.
         */
        static File archivo;
        /**
         * True puts a _data column in the query result, so FetchPath returns the file's path.
         * False gives only _display_name, so getColumnIndex finds no _data, FetchPath returns null
         * and Buscar must copy the content.
         */
        static boolean conRuta;
        static String tipo;
        /**
         * Milliseconds that openFile sleeps before opening, which keeps a copy in progress while a
         * test acts.
         */
        static long espera;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return tipo; }
        /**
         * The projection is ignored: the cursor always has one row and one column, whatever was
         * asked.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{conRuta ? "_data" : "_display_name"});
            c.addRow(new Object[]{conRuta ? archivo.getPath() : archivo.getName()});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                Thread.sleep(espera);
            } catch (InterruptedException e) {
                // An interrupted sleep fails the test instead of opening the file early.
                throw new AssertionError(e);
            }
            return ParcelFileDescriptor.open(archivo, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * elegirFoto fills it with (byte) (i * 7), so byte 37 is 259 wrapped to 3. The varying pattern
     * lets a reordered or dropped part show up in the comparison.
     */
    private final byte[] foto = new byte[2500];

    /** Picks the photo in Buscar, opened from Chat's "buscar" menu item. */
    private Buscar elegirFoto(boolean conRuta) throws Exception {
        entrar("profesor", "clave-profesor");
        for (int i = 0; i < foto.length; i++) foto[i] = (byte) (i * 7);
        Documentos.archivo = new File(Environment.getExternalStorageDirectory(), "foto.png");
        Documentos.conRuta = conRuta;
        Documentos.tipo = "image/png";
        Documentos.espera = 0;
        Files.write(Documentos.archivo.toPath(), foto);
        // Registers Documentos under the authority com.proyecto.documentos, which every content
        // URI in these tests names.
        Robolectric.setupContentProvider(Documentos.class, "com.proyecto.documentos");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Chat opens this chat, and the file is sent to it; the first test expects it back as
        // chatEnvio.
        prefs.edit().putString("chatActualSh", "10001").commit();

        Chat chat = Robolectric.buildActivity(Chat.class).setup().get();
        // The click only records a start of Buscar. The test checks that record and then builds
        // its own Buscar to receive the pick.
        shadowOf(chat).clickMenuItem(R.id.buscar);
        assertEquals(Buscar.class.getName(), siguiente(chat));
        return elegir(Robolectric.buildActivity(Buscar.class).setup(), "content://com.proyecto.documentos/foto");
    }

    /** Answers Buscar's picker with the document. */
    private Buscar elegir(ActivityController<Buscar> controlador, String documento) {
        Buscar buscar = controlador.get();
        // Takes the picker request that Buscar made for a result and answers it as if the user
        // chose documento.
        Intent selector = shadowOf(buscar).getNextStartedActivityForResult().intent;
        shadowOf(buscar).receiveResult(selector, Activity.RESULT_OK, new Intent().setData(Uri.parse(documento)));
        return buscar;
    }

    /** Picks a document of this type in a new Buscar, sends it, and returns the extension sent. */
    private String extensionEnviada(String tipo, boolean conRuta) throws InterruptedException {
        // archivo is still foto.png from elegirFoto, so elegirFoto must have run first.
        Documentos.tipo = tipo;
        Documentos.conRuta = conRuta;
        // Neither this URI nor foto.png carries the expected extension, so the asserted values
        // follow the MIME type: application/msword gives "doc".
        Buscar buscar = elegir(Robolectric.buildActivity(Buscar.class).setup(),
                "content://com.proyecto.documentos/document/primary%3Adocumento");
        buscar.findViewById(R.id.enviarArchivo).performClick();
        return envio().getStringExtra("termino");
    }

    private Intent envio() throws InterruptedException {
        // A one-element array lets the lambda store the service intent it polls for, because a
        // lambda cannot assign a local variable.
        Intent[] envio = new Intent[1];
        esperar(() -> (envio[0] = shadowOf(app).getNextStartedService()) != null);
        return envio[0];
    }

    private void enviar(Intent envio) {
        // The started service is only recorded, not run, so this calls onHandleIntent with the
        // same intent.
        Robolectric.buildIntentService(EnvioArchivos.class, envio).create().get().onHandleIntent(envio);
    }

    @Test
    public void pickedFileIsPreviewedSentInPartsAndStored() throws Exception {
        Buscar buscar = elegirFoto(true);
        ViewGroup vista = buscar.findViewById(R.id.buscar);
        assertTrue(((ImageView) vista.findViewById(R.id.imageView)).getDrawable() != null);

        buscar.findViewById(R.id.enviarArchivo).performClick();
        assertEquals(Chat.class.getName(), siguiente(buscar));
        Intent envio = envio();
        assertEquals(EnvioArchivos.class.getName(), envio.getComponent().getClassName());
        assertEquals(Documentos.archivo.getPath(), envio.getStringExtra("path"));
        assertEquals("10001", envio.getStringExtra("chatEnvio"));
        enviar(envio);

        // The 2500-byte photo is expected as three parts that, joined in order, give back the
        // exact bytes.
        esperar(() -> recibidos("mensaje").size() == 3);
        assertArrayEquals(foto, unirPartes("image/png", 3));
        String[] fila = filas("10001").get(0);
        assertEquals(recibidos("mensaje").get(0).get("nombreArchivo"), fila[0]);
        // The stored row keeps the local path and the type, not the file's bytes.
        assertEquals(Documentos.archivo.getPath(), fila[3]);
        assertEquals("image", fila[4]);
    }

    @Test
    public void fileWithoutPathIsCopiedIntoTheAppFolder() throws Exception {
        elegirFoto(false);
        // With no path from the provider, the copy goes under the preference directorio followed
        // by image.
        File carpeta = new File(prefs.getString("directorio", null) + "image");
        // Waits for a single file of the full 2500 bytes, so a copy that is still being written
        // does not pass.
        esperar(() -> carpeta.listFiles().length == 1 && carpeta.listFiles()[0].length() == foto.length);

        File copia = carpeta.listFiles()[0];
        assertTrue(copia.getName().endsWith(".png"));
        assertArrayEquals(foto, Files.readAllBytes(copia.toPath()));
    }

    @Test
    public void sendPressedDuringTheCopySendsTheCopy() throws Exception {
        elegirFoto(false);
        // Set after elegirFoto, so only the second Buscar is slowed. The test then requires the
        // path sent to hold all the bytes.
        Documentos.espera = 500;
        Buscar buscar = elegir(Robolectric.buildActivity(Buscar.class).setup(), "content://com.proyecto.documentos/foto");
        buscar.findViewById(R.id.enviarArchivo).performClick();

        File copia = new File(envio().getStringExtra("path"));
        assertArrayEquals(foto, Files.readAllBytes(copia.toPath()));
    }

    @Test
    public void documentsAreSentWithTheirExtension() throws Exception {
        elegirFoto(true);
        assertEquals("pdf", extensionEnviada("application/pdf", true));
        assertEquals("plain", extensionEnviada("text/plain", false));
        assertEquals("doc", extensionEnviada("application/msword", false));
        assertEquals("xlsx", extensionEnviada("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", false));
    }

    @Test
    public void pickedFileStaysWhenTheScreenTurns() throws Exception {
        elegirFoto(true);
        ActivityController<Buscar> controlador = Robolectric.buildActivity(Buscar.class).setup();
        elegir(controlador, "content://com.proyecto.documentos/foto");
        olvidarArranques();
        controlador.recreate();

        // No picker is opened again.
        Intent arrancada;
        // Drains every activity start recorded since recreation and fails if any of them is a
        // chooser.
        while ((arrancada = shadowOf(app).getNextStartedActivity()) != null) {
            assertNotEquals(Intent.ACTION_CHOOSER, arrancada.getAction());
        }
        ViewGroup vista = controlador.get().findViewById(R.id.buscar);
        assertTrue(((ImageView) vista.findViewById(R.id.imageView)).getDrawable() != null);
    }

    @Test
    public void refusedFileIsDeletedAndNotifiedWhenNoScreenIsInFront() throws Exception {
        Buscar buscar = elegirFoto(true);
        buscar.findViewById(R.id.enviarArchivo).performClick();
        Intent envio = envio();
        // Changed after the send is queued but before the service runs, so it is the service's run
        // that meets these values.
        prefs.edit().putString("hash", "caducado").putInt("appSegundoSh", 0).commit();
        enviar(envio);

        NotificationManager avisos = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        esperar(() -> !shadowOf(avisos).getAllNotifications().isEmpty());
        Notification aviso = shadowOf(avisos).getAllNotifications().get(0);
        assertEquals("image no enviado", aviso.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(filas("10001").isEmpty());
        // The first part is tried twice; after that the file counts as failed.
        assertEquals(2, recibidos("mensaje").size());
    }

    @Test
    public void fileAnsweredWithoutJsonIsDeletedAndNotified() throws Exception {
        Buscar buscar = elegirFoto(true);
        buscar.findViewById(R.id.enviarArchivo).performClick();
        Intent envio = envio();
        prefs.edit().putInt("appSegundoSh", 0).commit();
        // PeticionPost returns a 200 body as it is, since only an empty body becomes the error
        // reply. The service therefore receives text that is not JSON.
        responderSiempre(200, "<html>mantenimiento</html>");
        enviar(envio);

        NotificationManager avisos = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        esperar(() -> !shadowOf(avisos).getAllNotifications().isEmpty());
        assertTrue(filas("10001").isEmpty());
    }

    @Test
    public void missingFileIsToldInItsChatAndNotStored() {
        entrar("profesor", "clave-profesor");
        prefs.edit().putString("chatActualSh", "10001").commit();
        Robolectric.buildActivity(Chat.class).setup();
        Intent envio = new Intent(app, EnvioArchivos.class).putExtra("path", "/sdcard/no-esta.png")
                .putExtra("tipo", "image").putExtra("termino", "png").putExtra("chatEnvio", "10001");
        enviar(envio);
        shadowOf(Looper.getMainLooper()).idle();

        // The toast names the type given in the intent: "No se pudo mandar el " + "image".
        assertEquals("No se pudo mandar el image", ShadowToast.getTextOfLatestToast());
        assertTrue(filas("10001").isEmpty());
    }

    @Test
    public void queuedPartRefusedByTheServerIsDeletedAndNotified() throws Exception {
        entrar("profesor", "clave-profesor");
        insertar("10001", "2027010110000000", "1001", "Sin red", "texto", "si");
        prefs.edit().putInt("appSegundoSh", 0).commit();
        responderSiempre(500, "");
        Intent cola = new Intent(app, SinConexion.class).putExtra("codChat", "10001").putExtra("text", "Sin red")
                .putExtra("tipo", "texto").putExtra("nombreArchivo", "2027010110000000");
        // An interrupt ends the 30 s wait at once.
        Thread.currentThread().interrupt();
        Robolectric.buildIntentService(SinConexion.class, cola).create().get().onHandleIntent(cola);

        NotificationManager avisos = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("texto no enviado", shadowOf(avisos).getAllNotifications().get(0)
                .extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(filas("10001").isEmpty());
    }

    @Test
    public void queuedPartIsPostedAfterWaiting() {
        entrar("profesor", "clave-profesor");
        // The extras carry the same fields PostMensaje posts, with hash read from the stored
        // preferences.
        Intent cola = new Intent(app, SinConexion.class)
                .putExtra("codUsuario", "1001").putExtra("codChat", "10001").putExtra("text", "Sin red")
                .putExtra("tipo", "texto").putExtra("nombre", "Ana García López").putExtra("numero", "")
                .putExtra("nombreArchivo", "2027010110000000").putExtra("size", "")
                .putExtra("hash", prefs.getString("hash", null));
        long antes = System.currentTimeMillis();
        Robolectric.buildIntentService(SinConexion.class, cola).create().get().onHandleIntent(cola);

        // No interrupt is set here, so the full 30 s wait runs before the post.
        assertTrue(System.currentTimeMillis() - antes >= 30000);
        Map<String, String> mensaje = recibidos("mensaje").get(0);
        assertEquals("Sin red", mensaje.get("text"));
        assertEquals("10001", mensaje.get("codChat"));
        assertEquals("2027010110000000", mensaje.get("nombreArchivo"));
    }
}
