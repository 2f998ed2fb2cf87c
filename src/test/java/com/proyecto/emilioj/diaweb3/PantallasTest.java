/*
 * Checks the app's other screens under Robolectric, with ConServidor's helpers: subject and exam
 * lists, profile screens, tools, saved notification and server settings, deleting the user, the
 * info and help screens, the image and video viewers, the navigation drawer, error-broadcast
 * toasts and the order in which MainActivity asks for permissions. Most checks press a button or
 * drawer item and then read which screen was started, through siguiente. Where registration or an
 * earlier screen has already started screens, olvidarArranques drains them first. Drawer items are
 * fired through the NavigationView's menu, without opening the drawer.
 */
package com.proyecto.emilioj.diaweb3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class PantallasTest extends ConServidor {

    /**
     * setup takes the screen through create, start and resume, so it is in front, as a user would
     * see it.
     */
    private <T extends Activity> T abrir(Class<T> pantalla) {
        return Robolectric.buildActivity(pantalla).setup().get();
    }

    /**
     * Reads the text of the TextView, or EditText, with the given id.
     */
    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * performIdentifierAction runs the selection handler of the item with that id, with no flags.
     */
    private static void menu(Activity a, int id) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void subjectsListOnlySubjectCodesWithTheirDegree() {
        registrar("alumno1", "clave-alumno1");
        // Chat 100 in slot 2 is a group chat, not a subject, so the subject list must leave it
        // out.
        prefs.edit().putString("codChatSh2", "100").putString("nombreChatSh2", "Grupo").commit();
        Asignaturas asignaturas = abrir(Asignaturas.class);

        // Each subject from slots 0 and 1 shows its name, degree and code, followed by a blank
        // line.
        assertEquals("Asignatura: Redes de Computadores\nTitulación: Grado en Ingeniería Informática\n"
                + "Código de la Asignatura: 10001\n \nAsignatura: Sistemas Distribuidos\n"
                + "Titulación: Máster en Ingeniería Informática\nCódigo de la Asignatura: 10002\n \n",
                texto(asignaturas, R.id.asignaturas));
        // The screen's menu item for a new chat opens CrearChat.
        shadowOf(asignaturas).clickMenuItem(R.id.anadir_chat);
        assertEquals(CrearChat.class.getName(), siguiente(asignaturas));
    }

    @Test
    public void examsShowCentreRoomDateAndHourPerSubject() {
        // The second student is enrolled in one examined subject.
        registrar("alumno2", "clave-alumno2");

        assertEquals("Centro: Facultad de Ciencias\nAsignatura: Sistemas Distribuidos\nAula Examen: Aula 2.1\n"
                + "Fecha Examen: 2027/01/25\nHora Examen: 16:30\n \n", texto(abrir(Examenes.class), R.id.examenes));
    }

    @Test
    public void profileOpensTeacherOrStudentScreenWithTheirData() {
        MainActivity main = entrar("profesor", "clave-profesor");
        // Drains the screens that registration and MainActivity started.
        olvidarArranques();
        menu(main, R.id.nav_usuario);
        // For a teacher, the profile item opens UsuarioProfesor, filled with the teacher's data.
        assertEquals(UsuarioProfesor.class.getName(), siguiente(main));
        UsuarioProfesor profesor = abrir(UsuarioProfesor.class);
        assertEquals("Ana", texto(profesor, R.id.nombre_dat));
        assertEquals("Titular de Universidad", texto(profesor, R.id.categoria_dat));
        assertEquals("Facultad de Ciencias", texto(profesor, R.id.nombre_centro_dat));
        assertEquals("profesor", texto(profesor, R.id.usuario_dat));

        // Registering the student replaces the stored user, and the same item now opens Usuario.
        main = entrar("alumno2", "clave-alumno2");
        olvidarArranques();
        menu(main, R.id.nav_usuario);
        assertEquals(Usuario.class.getName(), siguiente(main));
        Usuario alumno = abrir(Usuario.class);
        assertEquals("Sánchez", texto(alumno, R.id.apellido1_dat));
        assertEquals("marta.sanchez@usal.es", texto(alumno, R.id.email_dat));
    }

    @Test
    public void toolsButtonsOpenTheirScreens() {
        Herramientas herramientas = abrir(Herramientas.class);
        // Buttons and screens are paired by index, and each start is read right after its click.
        int[] botones = {R.id.notificaciones, R.id.servidor, R.id.eliminarUsuario, R.id.infoApp};
        Class<?>[] pantallas = {Notificaciones.class, Servidor.class, EliminarUsuario.class, InfoApp.class};
        for (int i = 0; i < botones.length; i++) {
            herramientas.findViewById(botones[i]).performClick();
            assertEquals(pantallas[i].getName(), siguiente(herramientas));
        }
    }

    @Test
    public void notificationSettingsAreSavedAsActivadoOrDesactivado() {
        Notificaciones notificaciones = abrir(Notificaciones.class);
        ((CheckBox) notificaciones.findViewById(R.id.sonido)).setChecked(true);
        // Vibration is left unticked.
        notificaciones.findViewById(R.id.botonNotificaciones).performClick();

        // Each box is saved as "activado" or "desactivado" and summed up in a toast; then the
        // screen returns to MainActivity.
        assertEquals("activado", prefs.getString("sonido", null));
        assertEquals("desactivado", prefs.getString("vibracion", null));
        assertEquals("sonido : activado\nvibrar : desactivado", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), siguiente(notificaciones));
        // Reopening the screen shows the saved state.
        assertTrue(((CheckBox) abrir(Notificaciones.class).findViewById(R.id.sonido)).isChecked());
    }

    @Test
    public void serverSettingsAreShownAndSaved() {
        Servidor pantalla = abrir(Servidor.class);
        // The host that ConServidor wrote is shown.
        assertEquals("localhost", texto(pantalla, R.id.editServidor));
        ((EditText) pantalla.findViewById(R.id.editPuerto)).setText(":9443");
        ((EditText) pantalla.findViewById(R.id.editCarpeta)).setText("/otra");
        // Saving stores the three fields as typed, the port with its leading colon, and returns to
        // MainActivity.
        pantalla.findViewById(R.id.botonAceptarServidor).performClick();

        assertEquals("localhost", prefs.getString("servidor", null));
        assertEquals(":9443", prefs.getString("puerto", null));
        assertEquals("/otra", prefs.getString("carpeta", null));
        assertEquals(MainActivity.class.getName(), siguiente(pantalla));
    }

    @Test
    public void deletingUserClearsEverythingAndOpensRegistro() {
        entrar("profesor", "clave-profesor");
        // Drains registration's starts so siguiente reads only the delete screen's.
        olvidarArranques();
        EliminarUsuario eliminar = abrir(EliminarUsuario.class);
        assertEquals("Eliminar Usuario", eliminar.getSupportActionBar().getTitle().toString());
        assertTrue(texto(eliminar, R.id.textoEliminar).startsWith("Está seguro de eliminar al usuario Ana García López."));
        eliminar.findViewById(R.id.eliminarDefinitivo).performClick();

        // Deleting empties every preference and removes the chat database file.
        assertTrue(prefs.getAll().isEmpty());
        assertFalse(app.getDatabasePath("DBChats").exists());
        assertEquals(Registro.class.getName(), siguiente(eliminar));
    }

    @Test
    public void aboutScreenAcceptsAndOpensTheWebLinks() {
        InfoApp info = abrir(InfoApp.class);
        // Accept returns to MainActivity; each of the two link buttons starts a VIEW intent.
        info.findViewById(R.id.botonInfoApp).performClick();
        assertEquals(MainActivity.class.getName(), siguiente(info));
        info.findViewById(R.id.botonUsal).performClick();
        Intent web = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.usal.es/", web.getDataString());
        info.findViewById(R.id.botonDiaWeb).performClick();
        assertEquals("https://diaweb.usal.es/diaweb/", shadowOf(info).getNextStartedActivity().getDataString());
    }

    @Test
    public void registrationHelpIsReachedFromRegistroAndAcceptsToMain() {
        Registro registro = abrir(Registro.class);
        // The help screen is reached from Registro, and its own button leads to MainActivity.
        registro.findViewById(R.id.botonInstrucciones).performClick();
        assertEquals(InstruccionesRegistro.class.getName(), siguiente(registro));
        InstruccionesRegistro ayuda = abrir(InstruccionesRegistro.class);
        ayuda.findViewById(R.id.botonInfoRegistro).performClick();
        assertEquals(MainActivity.class.getName(), siguiente(ayuda));
    }

    @Test
    public void imageAndVideoScreensShowTheFileOfThePathExtra() throws Exception {
        // A real file, so the image viewer has something to load from the path.
        File imagen = new File(Environment.getExternalStorageDirectory(), "foto.png");
        Files.write(imagen.toPath(), new byte[]{1, 2, 3});
        Intent verImagen = new Intent(app, MostrarImagen.class).putExtra("path", imagen.getPath());
        MostrarImagen mostrarImagen = Robolectric.buildActivity(MostrarImagen.class, verImagen).setup().get();
        assertTrue(((ImageView) mostrarImagen.findViewById(R.id.imagenMostrar)).getDrawable() != null);

        Intent verVideo = new Intent(app, MostrarVideo.class).putExtra("path", "/sdcard/mdia/video/v.mp4");
        ActivityController<MostrarVideo> video = Robolectric.buildActivity(MostrarVideo.class, verVideo).setup();
        // The path extra is turned into a file: URI for the VideoView.
        assertEquals("file:///sdcard/mdia/video/v.mp4",
                shadowOf((VideoView) video.get().findViewById(R.id.videoMostrar)).getVideoURIString());
        // Turning the device goes on from where the video was.
        ((VideoView) video.get().findViewById(R.id.videoMostrar)).seekTo(5000);
        // recreate destroys the activity and rebuilds it from its saved state.
        video.recreate();
        assertEquals(5000, ((VideoView) video.get().findViewById(R.id.videoMostrar)).getCurrentPosition());
    }

    @Test
    public void drawerItemsOpenTheirScreensAndLinks() {
        MainActivity main = entrar("profesor", "clave-profesor");
        olvidarArranques();
        // Items and screens are paired by index. The main item opens MainActivity again.
        int[] items = {R.id.nav_principal, R.id.nav_asignaturas, R.id.nav_examenes, R.id.nav_herramientas};
        Class<?>[] pantallas = {MainActivity.class, Asignaturas.class, Examenes.class, Herramientas.class};
        for (int i = 0; i < items.length; i++) {
            menu(main, items[i]);
            assertEquals(pantallas[i].getName(), siguiente(main));
        }
        // The web and mail items start VIEW intents; the mail address is checked only by its
        // start.
        menu(main, R.id.nav_diaweb);
        assertEquals("https://diaweb.usal.es/diaweb/", shadowOf(main).getNextStartedActivity().getDataString());
        menu(main, R.id.nav_correo);
        Intent correo = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, correo.getAction());
        assertTrue(correo.getDataString().startsWith("https://identidad.usal.es/"));
    }

    @Test
    public void buscarDrawerIsJoined() {
        entrar("profesor", "clave-profesor");
        // Buscar works on the open chat, so one is set first.
        prefs.edit().putString("chatActualSh", "10001").commit();
        Buscar buscar = abrir(Buscar.class);
        // Drains so siguiente sees only the drawer item's screen.
        olvidarArranques();
        menu(buscar, R.id.nav_herramientas);
        assertEquals(Herramientas.class.getName(), siguiente(buscar));
    }

    @Test
    public void drawerAsksToRegisterFirstBeforeUserScreens() {
        // Nobody is registered in this test; the preferences hold only the server settings.
        for (Class<? extends Activity> pantalla : Arrays.asList(Servidor.class, Registro.class)) {
            Activity a = abrir(pantalla);
            for (int item : new int[]{R.id.nav_usuario, R.id.nav_asignaturas, R.id.nav_examenes}) {
                // Resets the toasts, so a toast from the previous item cannot satisfy the next
                // check.
                ShadowToast.reset();
                menu(a, item);
                assertEquals("Primero debe registrarse.", ShadowToast.getTextOfLatestToast());
                assertNull(siguiente(a));
            }
            // Tools stay reachable without registering.
            menu(a, R.id.nav_herramientas);
            assertEquals(Herramientas.class.getName(), siguiente(a));
        }
    }

    private void avisar(Intent aviso) {
        // LocalBroadcastManager delivers through a main-thread handler, so the looper is idled for
        // the receivers and their toasts to run.
        LocalBroadcastManager.getInstance(app).sendBroadcast(aviso);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendFailureToastShowsOnEveryScreenInFront() {
        List<Class<? extends Activity>> pantallas = Arrays.asList(SplashScreen.class, Servidor.class,
                Herramientas.class, Notificaciones.class, InfoApp.class, InstruccionesRegistro.class,
                Asignaturas.class, Examenes.class, Usuario.class, UsuarioProfesor.class, EliminarUsuario.class);
        for (Class<? extends Activity> pantalla : pantallas) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(pantalla).setup();
            ShadowToast.reset();
            // An "error" broadcast carries a tipo and gives "No se pudo mandar el " plus that
            // tipo. A "salir" broadcast carries the chat code.
            avisar(new Intent(EnvioArchivos.INTENT_ERROR).putExtra("error", "error").putExtra("tipo", "audio"));
            assertEquals(pantalla.getName(), "No se pudo mandar el audio", ShadowToast.getTextOfLatestToast());
            avisar(new Intent(EnvioArchivos.INTENT_ERROR).putExtra("error", "salir").putExtra("chat", "100"));
            assertEquals(pantalla.getName(), "No se pudo salir del chat 100", ShadowToast.getTextOfLatestToast());
            // Once paused, the screen shows no toast for the same broadcast, so the count of shown
            // toasts stays the same.
            c.pause();
            int mostrados = ShadowToast.shownToastCount();
            avisar(new Intent(EnvioArchivos.INTENT_ERROR).putExtra("error", "error").putExtra("tipo", "audio"));
            assertEquals(pantalla.getName(), mostrados, ShadowToast.shownToastCount());
            // Each screen is destroyed before the next is built, so one screen at a time is alive.
            c.stop().destroy();
        }
    }

    @Test
    public void permissionsAreAskedReadThenMicrophoneThenWrite() {
        MainActivity main = entrar("profesor", "clave-profesor");
        int[] concedido = {PackageManager.PERMISSION_GRANTED};

        // The first request is for reading storage.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Answering request code 1 moves on to the microphone.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, concedido);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Denying the microphone (code 2) asks for it again; granting it moves on to writing
        // storage.
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO}, concedido);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void afterADenialEachPermissionIsExplainedAndAskedAgain() {
        String[] permisos = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Makes every one of the three permissions report that a rationale should be shown.
        for (String permiso : permisos) shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permiso, true);
        MainActivity main = entrar("profesor", "clave-profesor");

        // Before each request, the same explaining toast appears. Answering with code i+1 grants
        // that permission and moves on to the next.
        for (int i = 0; i < permisos.length; i++) {
            assertEquals("Si no da los permisos no podrá acceder a algunas de las opciones de la apalicación.", ShadowToast.getTextOfLatestToast());
            assertEquals(permisos[i], shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
            ShadowToast.reset();
            main.onRequestPermissionsResult(i + 1, new String[]{permisos[i]}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
    }
}
