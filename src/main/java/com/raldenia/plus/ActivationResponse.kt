/*
 * Holds the server's activation reply as Gson reads it, with @SerializedName mapping the
 * snake_case keys to camelCase properties.
 */
package com.raldenia.plus

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so absent keys leave the lists empty and the other fields false or
 * null.
 */
data class ActivationResponse(
    val ok: Boolean = false,
    val status: String? = null, val mensagem: String? = null, val nome: String? = null,
    val validade: String? = null,
    @SerializedName("dias_restantes")
    val diasRestantes: Int? = null,
    @SerializedName("tipo_conta")
    val tipoConta: String? = null,
    val whatsapp: String? = null,
    @SerializedName("mensagem_cliente")
    val mensagemCliente: String? = null,
    @SerializedName("aviso_vencimento_texto")
    val avisoVencimentoTexto: String? = null,
    val listas: List<ServerList> = emptyList(),
    @SerializedName("canais_extras")
    val canaisExtras: List<ExtraChannel> = emptyList(),
    val config: PanelConfig? = null
)
