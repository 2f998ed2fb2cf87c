/*
 * Shows the members of the current chat as centred text rows under a blank title row. onCreate
 * reads the chat id, session values and server settings from the "UsrDat" preferences, hands them
 * to PostUsuariosChat, waits for its JSON reply, and splits the "nombres" field into one row per
 * name. The back button at the bottom opens Chat. While the activity is in the foreground,
 * onResume and onPause set shared flags and register or unregister a local receiver that shows a
 * toast when an EnvioArchivos error broadcast arrives.
 */
package com.proyecto.emilioj.diaweb3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class UsuariosChat extends AppCompatActivity {
    private Context context = this;
    private ScrollView scrollView;
    private ViewGroup layaout;
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usuarios_chat);
        layaout = findViewById(R.id.contentUsuariosGrupos);
        scrollView = findViewById(R.id.scrollViewUsuariosGrupos);
        // The same "UsrDat" preferences file is read and written by every method here, so all keys
        // named below live in one store.
        final SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        setTitle("Usuarios en el Chat");

        PostUsuariosChat usuariosChat = new PostUsuariosChat(context);
        int i, longitud = 0, num = 0;
        Vector<String> nombresVector = new Vector<String>();
        Vector<TextView> textViewVector = new Vector<TextView>();
        Vector<LayoutInflater> layoutInflaterVector = new Vector<LayoutInflater>();
        Vector<LinearLayout> linearLayoutVector = new Vector<LinearLayout>();
        String usuarios_dat;
        try {
            // Calling get() after execute makes onCreate wait for the request to finish before
            // anything is parsed. This is why InterruptedException and ExecutionException are
            // caught below.
            usuarios_dat = usuariosChat.execute(sharpref.getString("chatActualSh", "mal"), sharpref.getString("hash", "ERROR_POST"),
                    sharpref.getString("cod_personaSh", "ERROR_POST"), sharpref.getString("servidor", ""),
                    sharpref.getString("puerto", ""), sharpref.getString("carpeta", "")).get();

            JSONObject jsonObject = new JSONObject(usuarios_dat);
            String nombres = jsonObject.getString("nombres");
            // An "error" value in the reply opens Chat instead of building the list. This activity
            // is not finished here, so it stays in the back stack.
            if(nombres.compareTo("error") == 0){
                Toast.makeText(getApplicationContext(), "No se han podido conseguir los usuarios.", Toast.LENGTH_LONG).show();
                Intent main = new Intent(this, Chat.class);
                startActivity(main);
            }else {
                i = 0;
                LayoutInflater layoutInflaterTitulo = LayoutInflater.from(this);
                // The first inflated row has empty text, so it only acts as a spacer above the
                // names.
                LinearLayout linearLayoutTitulo = (LinearLayout) layoutInflaterTitulo.inflate(R.layout.frases, null, false);
                TextView frases1 = linearLayoutTitulo.findViewById(R.id.frase);
                frases1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                frases1.setTextSize(17);
                frases1.setText("");
                layaout.addView(linearLayoutTitulo);
                // The user names arrive as one string, each name preceded and followed by '#'
                while (i < nombres.length()) {
                    // longitud holds the index of the previous '#', and i == 0 is skipped so the
                    // leading separator starts no name. For example, with "#Ana#Luis#", i = 4
                    // gives substring(1, 4) = "Ana" and i = 9 gives substring(5, 9) = "Luis".
                    if (nombres.substring(i, i + 1).compareTo("#") == 0 && i != 0) {
                        nombresVector.add(nombres.substring(longitud + 1, i));

                        layoutInflaterVector.add(LayoutInflater.from(this));
                        // num counts the names added so far, so get(num) reads back the element
                        // just added to each of the four parallel vectors.
                        linearLayoutVector.add((LinearLayout) layoutInflaterVector.get(num).inflate(R.layout.frases, null, false));
                        textViewVector.add((TextView) linearLayoutVector.get(num).findViewById(R.id.frase));
                        textViewVector.get(num).setTextSize(17);
                        textViewVector.get(num).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        textViewVector.get(num).setText(nombresVector.get(num));
                        layaout.addView(linearLayoutVector.get(num));

                        num++;
                        longitud = i;
                    }
                    i++;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "No se han podido conseguir los usuarios.", Toast.LENGTH_LONG).show();
        }

        Button usuarios = findViewById(R.id.botonUsuariosGrupo);
        usuarios.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent main = new Intent(UsuariosChat.this, Chat.class);
                startActivity(main);
            }
        });
    }

    /**
     * Fires only between onResume and onPause, since the receiver is registered and unregistered
     * there.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);

            if (intent.getStringExtra("error").compareTo("error") == 0) {
                // The "No se pudo mandar" toast depends on appSegundoSh being 1, which onResume
                // sets. If the key was never written, the default 2 suppresses it.
                if (sharpref.getInt("appSegundoSh", 2) == 1) {
                    Toast toast = Toast.makeText(context, "No se pudo mandar el " + intent.getStringExtra("tipo"), Toast.LENGTH_LONG);
                    toast.show();
                }
            }else if(intent.getStringExtra("error").compareTo("salir") == 0) {
                Toast toast = Toast.makeText(context, "No se pudo salir del chat " +intent.getStringExtra("chat"), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    };

    @Override
    protected void onResume() {
        final SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharpref.edit();
        // appSegundoSh = 1 marks this screen as visible, which is the condition the receiver
        // tests. anadir is set here and cleared in onPause.
        editor.putInt("appSegundoSh", 1);
        editor.putInt("anadir", 1);
        // commit writes synchronously, so the flags are stored before the receiver starts
        // listening.
        editor.commit();

        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver,
                new IntentFilter(EnvioArchivos.INTENT_ERROR)
        );
        super.onResume();
    }

    @Override
    protected void onPause() {
        final SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharpref.edit();
        editor.putInt("appSegundoSh", 0);
        // lastActivity records this class's full name each time the activity leaves the
        // foreground.
        editor.putString("lastActivity", getClass().getName());
        editor.putInt("anadir", 0);
        editor.commit();

        // Unregistering here matches the registration in onResume, so the receiver never outlives
        // the visible screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                myReceiver);
        super.onPause();
    }
    @Override
    public void onBackPressed() {
        // Only the default back behaviour runs, which returns to whatever activity is below this
        // one on the stack.
        super.onBackPressed();
    }
}
