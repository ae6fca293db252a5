/*
 * Translates Portuguese text on the device with ML Kit, into English for English locales and into
 * Spanish for all others. It also stores per-language consent flags in shared preferences.
 * downloadIfNeeded fetches the model over Wi-Fi and marks the process ready; translate builds a
 * fresh client per call and closes it once the task completes.
 */
package com.maven.mavenflip.util

import android.content.Context
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import java.util.Locale

class TranslatorUtil {
    companion object {

        fun isTranslatorNeeded(): Boolean {
            // True for any default locale whose language code does not begin with "pt".
            return Locale.getDefault().language.startsWith("pt").not()
        }

        fun translate(text: String, callback: (String?) -> Unit) {
            val translator = getTranslator()
            translator.translate(text)
                .addOnSuccessListener { translatedText ->
                    callback.invoke(translatedText)
                }
                .addOnFailureListener {
                    // Failure reaches the caller as a null result, not as an exception.
                    callback.invoke(null)
                }
                .addOnCompleteListener {
                    translator.close()
                }
        }

        var ready: Boolean = false
        /**
         * When ready is already true the callback is never invoked; ready is set only on success
         * and never reset.
         */
        fun downloadIfNeeded(callback: (Boolean) -> Unit) {
            if (!ready) {
                val translator = getTranslator()
                val conditions = DownloadConditions.Builder()
                    .requireWifi()
                    .build()
                translator.downloadModelIfNeeded(conditions)
                    .addOnSuccessListener {
                        ready = true
                        callback.invoke(true)
                    }
                    .addOnFailureListener {
                        callback.invoke(false)
                        println("Translator error -> ${it.message}")
                    }
            }
        }

        private fun getTranslator(): Translator {
            val language = Locale.getDefault().language.let {
                // Example: "en" maps to "en", while "fr" or "de" map to "es".
                if (it.startsWith("en")) "en" else "es"
            }
            val options = TranslatorOptions.Builder()
                .setSourceLanguage("pt")
                .setTargetLanguage(language)
                .build()
            return Translation.getClient(options)
        }

        fun savePermission(context: Context, language: String) {
            val prefs = context.getSharedPreferences("language", Context.MODE_PRIVATE)
            // Each language is its own boolean key; hasPermission returns false for keys never
            // saved.
            prefs.edit().putBoolean(language, true).apply()
        }

        fun hasPermission(context: Context, language: String): Boolean {
            val prefs = context.getSharedPreferences("language", Context.MODE_PRIVATE)
            return prefs.getBoolean(language, false)
        }
    }
}
