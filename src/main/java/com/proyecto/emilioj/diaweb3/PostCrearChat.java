package com.proyecto.emilioj.diaweb3;

import android.content.Context;

/**
 * Creates a chat: usuarios ("#a#b#"), nombreChat, codUsuario, hash, servidor, puerto, carpeta. The
 * reply holds the new "codChat" and "nombreChat".
 */
public class PostCrearChat extends PeticionPost {

    public PostCrearChat(Context context) {
        super(context);
    }

    @Override
    protected String doInBackground(String... p) {
        return enviar("crearChat", p[4], p[5], p[6], "{\"nombreChat\":\"error\"}",
                "usuarios", p[0], "nombreChat", p[1], "codUsuario", p[2], "hash", p[3]);
    }
}
