package com.proyecto.emilioj.diaweb3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the image file named by the "path" extra. It also shows send-error toasts while visible.
 */
public class MostrarImagen extends AppCompatActivity {

    private Context context = this;
    /**
     * Listens only for EnvioArchivos.INTENT_ERROR. Unlike the main screen, values other than
     * "error" and "salir" are ignored. The "error" extra must be present, or compareTo throws.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences sharpref = getSharedPreferences("UsrDat", MODE_PRIVATE);
            if(intent.getStringExtra("error").compareTo("error") == 0){
                if(sharpref.getInt("appSegundoSh", 2)== 1) {
                    Toast toast = Toast.makeText(context, "No se pudo mandar el "+intent.getStringExtra("tipo") , Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if(intent.getStringExtra("error").compareTo("salir") == 0){
                Toast toast = Toast.makeText(context, "No se pudo salir del chat " + intent.getStringExtra("chat"), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mostrar_imagen);

        ImageView iv = findViewById(R.id.imagenMostrar);
        // The launching intent must carry a "path" extra holding a file path.
        File file = new File(this.getIntent().getExtras().getString("path"));
        Uri uri = Uri.fromFile(file);
        InputStream is = null;
        try { is = this.getContentResolver().openInputStream(uri); } catch (FileNotFoundException e) { e.printStackTrace(); }
        BufferedInputStream bis = new BufferedInputStream(is);
        // decodeStream returns null for data it cannot decode. The ImageView then shows nothing.
        Bitmap bitmap = BitmapFactory.decodeStream(bis);
        try { bis.close(); } catch (IOException e) { e.printStackTrace(); }
        iv.setImageBitmap(bitmap);
    }

    protected void onResume(){
        SharedPreferences sharpref = getSharedPreferences("UsrDat", MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharpref.edit();
        // Set to 1 so that send errors raise toasts while this screen is visible.
        editor.putInt("appSegundoSh", 1);
        editor.commit();

        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver,
                new IntentFilter(EnvioArchivos.INTENT_ERROR));
        super.onResume();
    }

    protected void onPause(){
        SharedPreferences sharpref = getSharedPreferences("UsrDat", MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharpref.edit();
        editor.putInt("appSegundoSh", 0);
        editor.putString("lastActivity", getClass().getName());
        editor.commit();

        //desactivar recivers
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
        super.onPause();
    }

    protected void onUserLeaveHint(){
        SharedPreferences sharpref = getSharedPreferences("UsrDat", MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharpref.edit();
        editor.putInt("appSegundoSh", 0);
        editor.commit();
        super.onUserLeaveHint();
    }
}
