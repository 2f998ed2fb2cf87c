package com.proyecto.emilioj.diaweb3;

import android.content.Context;

/**
 * Leaves a chat: codChat, codUsuario, nombre, hash, servidor, puerto, carpeta. The reply is
 * {"respuesta": ...}.
 */
public class PostSalirChat extends PeticionPost {

    public PostSalirChat(Context context) {
        super(context);
    }

    @Override
    protected String doInBackground(String... p) {
        return enviar("salirChat", p[4], p[5], p[6], "{\"respuesta\":\"error\"}",
                "codChat", p[0], "codUsuario", p[1], "nombre", p[2], "hash", p[3]);
    }
}
