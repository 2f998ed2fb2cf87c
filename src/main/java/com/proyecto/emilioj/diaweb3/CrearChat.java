package com.proyecto.emilioj.diaweb3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.proyecto.emilioj.diaweb3.sql.ChatsSQL;

import java.util.Vector;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that lists the users from the server as checkboxes and creates a chat with the ticked
 * ones. The new chat is stored in the first free "codChatSh"/"nombreChatSh" preference slot and in
 * the local chat database.
 */
public class CrearChat extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{

    private String direccionWeb;
    private Context context = this;

    //Variables para el layaout y el scroll
    private ViewGroup layaout;
    private ScrollView scrollView;

    //Crea la estructura que va a utilizar para añadir lo vectores
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crear_chat);

        layaout = findViewById(R.id.contentCrearChat);
        scrollView = findViewById(R.id.scrollViewCrearChat);

        Toolbar toolbar = findViewById(R.id.toolbar);//Creación del menú
        setSupportActionBar(toolbar);//Creación del menú

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View header = navigationView.getHeaderView(0);//Para obtener la referencia
        TextView nombretextView = header.findViewById(R.id.nombreMenu);//Para obtener la referencia
        TextView correotextView = header.findViewById(R.id.correoMenu);//Para obtener la referencia

        final SharedPreferences sharpref;
        sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        nombretextView.setText(sharpref.getString("nombreSh", ""));//Obtiene el nombre y se lo introduce en el menú
        correotextView.setText(sharpref.getString("emailSh", ""));//Obtiene el correo y se lo introduce en el menú

        final SharedPreferences.Editor editor = sharpref.edit();
        // commit() writes synchronously, so the value is stored before the blocking request below
        // starts.
        editor.putString("chatActualSh", "2");
        editor.commit();

        final EditText nombreChat = findViewById(R.id.editTextCrearChat);//obtiene la referencia de EdiText

        PostUsuarios usuarios = new PostUsuarios(context);//Usuarios de la dase de datos
        int longitud = 0;//para obtener el valor dentro del string
        //codUsuario
        final Vector<String> codUsuariosVector = new Vector<>();//vector con los codUsuario de los usuario
        //nombre
        final Vector<String> nombresVector = new Vector<>();//vector con el nombre de los usuarios escrito en el checkBox
        //checkBox
        final Vector<CheckBox> checkBoxVector = new Vector<>();//vector donde se guardan los checkbox
        //layaoutInflater
        final Vector<LayoutInflater> layoutInflaterVector = new Vector<>();//vector de layoutInflater
        //Linear Layout
        final Vector<LinearLayout> linearLayoutVector = new Vector<>();//vector donde se guardan los linearlayout que contienen un checkbox
        //nombres que se eligen en los checkbox
        final Vector<String> nombresVectorFinal = new Vector<>();//vector donde se guardan los usuarios que selecciona el usuario
        int num = 0;//Numero de checkbox que se crean

        // get() blocks the calling thread until the request returns. If it fails, or the JSON
        // lacks a key, nothing is added and num stays 0, so the button only reports that no users
        // were found.
        try {
            //Se piden los usuarios y se convierte la respuesta Json a un objeto Json
            String usuarios_dat = usuarios.execute(sharpref.getString("hash", "ERROR_POST"),
                    sharpref.getString("cod_personaSh", "ERROR_POST"),
                    sharpref.getString("servidor",""), sharpref.getString("puerto", ""),
                    sharpref.getString("carpeta", "")).get();
            JSONObject jsonObject = new JSONObject(usuarios_dat);
            String nombres = jsonObject.getString("nombres");//obtenemos los nombres
            // The server signals failure with the literal "error" in "nombres". MainActivity is
            // started, but this activity keeps running with no checkboxes.
            if (nombres.compareTo("error")==0){
                Toast.makeText(getApplicationContext(), "No se han podido conseguir los usuarios.", Toast.LENGTH_LONG).show();
                Intent main = new Intent(this, MainActivity.class);
                startActivity(main);
            }else {
                //Se dejan todos los cod en un vector
                String codUsuarios = jsonObject.getString("codUsuarios");//obtenemos los codUsuario
                // The codes arrive as a '#'-delimited string such as "#12#7#", which yields "12"
                // and "7". Each '#' after index 0 closes the item that began after the previous
                // '#'. Text after the last '#' is dropped, and "##" adds an empty string. The
                // first item is always read from index 1, so the string is expected to start with
                // '#'.
                for (int i = 0; i < codUsuarios.length(); i++) {
                    String char1 = codUsuarios.substring(i, i + 1);//Se va cogiendo letra a letra
                    if (char1.compareTo("#") == 0) {
                        if (i != 0) {//Si no es el primero
                            codUsuariosVector.add(codUsuarios.substring(longitud + 1, i));//añadimos al vector los codUsuario
                            longitud = i;//se guarda la posición para la siguiente letra
                        }
                    }
                }
                //Se dejan todos los nombres en un vector
                longitud = 0;
                // This uses the same format as the codes. Checkbox i is later matched with
                // codUsuariosVector.get(i), so the names must come in the same order as the codes.
                // There must also be no more names than codes, or the lookup in onClick goes out
                // of range.
                for (int i = 0; i < nombres.length(); i++) {//Se crea un checkbox con el nombre
                    String char1 = nombres.substring(i, i + 1);//Se va cogiendo letra a letra
                    if (char1.compareTo("#") == 0) {
                        if (i != 0) {//Si no es el primero
                            nombresVector.add(nombres.substring(longitud + 1, i));//añadimos al vector los nombres
                            layoutInflaterVector.add(LayoutInflater.from(this));//añadimos al vector el layoutInflater
                            // The row is inflated without a parent and then attached to layaout
                            // below. Index num always equals the size of each vector at this
                            // point, so get(num) returns the element just added.
                            linearLayoutVector.add((LinearLayout) layoutInflaterVector.get(num).inflate(R.layout.usuario, null, false));//añadimos al vector el linearLayout
                            checkBoxVector.add((CheckBox) linearLayoutVector.get(num).findViewById(R.id.checkBox));//añadimos al vector el checkBox
                            checkBoxVector.get(num).setText(nombresVector.get(num));//le ponemos el nombre correspondiente al checkBox
                            layaout.addView(linearLayoutVector.get(num));//añadimos el linearLayout en el layaout
                            num ++;//aumentamos el contador de checkBox
                            longitud = i;//se guarda la posición para la siguiente letra
                        }
                    }
                }
            }
        }catch (InterruptedException e1) {
            e1.printStackTrace();
        } catch (ExecutionException e1) {
            e1.printStackTrace();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        //Obtenemos el botón
        FloatingActionButton crearChat = findViewById(R.id.floatingActionButtonCrearChat);

        // This holds the number of checkboxes. It is 0 whenever loading failed or the server
        // returned no names.
        final int finalNum = num;//Se declara como final para que poder utilizarlo en el OnClickListener
        //Método ejecutado al pulsar el botón
        crearChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(finalNum !=0) {//Si hay usuarios
                    PostCrearChat postCrearChat = new PostCrearChat(context);//Creamos el chat
                    // Ticked codes are appended to nombresVectorFinal, which lives across clicks.
                    // Every branch below clears it so the next tap does not send the same users
                    // twice.
                    for (int i = 0; i < finalNum; i++) {//comprobamos que checkboxe estan seleccionados
                        if (checkBoxVector.get(i).isChecked()) {
                            nombresVectorFinal.add(codUsuariosVector.get(i));//añadimosel codUsuario de los usuarios
                        }
                    }
                    if (nombresVectorFinal.size() != 0) {//Algún usuario se tiene que colocar
                        String nombreChatString = String.valueOf(nombreChat.getText());//Obtenemos el nombre del chat
                        if (nombreChatString.compareTo("") != 0) {//Hay que dejar un nombre para el chat
                            // The payload uses the same '#'-delimited format it was parsed from,
                            // for example "#12#7#".
                            String usuarios = "#";
                            for (int i = 0; i < nombresVectorFinal.size(); i++) {//los mandamos a postCrearChat
                                usuarios += nombresVectorFinal.get(i) + "#";
                            }
                            try {//enviamos los usuarios mas el cod, hash del usuario y nombre del chat
                                String post = postCrearChat.execute(usuarios, nombreChatString,
                                        sharpref.getString("cod_personaSh", ""),
                                        sharpref.getString("hash", "ERROR_POST"),
                                        sharpref.getString("servidor",""),
                                        sharpref.getString("puerto", ""),
                                        sharpref.getString("carpeta", "")).get();
                                //Se convierte de Json a un objeto Json
                                JSONObject jsonObjectCrearChat = new JSONObject(post);
                                if(jsonObjectCrearChat.getString("nombreChat").compareTo("error")!=0) {//si no hay error se crea el chat
                                    boolean b = true;//Para salir del while
                                    int conta = 0;//contador de los chats con los valores codChatSh y nombreChatSh
                                    // The loop finds the first index n whose "codChatSh"+n key is
                                    // absent and stores the new chat there. For example, with
                                    // slots 0 and 1 taken it writes slot 2, and conta ends at 3. A
                                    // stored value equal to the sentinel default also counts as
                                    // free.
                                    while (b) {//Cuando se encuentra un espacio que no se encuentre cuenta con unos valores establecidos, ponemos algún valor
                                        if (sharpref.getString("codChatSh" + conta, "error1341988").compareTo("error1341988") == 0) {
                                            editor.putString("codChatSh" + conta, jsonObjectCrearChat.getString("codChat"));
                                            editor.putString("nombreChatSh" + conta, jsonObjectCrearChat.getString("nombreChat"));
                                            editor.commit();
                                            b = false;//salimos del bucle
                                        }
                                        conta++;//aumentamos el contador
                                    }
                                    // After the write, conta is one past the slot used, so it is
                                    // stepped back to read the values just stored.
                                    conta--;//el contador indica el hueco libre hay que restarlo ya que trás salir del if aumentol el codChatSh y nombreChatSh
                                    //Abrimos la base de datos
                                    ChatsSQL dbChats = new ChatsSQL(CrearChat.this, "DBChats", null, 1);
                                    final SQLiteDatabase dbw = dbChats.getWritableDatabase();
                                    //Creamos la estructura de la lista de los mensajes del chat
                                    dbw.execSQL("CREATE TABLE IF NOT EXISTS '" + sharpref.getString("codChatSh" + conta, "1").replace("'", "''") +
                                            "' (fecha TEXT NOT NULL PRIMARY KEY, codUsuario TEXT NOT NULL, nombre TEXT NOT NULL, " +
                                            "informacion TEXT, tipoInfo TEXT, leido TEXT, numero TEXT)");
                                    //se añaden los datos del chat
                                    dbw.execSQL("REPLACE INTO chatCod (codChat, nombreChat)VALUES (?, ?)",
                                            new Object[]{sharpref.getString("codChatSh" + conta, ""),
                                                    sharpref.getString("nombreChatSh" + conta, "")});
                                    dbw.close();//Se cierra la base de datos
                                }else{
                                    Toast toast = Toast.makeText(getApplicationContext(), "No se ha podido crear el chat.", Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), "No se ha podido crear el chat.", Toast.LENGTH_LONG).show();
                            }
                            nombresVectorFinal.clear();
                            //Se vuelve a main
                            Intent main = new Intent(CrearChat.this, MainActivity.class);
                            startActivity(main);
                        } else {
                            Toast toast = Toast.makeText(getApplicationContext(), "El chat necesita un monbre.", Toast.LENGTH_LONG);
                            toast.show();
                            nombresVectorFinal.clear();//vaciamos el vector para que no se repitan los usuarios en el chat
                        }
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), "Seleccione un usuario.", Toast.LENGTH_LONG);
                        toast.show();
                        nombresVectorFinal.clear();//vaciamos el vector para que no se repitan los usuarios en el chat
                    }
                }else {
                    Toast toast = Toast.makeText(getApplicationContext(), "No se han podido encontrar usuarios.", Toast.LENGTH_LONG);
                    toast.show();
                    Intent main = new Intent(CrearChat.this, MainActivity.class);
                    startActivity(main);
                }
            }
        });

    }

    /**
     * appSegundoSh is 1 only while this screen is in the foreground. The receiver shows send
     * errors only in that state. The receiver is registered here and unregistered in onPause, so
     * each registration has exactly one matching removal.
     */
    @Override
    protected void onResume() {
        SharedPreferences sharpref = this.getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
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
        // This records the class name of the screen being left.
        editor.putString("lastActivity", this.getClass().getName());
        editor.commit();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);//borro el receptor de errores
        super.onPause();
    }

    @Override
    public void onBackPressed() {//Menú
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes the open drawer first and only leaves the screen when the drawer is already
        // closed.
        if(drawer.isDrawerOpen(GravityCompat.START)){
            drawer.closeDrawer(GravityCompat.START);
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.crear_chat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_usuario) {
            SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
            // A missing privilege defaults to "P", which opens UsuarioProfesor.
            if (sharpref.getString("privilegioSh","P").compareTo("P")==0) {
                Intent usuarioProfesor = new Intent(this, UsuarioProfesor.class);
                startActivity(usuarioProfesor);
            }else{
                Intent usuario = new Intent(this, Usuario.class);
                startActivity(usuario);
            }
        } else if (id == R.id.nav_asignaturas) {
            Intent asignaturas = new Intent(this, Asignaturas.class);
            startActivity(asignaturas);
        } else if (id == R.id.nav_examenes) {
            Intent examenes = new Intent(this, Examenes.class);
            startActivity(examenes);
        } else if (id == R.id.nav_herramientas) {
            Intent registro = new Intent(this, Herramientas.class);
            startActivity(registro);
        }else if (id == R.id.nav_principal){
            Intent main = new Intent(this, MainActivity.class);
            startActivity(main);
        }else if (id == R.id.nav_diaweb) {
            direccionWeb = "https://diaweb.usal.es/diaweb/";
            enlacesWeb(direccionWeb);
        } else if (id == R.id.nav_correo) {
            direccionWeb = "https://identidad.usal.es/adas/SAML2/SSOService.php?SAMLRequest=fVJNTxsxEL0j9T9Yvu9XDm2xsotSUNRIFFZk00Nvjnc2MbE9W483gX%2BPswERpJbr85v3MZ7p1ZM1bA%2BeNLqSF2nOGTiFrXabkq%2BaefKdX1VfLqYkrenFbAhb9wB%2FB6DA4qQjMT6UfPBOoCRNwkkLJIISy9mvWzFJc9F7DKjQcLa4KbnVqgW3we2662GNa9c%2FPm6dVGh7bOXOOoOdaneWs99vsSbHWAuiARaOgnQhQnnxLcmLZJI3xaUocjH5%2Boez%2BtXph3anBp%2FFWp9IJH42TZ3U98tmFNjrFvxdZJd8g7gxkMZoR%2FtaEul9hDtpCDibEYEPMeA1Ohos%2BCX4vVawergt%2BTaEnkSWHQ6H9F0mk9lA0qRAmVTEq3GtYmzmz%2Fb5eW755surfylPszPR6vXjjn0WNzUarZ7ZzBg8XHuQIZYJfohd5uitDP%2F3LdJiRHSbdCNVDI56ULrT0HKWVSfXjxcS7%2BYF&RelayState=https%3A%2F%2Fwww.google.com%2Fa%2Fusal.es%2FServiceLogin%3Fservice%3Dmail%26passive%3Dtrue%26rm%3Dfalse%26continue%3Dhttps%253A%252F%252Fmail.google.com%252Fmail%252F%26ss%3D1%26ltmpl%3Ddefault%26ltmplcache%3D2%26emr%3D1%26osid%3D1";
            enlacesWeb(direccionWeb);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    //Abre el navegador web
    public void enlacesWeb(String d){
        // If no installed app can handle ACTION_VIEW for this URI, startActivity throws
        // ActivityNotFoundException.
        Uri uri = Uri.parse(d);
        Intent intentNav = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intentNav);
    }


    //MÉTODO ACCIONADO AL INTENTAR SALIR DE LA APP
    @Override
    protected void onUserLeaveHint(){
        SharedPreferences sharpref = this.getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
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
            // Every broadcast on this filter must carry an "error" extra. A missing extra makes
            // compareTo fail on null.
            if (intent.getStringExtra("error").compareTo("error")==0) {
                // The default 2 means an unset flag counts as not in the foreground. "salir"
                // failures are shown regardless of the flag.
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
