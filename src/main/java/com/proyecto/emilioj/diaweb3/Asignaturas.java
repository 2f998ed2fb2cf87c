/*
 * Shows the subjects stored in the "UsrDat" shared preferences and offers a navigation drawer to
 * the app's other screens and to two web pages. On creation it marks the current chat as "2" and
 * builds the subject list from the indexed keys codChatSh0, codChatSh1 and so on. Between onResume
 * and onPause it sets appSegundoSh to 1 and listens for local error broadcasts under
 * EnvioArchivos.INTENT_ERROR. onPause and onUserLeaveHint reset that flag to 0, which decides
 * whether a failed send shows a toast.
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

public class Asignaturas extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private Context context = this;
    private String direccionWeb;

    /**
     * Registered only between onResume and onPause, so broadcasts that arrive while the screen is
     * paused are not received here.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            SharedPreferences sharpref = getSharedPreferences("UsrDat",  Context.MODE_PRIVATE);
            // The "error" extra chooses the message: "error" means a send failed, and the "tipo"
            // extra names what failed; "salir" means leaving a chat failed, and the "chat" extra
            // names the chat.
            if (intent.getStringExtra("error").compareTo("error") == 0){

                // A failed send is shown only while appSegundoSh is 1, the value onResume writes;
                // onPause and onUserLeaveHint set it to 0. A failure to leave a chat is shown
                // whatever the flag is.
                if (sharpref.getInt("appSegundoSh", 2) ==1 ) {
                    Toast toast = Toast.makeText(context, "No se pudo mandar el " + intent.getStringExtra("tipo"),  Toast.LENGTH_LONG);
                toast.show();}
            }else if (intent.getStringExtra("error").compareTo("salir") == 0){
                Toast toast = Toast.makeText(context, "No se pudo salir del chat " + intent.getStringExtra("chat"),  Toast.LENGTH_LONG);
                toast.show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_asignaturas);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View header=navigationView.getHeaderView(0);
        TextView nombretextView =(TextView)header.findViewById(R.id.nombreMenu);
        TextView correotextView =(TextView)header.findViewById(R.id.correoMenu);
        // Fills the drawer header with the stored name and email, and shows empty text when those
        // keys are missing.
        SharedPreferences sharpref = getSharedPreferences("UsrDat",  Context.MODE_PRIVATE);
        nombretextView.setText(sharpref.getString("nombreSh","" ));
        correotextView.setText(sharpref.getString("emailSh","" ));


        // commit writes the preferences synchronously, so chatActualSh is already "2" when later
        // code reads it.
        SharedPreferences.Editor editor = sharpref.edit();
        editor.putString("chatActualSh", "2");
        editor.commit();


        //Rellenar la información de las asignaturas
        TextView asignaturas = (TextView) findViewById(R.id.asignaturas);
        // Walks codChatSh0, codChatSh1, and so on, and stops at the first index with no stored
        // code. For example, with codChatSh0="12345", codChatSh1="12" and no codChatSh2, only the
        // first entry is listed, and i ends at 3.
        int i = 0;
        Boolean flag = true;
        String asignaturasTemp = "";
        while (flag){
            if (sharpref.getString("codChatSh" + i, "mal").compareTo("mal") !=0 ) {
                    // Only codes above 9999 are listed as subjects; the default "1" is never used
                    // because the key is already known to exist here.
                    if (Integer.parseInt(sharpref.getString("codChatSh" + i, "1")) >9999) {
                        asignaturasTemp += "Asignatura: " + sharpref.getString("nombreChatSh" + i, "") + "\n";
                        asignaturasTemp += "Titulaci\u00f3n: " + sharpref.getString("titulacionSh" + i, "") + "\n";
                        asignaturasTemp += "C\u00f3digo de la Asignatura: " + sharpref.getString("codChatSh" + i, "") + "\n \n";
                    }
            }
            // A gap in the indices ends the loop, so entries stored after a missing index are
            // never shown.
            if (sharpref.getString("codChatSh" + i, "mal").compareTo("mal") ==0) flag=false;
            i++;
        }

        asignaturas.setText(asignaturasTemp);


    }

    @Override
    protected void onResume() {

        Context context = this;

        SharedPreferences sharpref = context.getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        // Marks this screen as in the foreground, so the receiver shows toasts for failed sends.
        editor.putInt("appSegundoSh", 1);
        editor.commit();

        // Pairs with the unregister call in onPause, so the receiver is registered once for each
        // time the screen is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver,
                new IntentFilter(EnvioArchivos.INTENT_ERROR)
        );

        super.onResume();
    }

    @Override
    protected void onPause() {
        Context context = this;

        SharedPreferences sharpref = context.getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        // Clears the foreground flag before the screen leaves, so failed sends are no longer shown
        // as toasts.
        editor.putInt("appSegundoSh", 0);

        // Records this class's full name as the last screen the user saw.
        editor.putString("lastActivity", this.getClass().getName());
        editor.commit();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);

        super.onPause();

    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // When the drawer is open, Back only closes it; otherwise it leaves the activity as usual.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.asignaturas, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.anadir_chat) {
            // The add-chat action opens the CrearChat screen on top of this one.
            startActivity(new Intent(Asignaturas.this, CrearChat.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_usuario) {
            SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
            // A missing privilegioSh defaults to "P", so in that case the user also goes to the
            // UsuarioProfesor screen; any other value opens Usuario.
            if(sharpref.getString("privilegioSh", "P").compareTo("P") == 0){
                Intent usuarioProfesor = new Intent(this, UsuarioProfesor.class);
                startActivity(usuarioProfesor);
            }else {
                Intent usuario = new Intent(this, Usuario.class);
                startActivity(usuario);
            }
        } else if (id == R.id.nav_asignaturas) {
            // Starts a new instance of this same activity, which rebuilds the subject list from
            // the current preferences.
            Intent asignaturas = new Intent(this, Asignaturas.class);
            startActivity(asignaturas);
        } else if (id == R.id.nav_examenes) {
            Intent examenes = new Intent(this, Examenes.class);
            startActivity(examenes);
        } else if (id == R.id.nav_herramientas) {
            Intent registro = new Intent(this, Herramientas.class);
            startActivity(registro);
        } else if (id == R.id.nav_principal) {
            Intent main = new Intent(this, MainActivity.class);
            startActivity(main);

        }else if (id == R.id.nav_diaweb) {
            // direccionWeb only keeps the most recently chosen address; the browser is opened
            // right away through enlacesWeb.
            direccionWeb = "https://diaweb.usal.es/diaweb/";
            enlacesWeb(direccionWeb);

        } else if (id == R.id.nav_correo) {
            // The mail item opens a fixed sign-in address, with every parameter already encoded in
            // the string.
            direccionWeb = "https://identidad.usal.es/adas/SAML2/SSOService.php?SAMLRequest=fVJNTxsxEL0j9T9Yvu9XDm2xsotSUNRIFFZk00Nvjnc2MbE9W483gX%2BPswERpJbr85v3MZ7p1ZM1bA%2BeNLqSF2nOGTiFrXabkq%2BaefKdX1VfLqYkrenFbAhb9wB%2FB6DA4qQjMT6UfPBOoCRNwkkLJIISy9mvWzFJc9F7DKjQcLa4KbnVqgW3we2662GNa9c%2FPm6dVGh7bOXOOoOdaneWs99vsSbHWAuiARaOgnQhQnnxLcmLZJI3xaUocjH5%2Boez%2BtXph3anBp%2FFWp9IJH42TZ3U98tmFNjrFvxdZJd8g7gxkMZoR%2FtaEul9hDtpCDibEYEPMeA1Ohos%2BCX4vVawergt%2BTaEnkSWHQ6H9F0mk9lA0qRAmVTEq3GtYmzmz%2Fb5eW755surfylPszPR6vXjjn0WNzUarZ7ZzBg8XHuQIZYJfohd5uitDP%2F3LdJiRHSbdCNVDI56ULrT0HKWVSfXjxcS7%2BYF&RelayState=https%3A%2F%2Fwww.google.com%2Fa%2Fusal.es%2FServiceLogin%3Fservice%3Dmail%26passive%3Dtrue%26rm%3Dfalse%26continue%3Dhttps%253A%252F%252Fmail.google.com%252Fmail%252F%26ss%3D1%26ltmpl%3Ddefault%26ltmplcache%3D2%26emr%3D1%26osid%3D1";
            enlacesWeb(direccionWeb);
        }

        // The drawer is closed after every item, including ones that start another activity or a
        // browser.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    //Abre las direcciones web
    public void enlacesWeb (String d){

        // Hands the address to any app that can view it through ACTION_VIEW; parsing does not
        // check the address.
        Uri uri = Uri.parse(d);
        Intent intentNav = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intentNav);

    }

    @Override
    protected void onUserLeaveHint () {

        // Called when the user leaves by their own action, such as Home; it clears the same
        // foreground flag that onPause clears.
        Context context = this;

        SharedPreferences sharpref = context.getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        editor.putInt("appSegundoSh", 0);
        editor.commit();

        super.onUserLeaveHint();
    }
}
