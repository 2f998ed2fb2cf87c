/*
 * Shows a confirmation prompt for deleting the local user, and on confirmation erases the "UsrDat"
 * preferences and the "DBChats" database, then opens Registro. onResume sets "appSegundoSh" to 1,
 * and onPause and onUserLeaveHint set it back to 0. The receiver reads that flag to decide whether
 * to show file-send failures. The receiver is registered in onResume and unregistered in onPause,
 * so error broadcasts are handled only while this screen is in the foreground.
 */
package com.proyecto.emilioj.diaweb3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.proyecto.emilioj.diaweb3.sql.ChatsSQL;

public class EliminarUsuario extends AppCompatActivity {

    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eliminar_usuario);

        setTitle("Eliminar Usuario");

        final SharedPreferences sharpref;
        sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        // Declared final so the click listener can use it; nothing is written through it until the
        // user confirms.
        final SharedPreferences.Editor editor = sharpref.edit();

        //Ponemos el aviso de eliminación con los datos del usuario recuperados de la memoria.
        TextView textView = findViewById(R.id.textoEliminar);
        TextView eliminarDefinitivo = findViewById(R.id.eliminarDefinitivo);
        // Missing keys fall back to "", so absent surnames leave blank gaps in the message rather
        // than failing.
        textView.setText("Está seguro de eliminar al usuario "+sharpref.getString("nombreSh", "")+" "+
                sharpref.getString("apellido1Sh", "") + " "+ sharpref.getString("apellido2Sh", "")+
                ". Se Perderán todos los chats, podrá recuperarlos si vuelve a introducir el mismo usuario de Diaweb " +
                "pero se perderán todas las conversaciones. Si quiere seguir con la eliminación de usuario pulse aceptar.");

        eliminarDefinitivo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //BORRAR SHAREDPREFERENCES
                editor.clear();
                editor.commit();
                //BORRAR BD
                ChatsSQL dbChats = new ChatsSQL(EliminarUsuario.this, "DBChats", null, 1);
                context.deleteDatabase(dbChats.getDatabaseName());
                dbChats.close();
                //VOLVER A REGISTRO
                Intent aceptar = new Intent(EliminarUsuario.this, Registro.class);
                startActivity(aceptar);
            }
        });

    }

    @Override
    protected void onResume() {
        SharedPreferences sharpref = this.getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        // A value of 1 marks this screen as visible; the receiver below shows send errors only in
        // that state.
        editor.putInt("appSegundoSh", 1);
        editor.commit();
        LocalBroadcastManager.getInstance(this)//registro el receptor de los errores
                .registerReceiver(myReceiver, new IntentFilter(EnvioArchivos.INTENT_ERROR));
        super.onResume();
    }

    @Override
    protected void onPause() {
        SharedPreferences sharpref = this.getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        editor.putInt("appSegundoSh", 0);
        // Stores this class's full name under lastActivity in the same commit that clears the
        // visibility flag.
        editor.putString("lastActivity", this.getClass().getName());
        editor.commit();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);//borro el receptor de errores
        super.onPause();
    }

    //MÉTODO ACCIONADO AL INTENTAR SALIR DE LA APP
    @Override
    protected void onUserLeaveHint(){
        SharedPreferences sharpref = this.getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        // Clears the flag as soon as the user leaves with the home button, ahead of onPause.
        editor.putInt("appSegundoSh", 0);
        editor.commit();
        super.onUserLeaveHint();
    }

    //RECIBIR ERROES
    //Los erroes se generan como broadcast por lo que si lo que falla es el envio de archivos peticion de vuelta, si el envio sale mal
    // se generara un broadcast de vuelta, este recibimos aqui
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
            // An "error" extra reports a failed send and is shown only when appSegundoSh is 1. An
            // unset flag reads as 2 and stays silent. A "salir" extra reports a failed chat exit
            // and is always shown.
            if (intent.getStringExtra("error").compareTo("error")==0) {
                if (sharpref.getInt("appSegundoSh", 2) == 1) {
                    Toast toast = Toast.makeText(context, "No se pudo mandar el " + intent.getStringExtra("tipo"), Toast.LENGTH_LONG);
                    toast.show();
                }
            }else if (intent.getStringExtra("error").compareTo("salir")==0) {
                Toast toast = Toast.makeText(context, "No se pudo salir del chat " + intent.getStringExtra("chat"), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    };
}
