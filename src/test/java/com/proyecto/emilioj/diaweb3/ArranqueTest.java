/*
 * Checks the start-up chain. The splash screen waits, then starts MainActivity and finishes.
 * MainActivity, with no user registered, then starts Registro.
 */
package com.proyecto.emilioj.diaweb3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

    @Test
    public void splashOpensMainActivityWhichSendsUnregisteredUserToRegistro() {
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        // The splash screen's start is delayed on the main looper, so the test advances that
        // looper's clock by 3 s. The splash delay must fit within that span or no intent is found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // MainActivity is built from the intent the splash screen started. Nothing is registered
        // in this test, so the screen it starts next is expected to be Registro.
        MainActivity m = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        String destino = shadowOf(m).getNextStartedActivity().getComponent().getClassName();
        System.out.println("SplashScreen -> MainActivity -> " + destino);
        assertEquals(Registro.class.getName(), destino);
    }
}
