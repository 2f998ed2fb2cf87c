/*
 * Runs the chat screens end to end under Robolectric, with ConServidor's server and database
 * helpers. It covers the chat list, creating a chat, drawing and sending messages, listing and
 * adding members, and leaving a chat. State passes between screens through the "UsrDat"
 * preferences: "chatActualSh" holds the open chat, and numbered codChatSh/nombreChatSh slots hold
 * the user's chats. Each chat's messages live in a local table named by its code, and what the
 * server got is read back through recibidos, grouped by endpoint. Refusals come from storing the
 * hash "caducado" or from interrupting the test thread before the click that sends the request.
 */
package com.proyecto.emilioj.diaweb3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ChatsTest extends ConServidor {

    /**
     * Chat reads which chat to show from "chatActualSh" while it is being set up. The code is
     * written with commit, which stores it before returning, so it is in place ahead of building
     * the activity.
     */
    private Chat abrirChat(String codChat) {
        prefs.edit().putString("chatActualSh", codChat).commit();
        return Robolectric.buildActivity(Chat.class).setup().get();
    }

    /**
     * Returns the first view under contentChat whose text contains the given text. With no such
     * view, get(0) throws and the test fails.
     */
    private static View conTexto(Chat chat, String texto) {
        ArrayList<View> vistas = new ArrayList<>();
        chat.findViewById(R.id.contentChat).findViewsWithText(vistas, texto, View.FIND_VIEWS_WITH_TEXT);
        return vistas.get(0);
    }

    /** Creates a chat on the CrearChat screen with the users ticked by position. */
    private CrearChat crearChat(String nombre, int... marcados) {
        CrearChat crear = Robolectric.buildActivity(CrearChat.class).setup().get();
        ViewGroup lista = crear.findViewById(R.id.contentCrearChat);
        // Positions index the rows of the user list as shown. A position past the last row makes
        // getChildAt return null and the test fail. With no positions, nothing is ticked.
        for (int i : marcados) ((CheckBox) lista.getChildAt(i).findViewById(R.id.checkBox)).setChecked(true);
        ((EditText) crear.findViewById(R.id.editTextCrearChat)).setText(nombre);
        // Whether this click sends a request depends on the ticks and the name;
        // createChatRefusesNoTickAndEmptyName checks the refusals.
        crear.findViewById(R.id.floatingActionButtonCrearChat).performClick();
        return crear;
    }

    @Test
    public void chatListShowsNewestFirstWithUnreadCountAndOpensChat() {
        registrar("profesor", "clave-profesor");
        // The registered user belongs to chats 10001 and 10002. 10001 gets one read row; 10002
        // gets two unread rows, both later than 10001's row.
        insertar("10001", "2027010110000000", "2001", "hola", "texto", "si");
        insertar("10002", "2027010211000000", "2001", "uno", "texto", "no");
        insertar("10002", "2027010212000000", "2002", "dos", "texto", "no");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = main.findViewById(R.id.content);

        // There is one row per chat, newest message first. 10002's latest fecha 2027010212000000
        // is above 10001's 2027010110000000, so 10002 is at position 0.
        assertEquals(2, content.getChildCount());
        // Each row's button has the chat code as its view id.
        Button primero = content.getChildAt(0).findViewById(10002);
        Button segundo = content.getChildAt(1).findViewById(10001);
        // The count 2 comes from 10002's two rows with leido "no". 10001 has no unread row, so its
        // second line is empty.
        assertEquals("Sistemas Distribuidos\nTiene: 2 nuevos mensajes", primero.getText().toString());
        assertEquals("Redes de Computadores\n", segundo.getText().toString());

        // Clicking stores the chat's code as the open chat and starts Chat.
        primero.performClick();
        assertEquals("10002", prefs.getString("chatActualSh", null));
        assertEquals(Chat.class.getName(), siguiente(main));
    }

    @Test
    public void createChatPostsTickedUsersAndStoresChatInFirstFreeSlot() {
        registrar("profesor", "clave-profesor");
        // Ticks the second of the two listed users.
        CrearChat crear = crearChat("Prácticas", 1);

        assertEquals(Arrays.asList("Luis Martín Pérez", "Marta Sánchez Ruiz"),
                textos(crear.findViewById(R.id.contentCrearChat)));
        // Slots 0 and 1 already hold the user's two subjects, so the new chat, with code "100",
        // lands in slot 2.
        assertEquals("100", prefs.getString("codChatSh2", null));
        assertEquals("Prácticas", prefs.getString("nombreChatSh2", null));
        assertTrue(existeTabla("100"));
        // Server membership is the creating user's code 1001 and the ticked user 2002, in that
        // order.
        assertEquals(Arrays.asList("1001", "2002"), Arrays.asList(servidor.miembros("100").toArray()));
        // Once the chat is created, the screen goes back to MainActivity.
        assertEquals(MainActivity.class.getName(), siguiente(crear));
    }

    @Test
    public void createChatRefusesNoTickAndEmptyName() {
        registrar("profesor", "clave-profesor");
        // Drains the screens started during registration, so the null checks below see only what
        // each CrearChat starts.
        olvidarArranques();
        // No position is ticked here.
        CrearChat sinMarcar = crearChat("Prácticas");
        assertEquals("Seleccione un usuario.", ShadowToast.getTextOfLatestToast());
        assertNull(siguiente(sinMarcar));

        // One user is ticked, but the name is empty.
        CrearChat sinNombre = crearChat("", 0);
        assertEquals("El chat necesita un monbre.", ShadowToast.getTextOfLatestToast());
        assertNull(siguiente(sinNombre));
        // Neither refused attempt reached the server or took a slot.
        assertTrue(recibidos("crearChat").isEmpty());
        assertFalse(prefs.contains("codChatSh2"));
    }

    @Test
    public void chatDrawsHistoryWithUnreadMarkerAndMarksRowsRead() throws Exception {
        entrar("profesor", "clave-profesor");
        // The image row needs a real file at its path; the three bytes only make that file exist.
        File imagen = new File(Environment.getExternalStorageDirectory(), "foto.png");
        Files.write(imagen.toPath(), new byte[]{1, 2, 3});
        // The first row is read and was sent by the registered user (1001). The next rows are
        // unread, and the last two are read again, so unread rows are not all at the end.
        insertar("10001", "2027010110000000", "1001", "Buenos días", "texto", "si");
        insertar("10001", "2027010110010000", "1", "Nuevo usuario agregado. \nLuis", "anadirUsuario", "no");
        insertar("10001", "2027010110020000", "2001", imagen.getPath(), "image", "no");
        insertar("10001", "2027010110030000", "2001", "/sdcard/mdia/audio/a.3gp", "audio", "no");
        insertar("10001", "2027010110040000", "1001", "/sdcard/mdia/video/v.mp4", "video", "si");
        insertar("10001", "2027010110050000", "1001", "/sdcard/mdia/files/f.pdf", "files", "si");

        Chat chat = abrirChat("10001");
        List<String> textos = textos(chat.findViewById(R.id.contentChat));

        assertEquals("Redes de Computadores", chat.getTitle().toString());
        // Exactly one marker is drawn, although read rows come again after the unread ones.
        assertEquals(1, textos.stream().filter("NO LEIDO \n"::equals).count());
        // The marker's TextView comes right after the read message's text.
        assertEquals(textos.indexOf("Buenos días\n") + 1, textos.indexOf("NO LEIDO \n"));
        assertTrue(textos.contains("Nuevo usuario agregado. \nLuis\n"));
        // The 75000 ms that ConServidor sets as every audio file's length gives " 1:15s".
        assertTrue(textos.contains(" 1:15s"));
        assertTrue(textos.contains("Ha enviado un archivo ubicado en:/sdcard/mdia/files/f.pdf\n"));
        // The fecha 2027010110020000 is shown as 2027/01/01/10:02:00, above the sender name that
        // insertar stored.
        assertTrue(textos.contains("2027/01/01/10:02:00\nNombre 2001"));
        // Opening the chat writes leido "si" into every row.
        assertTrue(filas("10001").stream().allMatch(f -> f[5].equals("si")));
        // The user's own messages are aligned to the end, while the unread marker and the member
        // notice are centred.
        assertEquals(View.TEXT_ALIGNMENT_TEXT_END, conTexto(chat, "Buenos días").getTextAlignment());
        assertEquals(View.TEXT_ALIGNMENT_CENTER, conTexto(chat, "NO LEIDO").getTextAlignment());
        assertEquals(View.TEXT_ALIGNMENT_CENTER, conTexto(chat, "Nuevo usuario agregado").getTextAlignment());

        // The image from another user (2001) sits in the left-hand view. A click opens
        // MostrarImagen with the file path as its "path" extra.
        chat.findViewById(R.id.imagenizq).performClick();
        Intent mostrar = shadowOf(chat).getNextStartedActivity();
        assertEquals(MostrarImagen.class.getName(), mostrar.getComponent().getClassName());
        assertEquals(imagen.getPath(), mostrar.getStringExtra("path"));

        // The user's own video, on the right, reacts to a touch-down, so one ACTION_DOWN event is
        // dispatched instead of a click.
        chat.findViewById(R.id.videoder).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        mostrar = shadowOf(chat).getNextStartedActivity();
        assertEquals(MostrarVideo.class.getName(), mostrar.getComponent().getClassName());
        assertEquals("/sdcard/mdia/video/v.mp4", mostrar.getStringExtra("path"));
    }

    @Test
    public void sendingTextStoresDrawsAndPostsIt() throws Exception {
        entrar("profesor", "clave-profesor");
        Chat chat = abrirChat("10001");
        ((EditText) chat.findViewById(R.id.texto)).setText("Hola a todos");
        chat.findViewById(R.id.enviar).performClick();

        // Sending writes one row of type "texto" into the chat's table and draws the text as the
        // last TextView of the chat.
        List<String[]> filas = filas("10001");
        assertEquals(1, filas.size());
        assertEquals("Hola a todos", filas.get(0)[3]);
        assertEquals("texto", filas.get(0)[4]);
        List<String> textos = textos(chat.findViewById(R.id.contentChat));
        assertEquals("Hola a todos", textos.get(textos.size() - 1));

        // The post to the server is made off the main thread, so the test waits until the
        // "mensaje" endpoint has one request.
        esperar(() -> recibidos("mensaje").size() == 1);
        Map<String, String> mensaje = recibidos("mensaje").get(0);
        assertEquals("Hola a todos", mensaje.get("text"));
        assertEquals("10001", mensaje.get("codChat"));
        assertEquals("texto", mensaje.get("tipo"));
        assertEquals("Ana García López", mensaje.get("nombre"));
        // nombreArchivo carries the row's fecha, which ties the sent message to the local row.
        assertEquals(filas.get(0)[0], mensaje.get("nombreArchivo"));
    }

    @Test
    public void refusedTextIsDeletedAndReportedWhileChatIsInFront() throws Exception {
        entrar("profesor", "clave-profesor");
        // The expired hash makes the server refuse the request.
        prefs.edit().putString("hash", "caducado").commit();
        Chat chat = abrirChat("10001");
        ((EditText) chat.findViewById(R.id.texto)).setText("No llegará");
        chat.findViewById(R.id.enviar).performClick();

        // The row is removed and the toast shown only after the refused reply arrives, so each is
        // awaited.
        esperar(() -> filas("10001").isEmpty());
        esperar(() -> "No se pudo mandar el texto".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal, Chat is the latest screen started.
        assertEquals(Chat.class.getName(), siguiente(chat));
    }

    @Test
    public void textSentOfflineGoesToSinConexion() throws Exception {
        entrar("profesor", "clave-profesor");
        Chat chat = abrirChat("10001");
        // With no active network, the text is not posted; it is handed to the SinConexion service
        // instead.
        shadowOf((ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((EditText) chat.findViewById(R.id.texto)).setText("Sin red");
        chat.findViewById(R.id.enviar).performClick();

        // A one-element array lets the lambda keep the intent it takes from the queue.
        Intent[] cola = new Intent[1];
        esperar(() -> (cola[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(SinConexion.class.getName(), cola[0].getComponent().getClassName());
        assertEquals("Sin red", cola[0].getStringExtra("text"));
        assertEquals("10001", cola[0].getStringExtra("codChat"));
        // The queued intent carries the same fecha key as the stored row.
        assertEquals(filas("10001").get(0)[0], cola[0].getStringExtra("nombreArchivo"));
        // Nothing reached the server directly.
        assertTrue(recibidos("mensaje").isEmpty());
    }

    @Test
    public void voiceNoteIsRecordedSentInPartsAndDrawn() throws Exception {
        entrar("profesor", "clave-profesor");
        Chat chat = abrirChat("10001");
        ImageButton micro = chat.findViewById(R.id.micro);
        // The audio folder lives under the "directorio" path, which MainActivity set up when
        // entrar opened it.
        File carpeta = new File(prefs.getString("directorio", null) + "audio");
        // A missing audio folder is made again.
        carpeta.delete();
        // The first click starts a recording, which creates its file in the folder.
        micro.performClick();

        // The recording is the only file in the folder.
        File grabacion = carpeta.listFiles()[0];
        byte[] audio = new byte[2500];
        for (int i = 0; i < audio.length; i++) audio[i] = (byte) i;
        // 2500 bytes of a known pattern replace the recording, so the bytes sent can be compared.
        Files.write(grabacion.toPath(), audio);
        // The second click stops the recording, stores it and sends it.
        micro.performClick();

        // The 2500 bytes go out as three "mensaje" requests.
        esperar(() -> recibidos("mensaje").size() == 3);
        // unirPartes orders the parts by falling numero, checks the type "audio/3gp" and the total
        // 3 on each, and joins the decoded chunks.
        assertArrayEquals(audio, unirPartes("audio/3gp", 3));
        // Every part is named by the recording's file name.
        assertEquals(grabacion.getName(), recibidos("mensaje").get(0).get("nombreArchivo"));

        String[] fila = filas("10001").get(0);
        assertEquals("audio", fila[4]);
        assertEquals(grabacion.getAbsolutePath(), fila[3]);
        // The drawn length again comes from the 75 s media info.
        assertEquals(" 1:15s", ((TextView) chat.findViewById(R.id.timeder)).getText().toString());
    }

    @Test
    public void audioLengthShowsSecondsWithinTheMinute() {
        entrar("profesor", "clave-profesor");
        Chat chat = abrirChat("10001");
        // Milliseconds are cut down to whole seconds, so 999 gives 0. Below a minute only seconds
        // show. From 60000 on, the form is minutes, a colon and two-digit seconds: 75000 gives 75
        // s, that is 1 min 15 s, shown as " 1:15s". Minutes are not capped, so 615000 gives "
        // 10:15s".
        assertEquals(" 0s", chat.tiempoAudio(999));
        assertEquals(" 5s", chat.tiempoAudio(5000));
        assertEquals(" 59s", chat.tiempoAudio(59999));
        assertEquals(" 1:00s", chat.tiempoAudio(60000));
        assertEquals(" 1:15s", chat.tiempoAudio(75000));
        assertEquals(" 9:59s", chat.tiempoAudio(599999));
        assertEquals(" 10:15s", chat.tiempoAudio(615000));
    }

    @Test
    public void addUsersListsOnlyOutsidersAndStoresNotice() {
        entrar("profesor", "clave-profesor");
        // Creates chat 100 with the first listed user, which leaves exactly one user outside it.
        crearChat("Prácticas", 0);
        // AnadirUsuarios works on the open chat.
        prefs.edit().putString("chatActualSh", "100").commit();
        AnadirUsuarios anadir = Robolectric.buildActivity(AnadirUsuarios.class).setup().get();
        ViewGroup lista = anadir.findViewById(R.id.contentAnadirUsuario);

        // Only the user not yet in chat 100 is offered.
        assertEquals(Arrays.asList("Marta Sánchez Ruiz"), textos(lista));
        ((CheckBox) lista.getChildAt(0).findViewById(R.id.checkBox)).setChecked(true);
        anadir.findViewById(R.id.floatingActionButtonAnadirUsuarios).performClick();

        assertTrue(servidor.miembros("100").contains("2002"));
        // Ticked users are sent as codes between '#' signs, together with the chat name.
        assertEquals("#2002#", recibidos("anadirUsuarios").get(0).get("usuarios"));
        assertEquals("Prácticas", recibidos("anadirUsuarios").get(0).get("nombreChat"));
        // A notice row of type "anadirUsuario", naming the added user, is stored in the chat's
        // table.
        String[] aviso = filas("100").get(0);
        assertEquals("Nuevo usuario agregado. \nMarta Sánchez Ruiz ", aviso[3]);
        assertEquals("anadirUsuario", aviso[4]);
        assertEquals(Chat.class.getName(), siguiente(anadir));

        // A request that is interrupted is told as refused, and no notice is stored.
        Thread.currentThread().interrupt();
        // The same click again, now on an interrupted thread.
        anadir.findViewById(R.id.floatingActionButtonAnadirUsuarios).performClick();
        assertEquals("No se han podido añadir los usuarios.", ShadowToast.getTextOfLatestToast());
        // The table still holds only the first notice.
        assertEquals(1, filas("100").size());
    }

    @Test
    public void membersScreenListsChatMembers() {
        entrar("profesor", "clave-profesor");
        prefs.edit().putString("chatActualSh", "10002").commit();
        UsuariosChat usuarios = Robolectric.buildActivity(UsuariosChat.class).setup().get();

        assertEquals("Usuarios en el Chat", usuarios.getSupportActionBar().getTitle().toString());
        // The list starts with an empty TextView, before the member names.
        assertEquals(Arrays.asList("", "Ana García López", "Luis Martín Pérez", "Marta Sánchez Ruiz"),
                textos(usuarios.findViewById(R.id.contentUsuariosGrupos)));
        // The button goes back to Chat.
        usuarios.findViewById(R.id.botonUsuariosGrupo).performClick();
        assertEquals(Chat.class.getName(), siguiente(usuarios));
    }

    @Test
    public void listsRefusedByServerShowToastAndReturn() {
        entrar("profesor", "clave-profesor");
        // With the expired hash, each list request below is refused.
        prefs.edit().putString("hash", "caducado").putString("chatActualSh", "10002").commit();

        // The members screen shows a toast and goes back to Chat. The add-users screen draws no
        // rows and goes back to Chat. The create-chat screen draws no rows and goes back to
        // MainActivity.
        UsuariosChat usuarios = Robolectric.buildActivity(UsuariosChat.class).setup().get();
        assertEquals("No se han podido conseguir los usuarios.", ShadowToast.getTextOfLatestToast());
        assertEquals(Chat.class.getName(), siguiente(usuarios));
        AnadirUsuarios anadir = Robolectric.buildActivity(AnadirUsuarios.class).setup().get();
        assertEquals(0, ((ViewGroup) anadir.findViewById(R.id.contentAnadirUsuario)).getChildCount());
        assertEquals(Chat.class.getName(), siguiente(anadir));
        CrearChat crear = Robolectric.buildActivity(CrearChat.class).setup().get();
        assertEquals(0, ((ViewGroup) crear.findViewById(R.id.contentCrearChat)).getChildCount());
        assertEquals(MainActivity.class.getName(), siguiente(crear));
    }

    @Test
    public void leaveRequestThatIsInterruptedIsToldAndKeepsTheChat() {
        entrar("profesor", "clave-profesor");
        Chat chat = abrirChat("10002");
        // Interrupting the thread makes the leave request fail.
        Thread.currentThread().interrupt();
        shadowOf(chat).clickMenuItem(R.id.salir_chat);
        // Runs the toast that was posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("No se pudo salir del chat 10002", ShadowToast.getTextOfLatestToast());
        // The chat keeps its slot and its message table.
        assertEquals("10002", prefs.getString("codChatSh1", null));
        assertTrue(existeTabla("10002"));
    }

    @Test
    public void leavingChatShiftsSlotsDropsTableAndTellsServer() {
        entrar("profesor", "clave-profesor");
        // Chat 100 takes slot 2, so leaving 10002 in slot 1 leaves a later slot to shift down.
        crearChat("Prácticas", 0);
        Chat chat = abrirChat("10002");
        shadowOf(chat).clickMenuItem(R.id.salir_chat);

        // The server drops user 1001 from chat 10002.
        assertFalse(servidor.miembros("10002").contains("1001"));
        assertEquals("Salió del chat : Sistemas Distribuidos", ShadowToast.getTextOfLatestToast());
        // Slot 2 moves down into slot 1, and slot 2 is emptied.
        assertEquals("100", prefs.getString("codChatSh1", null));
        assertEquals("Prácticas", prefs.getString("nombreChatSh1", null));
        assertFalse(prefs.contains("codChatSh2"));
        // The chat's message table and its chatCod row are both deleted.
        assertFalse(existeTabla("10002"));
        assertEquals(0, db().rawQuery("SELECT * FROM chatCod WHERE codChat = '10002'", null).getCount());
        assertEquals(MainActivity.class.getName(), siguiente(chat));
    }

    @Test
    public void leavingASubjectMovesTheNextSubjectsExamDataDown() {
        entrar("profesor", "clave-profesor");
        // Leaves 10001, which sits in slot 0.
        shadowOf(abrirChat("10001")).clickMenuItem(R.id.salir_chat);

        // 10002 moves from slot 1 to slot 0 together with its exam room, date and hour.
        assertEquals("10002", prefs.getString("codChatSh0", null));
        assertEquals("Sistemas Distribuidos", prefs.getString("nombreChatSh0", null));
        assertEquals("Aula 2.1", prefs.getString("aulaExSh0", null));
        assertEquals("2027/01/25", prefs.getString("fechaExamenSh0", null));
        assertEquals("16:30", prefs.getString("horaExSh0", null));
        assertFalse(prefs.contains("codChatSh1"));
        // The subjects screen then lists only 10002.
        assertEquals("Asignatura: Sistemas Distribuidos\nTitulación: Máster en Ingeniería Informática\nCódigo de la Asignatura: 10002\n \n",
                ((TextView) Robolectric.buildActivity(Asignaturas.class).setup().get().findViewById(R.id.asignaturas)).getText().toString());
    }

    @Test
    public void refusedLeaveKeepsTheChatAndSaysSo() throws Exception {
        entrar("profesor", "clave-profesor");
        // The expired hash makes the server refuse the leave request.
        prefs.edit().putString("hash", "caducado").commit();
        Chat chat = abrirChat("10002");
        shadowOf(chat).clickMenuItem(R.id.salir_chat);

        // The refusal arrives from a worker thread, so the toast is awaited. The chat then still
        // has its slot and its table.
        esperar(() -> "No se pudo salir del chat 10002".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("10002", prefs.getString("codChatSh1", null));
        assertTrue(existeTabla("10002"));
    }
}
