/*
 * Shows a splash screen whose text fades from transparent to white in a repeating 3-second cycle,
 * then after 3 seconds opens MainActivity and finishes itself. While resumed, it keeps the shared
 * appSegundoSh flag at 1 and listens for local error broadcasts, as the other screens do.
 */
package com.proyecto.emilioj.diaweb3;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

public class SplashScreen extends AppCompatActivity {

    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        TextView txt = (TextView) findViewById(R.id.splash);

        //Animacion del texto

        final ObjectAnimator anim = ObjectAnimator.ofInt(txt, "textColor", Color.TRANSPARENT, Color.WHITE);
        anim.setDuration(3000); //3 seg
        // ArgbEvaluator blends each colour channel on its own; interpolating the packed int
        // directly would pass through unrelated colours.
        anim.setEvaluator(new ArgbEvaluator());
        // INFINITE restarts the fade each cycle, so the runnable below has to cancel it
        // explicitly.
        anim.setRepeatCount(Animation.INFINITE);
        anim.start();
        // Runs once, 3000 ms after creation, on the main thread. Nothing cancels it in onPause.
        // The splash then ends, so back from MainActivity leaves the app.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashScreen.this, MainActivity.class);
                startActivity(intent);
                anim.cancel();
                finish();
            }
        }, 3000);

    }

    /**
     * Sets the foreground flag before registering, so a broadcast received while resumed passes
     * the appSegundoSh check.
     */
    protected void onResume() {
        SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        editor.putInt("appSegundoSh", 1); // La app esta en primer plano
        editor.commit();
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver,
                new IntentFilter(EnvioArchivos.INTENT_ERROR)
        );
        super.onResume();
    }

    /**
     * Also runs when the delayed runnable finishes the splash, leaving appSegundoSh at 0 and this
     * class name as lastActivity until the next screen resumes.
     */
    protected void onPause() {
        SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        editor.putInt("appSegundoSh", 0); // La app esta en segundo plano
        editor.putString("lastActivity", this.getClass().getName());
        editor.commit();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
        super.onPause();
    }

    /**
     * An "error" value toasts the "tipo" extra only while appSegundoSh is 1, and "salir" toasts
     * the "chat" extra whatever the flag.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);

            if(intent.getStringExtra("error").compareTo("error") == 0) {

                if(sharpref.getInt("appSegundoSh", 2) == 1) {
                    Toast toast = Toast.makeText(context, "No se pudo mandar el " + intent.getStringExtra("tipo"), Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (intent.getStringExtra("error").compareTo("salir") == 0) {
                Toast toast = Toast.makeText(context, "No se pudo salir del chat " + intent.getStringExtra("chat"), Toast.LENGTH_LONG);
                toast.show();
            }

        }

    };
}
