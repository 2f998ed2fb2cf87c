/*
 * Plays a local video file whose path arrives in the "path" intent extra, with an on-screen media
 * controller whose Back key opens Chat. The lifecycle methods write the shared "UsrDat" flag
 * appSegundoSh: 1 in onResume, and 0 in onPause and onUserLeaveHint. onPause also records this
 * class as lastActivity. The local broadcast receiver is registered only between onResume and
 * onPause. It reads that flag to decide whether to show file-send errors. The playback position is
 * saved with the instance state and restored by seeking.
 */
package com.proyecto.emilioj.diaweb3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;

public class MostrarVideo extends AppCompatActivity {

    private MediaController mediaController;

    private VideoView videoView;
    /**
     * Stays 0 unless onRestoreInstanceState sets it. onPrepared treats 0 as a fresh start.
     */
    private int position = 0;
    private Context context = this;

    //Broadcast receiver para recoger los errores del envio de archivos
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Recuperamos el resultado del servicio
            SharedPreferences sharpref= getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
            // The "error" extra picks the message: "error" for a failed file send, "salir" for a
            // failed chat exit. Any other value shows nothing.
            if(intent.getStringExtra("error").compareTo("error") == 0) {
                // The send-failure toast appears only when the flag is 1, as set by onResume. The
                // default of 2, used when the flag was never written, also suppresses it.
                if (sharpref.getInt("appSegundoSh", 2) == 1) {
                    Toast toast = Toast.makeText(context, "No se pudo mandar el " + intent.getStringExtra("tipo"), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if(intent.getStringExtra("error").compareTo("salir") == 0){
                Toast toast = Toast.makeText(context, "No se pudo salir del chat " + intent.getStringExtra("chat"), Toast.LENGTH_LONG);
                toast.show();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mostrar_video);

        this.mediaController = new MediaController(this);
        this.videoView= (VideoView)this.findViewById(R.id.videoMostrar);
        // This subclass is the controller actually attached below. Back while it has key focus
        // hides it and starts Chat, then the key is passed on.
        this.mediaController = new MediaController(this){
            @Override
            public boolean dispatchKeyEvent(KeyEvent event)
            {
                if(event.getKeyCode()==KeyEvent.KEYCODE_BACK)
                {
                    super.hide();
                    Intent mostrarVideo = new Intent(MostrarVideo.this, Chat.class);
                    startActivity(mostrarVideo);
                }
                return super.onKeyDown(event.getKeyCode(), event);
            }
        };
        this.videoView.setMediaController(mediaController);



        //path es la ruta donde esta ubicado el video
        File path=new File(getIntent().getExtras().getString("path"));
        Uri uri=Uri.fromFile(path);
        videoView.setVideoURI(uri);
        videoView.requestFocus();

        this.videoView.setOnPreparedListener( videoViewListener );

        // Playback is requested before preparation finishes. VideoView starts once the media is
        // prepared.
        videoView.start();

    }
    @Override

    protected void onResume() {
        //Ponemos estado activo
        Context context= this.context;
        SharedPreferences sharpref= getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        editor.putInt("appSegundoSh", 1);
        editor.commit();

        // Matched by the unregister in onPause, so error toasts are only shown while this screen
        // is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver, new IntentFilter(EnvioArchivos.INTENT_ERROR));
        super.onResume();
    }
    @Override
    protected void onPause() {
        //Ponemos estado a cerrado de la app
        Context context= this.context;
        SharedPreferences sharpref= getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        editor.putInt("appSegundoSh", 0);
        // Stores the fully qualified class name so other code can tell which screen was last
        // paused.
        editor.putString("lastActivity", this.getClass().getName());
        editor.commit();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Current playback time in milliseconds, read back under the same "Position" key.
        outState.putInt("Position", videoView.getCurrentPosition());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        this.position=savedInstanceState.getInt("Position");
        // This runs after onCreate has set the URI, so the seek applies to the same video.
        this.videoView.seekTo(position);
    }
    //Listener para cuando el video está preparado
    private MediaPlayer.OnPreparedListener videoViewListener = new MediaPlayer.OnPreparedListener(){
        @Override
        public void onPrepared(MediaPlayer mp){
            // On a fresh start the controller is shown with timeout 0, which keeps it visible
            // until hidden. A restored nonzero position skips this.
            if(position==0){
                mediaController.show(0);
            }
        }
    };
    @Override
    protected void onUserLeaveHint() {
        //Ponemos estado a cerrado de la app
        Context context= this.context;
        SharedPreferences sharpref= getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        // Only clears the flag. lastActivity is written by onPause, which follows when the user
        // leaves.
        editor.putInt("appSegundoSh", 0);
        editor.commit();
        super.onUserLeaveHint();
    }
}
