/*
 * Runs the sign-in screen through the inherited registrar helper and checks what each result
 * leaves in shared preferences and the chat database. A correct password stores the profile, a
 * 32-character hash and each subject's fields under indexed keys such as codChatSh0 and
 * nombreChatSh1, creates one empty table per chat and then opens MainActivity. A wrong one shows a
 * toast and stores none of it.
 */
package com.proyecto.emilioj.diaweb3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RegistroTest extends ConServidor {

    @Test
    public void registeringStoresProfileHashAndSubjectChats() {
        Registro registro = registrar("profesor", "clave-profesor");

        assertEquals(MainActivity.class.getName(), siguiente(registro));
        assertTrue(prefs.getBoolean("flagSh", false));
        assertEquals("Ana", prefs.getString("nombreSh", null));
        assertEquals("García", prefs.getString("apellido1Sh", null));
        assertEquals("ana.garcia@usal.es", prefs.getString("emailSh", null));
        assertEquals("P", prefs.getString("privilegioSh", null));
        assertEquals("1001", prefs.getString("cod_personaSh", null));
        assertEquals("Ingeniería Telemática", prefs.getString("nombre_areaSh", null));
        assertEquals(32, prefs.getString("hash", "").length());
        assertEquals("10001", prefs.getString("codChatSh0", null));
        assertEquals("Sistemas Distribuidos", prefs.getString("nombreChatSh1", null));
        assertEquals("Aula 2.1", prefs.getString("aulaExSh1", null));
        assertEquals("2027/01/18", prefs.getString("fechaExamenSh0", null));
        assertEquals("Grado en Ingeniería Informática", prefs.getString("titulacionSh0", null));
        assertTrue(existeTabla("10001"));
        assertTrue(existeTabla("10002"));
        assertEquals(0, filas("10002").size());
    }

    @Test
    public void wrongPasswordShowsToastAndStoresNothing() {
        // The same user with a wrong password: no activity follows, and neither the flag, the
        // hash, the first chat slot nor any chat table is created.
        Registro registro = registrar("profesor", "otra");

        assertEquals("Usuario o contraseña incorrectos.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, siguiente(registro));
        assertFalse(prefs.getBoolean("flagSh", false));
        assertFalse(prefs.contains("hash"));
        assertFalse(prefs.contains("codChatSh0"));
        assertFalse(existeTabla("10001"));
    }
}
