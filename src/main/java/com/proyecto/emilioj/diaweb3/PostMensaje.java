package com.proyecto.emilioj.diaweb3;

import android.content.Context;

/**
 * Posts one message or file part: codUsuario, codChat, text, tipo, nombre, numero, nombreArchivo,
 * size, hash, servidor, puerto, carpeta. The reply is {"respuesta": ...}.
 */
public class PostMensaje extends PeticionPost {

    public PostMensaje(Context context) {
        super(context);
    }

    @Override
    protected String doInBackground(String... p) {
        return enviar("mensaje", p[9], p[10], p[11], "{\"respuesta\":\"error\"}",
                "codUsuario", p[0], "codChat", p[1], "text", p[2], "tipo", p[3], "nombre", p[4],
                "numero", p[5], "nombreArchivo", p[6], "size", p[7], "hash", p[8]);
    }
}
