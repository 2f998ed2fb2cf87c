/*
 * Shows the signed-in user's profile, read from the private "UsrDat" preferences, on a screen with
 * a toolbar and a navigation drawer. onCreate fills the drawer header and the profile fields and
 * resets chatActualSh. onResume and onPause set appSegundoSh to 1 and 0 and register and
 * unregister a local receiver for EnvioArchivos.INTENT_ERROR, so its toasts appear only while this
 * screen is in front. Drawer and toolbar items either start other screens, with the profile screen
 * chosen by the stored privilege, or hand a fixed web address to enlacesWeb.
 */
package com.proyecto.emilioj.diaweb3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class Usuario extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set to the chosen address just before the drawer handler calls enlacesWeb.
     */
    private String direccionWeb;

    private Context context = this;

    /**
     * Reports send and leave failures, and receives only while registered, between onResume and
     * onPause. The "error" extra picks the case: "error" is a failed send of the item named by
     * "tipo", and "salir" is a failed exit from the chat named by "chat". Any other value does
     * nothing.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            SharedPreferences sharpref = Usuario.this.getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
            if ((intent.getStringExtra("error")).compareTo("error")== 0) {

                // A missing key yields 2, which is neither 1 nor 0, so no toast is shown. The key
                // is 1 only after onResume and before onPause or onUserLeaveHint clears it.
                if (sharpref.getInt("appSegundoSh", 2) == 1) {
                    Toast toast = Toast.makeText(context, "No se pudo mandar el " + intent.getStringExtra("tipo"), Toast.LENGTH_LONG);
                    toast.show();
                }

            }
            else if ((intent.getStringExtra("error")).compareTo("salir")== 0) {

                // Unlike the send failure, this toast does not depend on appSegundoSh.
                Toast toast = Toast.makeText(context, "No se pudo salir del chat " + intent.getStringExtra("chat"), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_usuario);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle links the toolbar's drawer icon to the drawer, and syncState makes the icon
        // match whether the drawer is open.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Header 0 is the drawer's first header view, which holds the name and email labels.
        View header =navigationView.getHeaderView(0);

        TextView nombretextView= (TextView) header.findViewById(R.id.nombreMenu);
        TextView correotextView= (TextView) header.findViewById(R.id.correoMenu);

        SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);

        // Missing keys default to the empty string, so the labels show blank.
        nombretextView.setText(sharpref.getString("nombreSh", ""));
        correotextView.setText(sharpref.getString("emailSh", ""));

        SharedPreferences.Editor editor = sharpref.edit();
        // Overwrites chatActualSh with "2" each time the screen is created. commit writes
        // synchronously, so the value is stored before the fields below are filled.
        editor.putString("chatActualSh","2");
        editor.commit();

        TextView nombre=(TextView) findViewById(R.id.nombre_dat);
        TextView apellido1=(TextView) findViewById(R.id.apellido1_dat);
        TextView apellido2=(TextView) findViewById(R.id.apellido2_dat);
        TextView email=(TextView) findViewById(R.id.email_dat);
        TextView usuario=(TextView) findViewById(R.id.usuario_dat);

        // Each field reads one preference key, and a key absent from UsrDat shows as empty text.
        nombre.setText(sharpref.getString("nombreSh", ""));
        apellido1.setText(sharpref.getString("apellido1Sh", ""));
        apellido2.setText(sharpref.getString("apellido2Sh", ""));
        email.setText(sharpref.getString("emailSh", ""));
        usuario.setText(sharpref.getString("usuarioSh", ""));

    }
    /**
     * Allows send-failure toasts while in the foreground by raising the flag the receiver checks
     * and then registering the receiver.
     */
    protected void onResume(){
        final SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        editor.putInt("appSegundoSh",1);
        editor.commit();
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver,
                new IntentFilter(EnvioArchivos.INTENT_ERROR));
        super.onResume();
    }
    /**
     * Undoes onResume: clears appSegundoSh, stores this class's full name under lastActivity
     * (ending in ".Usuario"), and unregisters the receiver so no broadcasts arrive while paused.
     */
    protected void onPause(){
        final SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        editor.putInt("appSegundoSh",0);
        editor.putString("lastActivity",this.getClass().getName());
        editor.commit();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
        super.onPause();
    }
    /**
     * Runs when the user leaves by choice, for example with Home, and clears appSegundoSh even
     * before onPause does.
     */
    protected void onUserLeaveHint(){
        final SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        editor.putInt("appSegundoSh",0);
        editor.commit();
        super.onUserLeaveHint();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer, and leaves the screen only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.usuario, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        boolean click = false;

        //noinspection SimplifiableIfStatement
        if (id == R.id.anadir_chat) {
            Intent crearChat=new Intent(this,CrearChat.class);
            startActivity(crearChat);
            click = true;
        }

        // The add-chat item yields true. Any other item goes to the superclass, which reports
        // whether it handled it.
        return click || super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_usuario) {
            // A missing privilegioSh counts as "P", so the professor profile opens. Any other
            // stored value, such as "A", starts this screen again as a new instance.
            if (getSharedPreferences("UsrDat", Context.MODE_PRIVATE).getString("privilegioSh","P").compareTo("P") == 0) {
                Intent usuarioProfesor=new Intent(this,UsuarioProfesor.class);
                startActivity(usuarioProfesor);
            }
            else{
                Intent usuario=new Intent(this,Usuario.class);
                startActivity(usuario);
            }

        }else if (id == R.id.nav_asignaturas) {
            // flagSh defaults to true. If it is stored as false, the subjects item only closes the
            // drawer.
            if(getSharedPreferences("UsrDat",Context.MODE_PRIVATE).getBoolean("flagSh", true)) {
                Intent asignaturas=new Intent(this,Asignaturas.class);
                startActivity(asignaturas);
            }

        } else if (id == R.id.nav_examenes) {
            Intent examenes=new Intent(this,Examenes.class);
            startActivity(examenes);
        } else if (id == R.id.nav_herramientas) {
            Intent registro=new Intent(this,Herramientas.class);
            startActivity(registro);
        } else if (id == R.id.nav_principal) {
            Intent main=new Intent(this,MainActivity.class);
            startActivity(main);
        } else if (id == R.id.nav_diaweb) {

            // A fixed address, opened outside the app through enlacesWeb.
            direccionWeb="https://diaweb.usal.es/diaweb/";

            enlacesWeb(direccionWeb);

        } else if (id == R.id.nav_correo) {

            // A fixed address whose query is already URL-encoded, passed to enlacesWeb unchanged.
            direccionWeb="https://identidad.usal.es/adas/SAML2/SSOService.php?SAMLRequest=fVJNTxsxEL0j9T9Yvu9XDm2xsotSUNRIFFZk00Nvjnc2MbE9W483gX%2BPswERpJbr85v3MZ7p1ZM1bA%2BeNLqSF2nOGTiFrXabkq%2BaefKdX1VfLqYkrenFbAhb9wB%2FB6DA4qQjMT6UfPBOoCRNwkkLJIISy9mvWzFJc9F7DKjQcLa4KbnVqgW3we2662GNa9c%2FPm6dVGh7bOXOOoOdaneWs99vsSbHWAuiARaOgnQhQnnxLcmLZJI3xaUocjH5%2Boez%2BtXph3anBp%2FFWp9IJH42TZ3U98tmFNjrFvxdZJd8g7gxkMZoR%2FtaEul9hDtpCDibEYEPMeA1Ohos%2BCX4vVawergt%2BTaEnkSWHQ6H9F0mk9lA0qRAmVTEq3GtYmzmz%2Fb5eW755surfylPszPR6vXjjn0WNzUarZ7ZzBg8XHuQIZYJfohd5uitDP%2F3LdJiRHSbdCNVDI56ULrT0HKWVSfXjxcS7%2BYF&RelayState=https%3A%2F%2Fwww.google.com%2Fa%2Fusal.es%2FServiceLogin%3Fservice%3Dmail%26passive%3Dtrue%26rm%3Dfalse%26continue%3Dhttps%253A%252F%252Fmail.google.com%252Fmail%252F%26ss%3D1%26ltmpl%3Ddefault%26ltmplcache%3D2%26emr%3D1%26osid%3D1";

            enlacesWeb(direccionWeb);

        }

        // Whatever item was picked, the drawer closes, and returning true marks the item as
        // selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    /**
     * Parses the address and starts an ACTION_VIEW intent, so the system chooses an app able to
     * display it. If no app can, startActivity throws ActivityNotFoundException.
     */
    public void enlacesWeb(String url){
        Uri uri=Uri.parse(url);
        Intent intentNav=new Intent(Intent.ACTION_VIEW,uri);

        startActivity(intentNav);
    }
}
