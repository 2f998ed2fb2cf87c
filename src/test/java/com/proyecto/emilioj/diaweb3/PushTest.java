/*
 * Exercises the app's push handling by delivering data-only RemoteMessages straight to
 * MyFirebaseMessagingService, one message per push call, and then checking what the handler left
 * behind: rows read back through filas, shared preferences, views in the open activity, files on
 * disk and posted notifications. Each test first calls entrar with one of the accounts, then sets
 * the preferences that decide where a push goes, such as chatActualSh for the open chat or
 * appSegundoSh at 0 for the app in background, before pushing. The tests read a row array's column
 * 3 as the text, column 4 as the type and column 5 as the read flag, "si" or "no".
 */
package com.proyecto.emilioj.diaweb3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.widget.Button;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Pushes are delivered by calling onMessageReceived, as FCM does. */
public class PushTest extends ConServidor {

    /**
     * Takes keys and values alternately, so an odd number of arguments fails on pares[i + 1]. Each
     * push builds and creates a new service instance, then idles the main looper so that work the
     * handler posted to the main thread, such as view updates or notifications, has run before the
     * test asserts; without the idle those checks would still see the state from before the push.
     */
    private void push(String... pares) {
        RemoteMessage.Builder mensaje = new RemoteMessage.Builder("mdia@fcm.googleapis.com");
        for (int i = 0; i < pares.length; i += 2) mensaje.addData(pares[i], pares[i + 1]);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(mensaje.build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void texto(String codChat, String texto) {
        push("tipo", "texto", "codChat", codChat, "codUsuario", "2001", "nombre", "Luis Martín Pérez", "text", texto);
    }

    /**
     * Gives the title of the last notification in the shadow manager's list, or null when nothing
     * has been posted, which lets a test assert that a push stayed silent.
     */
    private String ultimaNotificacion() {
        List<Notification> todas = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return todas.isEmpty() ? null : String.valueOf(todas.get(todas.size() - 1).extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /**
     * With MainActivity in front and no chat open, a text is stored unread and counted on the
     * chat's button, whose view id is the chat code 10001, and no notification is posted.
     */
    @Test
    public void textWhileChatListIsInFrontShowsUnreadCount() {
        MainActivity main = entrar("profesor", "clave-profesor");
        texto("10001", "¿Hay clase mañana?");

        String[] fila = filas("10001").get(0);
        assertEquals("¿Hay clase mañana?", fila[3]);
        assertEquals("no", fila[5]);
        assertEquals("Redes de Computadores\nTiene: 1 nuevos mensajes", ((Button) main.findViewById(10001)).getText().toString());
        assertEquals(null, ultimaNotificacion());
    }

    @Test
    public void textWhileItsChatIsOpenIsAppendedAndRead() {
        entrar("profesor", "clave-profesor");
        // The open chat is set in chatActualSh before Chat is built, so the activity shows 10001,
        // and the push for that chat is appended to contentChat and stored as read.
        prefs.edit().putString("chatActualSh", "10001").commit();
        Chat chat = Robolectric.buildActivity(Chat.class).setup().get();
        texto("10001", "¿Hay clase mañana?");

        assertTrue(textos(chat.findViewById(R.id.contentChat)).contains("¿Hay clase mañana?\n"));
        assertEquals("si", filas("10001").get(0)[5]);
    }

    @Test
    public void textsInBackgroundNotifyFirstOneThenCount() {
        entrar("profesor", "clave-profesor");
        // appSegundoSh at 0 puts the app in background for the handler, and numMensajesSh starts
        // the count at 0. The first text gives the singular title and records its chat in
        // chatActualSh; the second gives the plural title, and both rows are kept.
        prefs.edit().putInt("appSegundoSh", 0).putInt("numMensajesSh", 0).commit();

        texto("10002", "Primero");
        assertEquals("Nuevo mensaje", ultimaNotificacion());
        assertEquals("10002", prefs.getString("chatActualSh", null));
        texto("10002", "Segundo");
        assertEquals("Nuevos mensajes", ultimaNotificacion());
        assertEquals(2, filas("10002").size());
    }

    @Test
    public void newChatPushStoresChatInFreeSlotWithNotice() {
        entrar("alumno2", "clave-alumno2");
        // The app is in background again, so the new chat brings a notification titled with its
        // name. For alumno2 the test expects slot 1 of the codChatSh and nombreChatSh keys to be
        // the free one, a notice row in the chat's table and one entry in chatCod.
        prefs.edit().putInt("appSegundoSh", 0).commit();
        push("tipo", "crearChat", "codChat", "200", "nombreChat", "Tutorías");

        assertEquals("200", prefs.getString("codChatSh1", null));
        assertEquals("Tutorías", prefs.getString("nombreChatSh1", null));
        assertEquals("Usted ha sido agregado.", filas("200").get(0)[3]);
        assertEquals(1, db().rawQuery("SELECT * FROM chatCod WHERE codChat = '200'", null).getCount());
        assertEquals("Tiene un nuevo grupo llamado \nTutorías", ultimaNotificacion());
    }

    @Test
    public void addedUserPushAddsNoticeOrTheWholeChat() {
        entrar("alumno2", "clave-alumno2");
        // The same push type is handled two ways: for 10002, a chat the account already has, only
        // a notice naming the added users is stored, trailing space included; for 300, unknown to
        // it, the chat is stored in slot 1 like a new chat, with the notice for being added.
        push("tipo", "anadirUsuario", "codChat", "10002", "nombreChat", "Sistemas Distribuidos", "nombreUsuarios", "Ana García López ");
        assertEquals("Nuevo usuario agregado. \nAna García López ", filas("10002").get(0)[3]);

        push("tipo", "anadirUsuario", "codChat", "300", "nombreChat", "Proyecto", "nombreUsuarios", "Marta Sánchez Ruiz ");
        assertEquals("300", prefs.getString("codChatSh1", null));
        assertEquals("Usted ha sido agregado.", filas("300").get(0)[3]);
    }

    @Test
    public void userLeftPushStoresNotice() {
        entrar("alumno2", "clave-alumno2");
        // A user leaving is stored as a notice row whose type column holds the push type itself.
        push("tipo", "eliminarUsuario", "codChat", "10002", "nombreUsuario", "Luis Martín Pérez");

        String[] fila = filas("10002").get(0);
        assertEquals("Luis Martín Pérez, abandonó el chat.", fila[3]);
        assertEquals("eliminarUsuario", fila[4]);
    }

    @Test
    public void fileArrivingOutOfOrderIsWrittenBackInOrder() throws Exception {
        entrar("alumno1", "clave-alumno1");
        byte[][] trozos = {"primer trozo ".getBytes("UTF-8"), "segundo trozo ".getBytes("UTF-8"), "tercero".getBytes("UTF-8")};
        // The sender numbers its chunks from the total down to 1.
        for (int numero : new int[]{1, 3, 2}) {
            // Trace: numero 1 carries trozos[2] "tercero", 3 carries trozos[0] and 2 carries
            // trozos[1], so the chunks arrive last, first, middle, all three under the same
            // nombreArchivo and with size 3.
            push("tipo", "image/png", "codChat", "10001", "codUsuario", "1001", "nombre", "Ana García López",
                    "nombreArchivo", "20270101120000000", "size", "3", "numero", String.valueOf(numero),
                    "text", Base64.encodeToString(trozos[3 - numero], Base64.DEFAULT));
        }

        // Once all parts are in, the row's type is the first part of the mime type and column 3 is
        // the written file's path, inside the directorio folder plus "image", with the subtype as
        // the extension. Afterwards datos has no rows and no preference is left under the
        // nombreArchivo key.
        String[] fila = filas("10001").get(0);
        assertEquals("image", fila[4]);
        File archivo = new File(fila[3]);
        assertEquals(new File(prefs.getString("directorio", null) + "image"), archivo.getParentFile());
        assertTrue(archivo.getName().endsWith(".png"));
        assertEquals("primer trozo segundo trozo tercero", new String(Files.readAllBytes(archivo.toPath()), "UTF-8"));
        assertEquals(0, db().rawQuery("SELECT * FROM datos", null).getCount());
        assertFalse(prefs.contains("20270101120000000"));
    }

    @Test
    public void fileOfOnePartIsWrittenAndDrawnInItsOpenChat() throws Exception {
        entrar("alumno1", "clave-alumno1");
        prefs.edit().putString("chatActualSh", "10001").commit();
        Chat chat = Robolectric.buildActivity(Chat.class).setup().get();
        push("tipo", "image/png", "codChat", "10001", "codUsuario", "1001", "nombre", "Ana García López",
                "nombreArchivo", "20270101120000000", "size", "1", "numero", "1",
                "text", Base64.encodeToString("una sola parte".getBytes("UTF-8"), Base64.DEFAULT));

        // With size 1 the single part completes the file at once, and because chat 10001 is open
        // the image is also drawn there, as a view with id imagenizq.
        String[] fila = filas("10001").get(0);
        assertEquals("image", fila[4]);
        assertEquals("una sola parte", new String(Files.readAllBytes(new File(fila[3]).toPath()), "UTF-8"));
        assertNotNull(chat.findViewById(R.id.imagenizq));
    }

    @Test
    public void maintenancePushResetsAppAndOpensRegistroWhenChatListIsInFront() {
        entrar("profesor", "clave-profesor");
        // olvidarArranques runs before the push because getNextStartedActivity returns the oldest
        // start not yet taken, and the check must reach the start the push causes.
        olvidarArranques();
        push("tipo", "mantenimiento");

        // A maintenance push wipes the stored registration (flagSh, the chat slots and the DBChats
        // database) and, with the chat list in front, opens Registro.
        assertFalse(prefs.contains("flagSh"));
        assertFalse(prefs.contains("codChatSh0"));
        assertFalse(app.getDatabasePath("DBChats").exists());
        assertEquals(Registro.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void maintenancePushInBackgroundNotifies() {
        entrar("profesor", "clave-profesor");
        // In background the same reset removes the session hash and posts a notification.
        prefs.edit().putInt("appSegundoSh", 0).commit();
        push("tipo", "mantenimiento");

        assertFalse(prefs.contains("hash"));
        assertEquals("El servicio MDIA ha sido reiniciado.", ultimaNotificacion());
    }

    @Test
    public void tokenRefreshRuns() {
        // FirebaseInstanceId.getInstance works on the default FirebaseApp, which must be
        // initialized first or the call throws; the test only checks that onTokenRefresh runs
        // through without an exception.
        FirebaseApp.initializeApp(app);
        Robolectric.buildService(MyFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        assertNotNull(FirebaseInstanceId.getInstance());
    }
}
