package com.proyecto.emilioj.diaweb3;

import android.content.Context;

/**
 * Asks for the members of a chat: codChat, hash, codUsuario, servidor, puerto, carpeta. The reply
 * holds "nombres" as a "#a#b#" list.
 */
public class PostUsuariosChat extends PeticionPost {

    public PostUsuariosChat(Context context) {
        super(context);
    }

    @Override
    protected String doInBackground(String... p) {
        return enviar("usuariosChat", p[3], p[4], p[5], "{\"nombres\":\"error\"}",
                "codChat", p[0], "hash", p[1], "codUsuario", p[2]);
    }
}
