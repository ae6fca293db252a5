package com.maven.mavenflip.util

import android.content.Context
import com.maven.mavenflip.R

/**
 * Reads the per-client choices of the NeoFlip layouts from the resources.
 */
object NeoFlipConfigUtil {
    /** What the edition cards show under the cover. */
    enum class LabelType { ByDate, ByTitle }

    /** How the reader logs in: CPF/CNPJ, user and password, or not at all. */
    enum class LoginType { Cpf, User, None }

    fun getLabelType(context: Context?): LabelType {
        val label = context?.getString(R.string.neoFlipNDLabelTipo) ?: ""
        return if (label == "TITULO") LabelType.ByTitle else LabelType.ByDate
    }

    fun getLoginType(context: Context): LoginType {
        return when (context.getString(R.string.neoFlipNDLoginTipo)) {
            "CPF" -> LoginType.Cpf
            "NONE" -> LoginType.None
            else -> LoginType.User
        }
    }
}
