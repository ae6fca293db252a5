/*
 * Reads text aloud in Brazilian Portuguese with the platform TextToSpeech engine, speaking long
 * text chunk by chunk. startService must run first: it sets the music stream to maximum volume and
 * creates the engine, whose init callback installs the progress listener and reports started().
 * speech() fills the chunk queue and speaks its head; each onDone drops the finished chunk and
 * speaks the next, and done() is reported when the queue is empty.
 */
package com.maven.mavenflip.util

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Locale

class SpeechUtil(internal var delegate: SpeechDelegate) {

    private var mTTS: TextToSpeech? = null
    /**
     * Pending chunks; the one being spoken stays at index 0 until its onDone removes it.
     */
    internal var listWait: ArrayList<String>? = null
    private val limitSize = 500
    var playing = false
    fun startService(context: Context) {

        try {
            // SETAR VOLUME MAXIMO
            val systemService = context.getSystemService(Context.AUDIO_SERVICE)
            val mAudioManager = systemService as AudioManager?
            mAudioManager?.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                AudioManager.FLAG_PLAY_SOUND or AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
            )

            // INICIAR
            mTTS = TextToSpeech(context) { status ->
                mTTS?.language = Locale("pt", "BR")
                Log.d("Debug", "LOCALE->" + mTTS?.voice?.locale)
                mTTS?.setOnUtteranceProgressListener(object :
                    UtteranceProgressListener() {
                    override fun onStart(utteranceId: String) {
                        playing = true
                        println("SpeechUtil:: On Start")
                    }

                    // Removing index 0 drops the chunk just finished, so the new head, if any, is
                    // spoken next while playing stays true.
                    override fun onDone(utteranceId: String) {

                        listWait?.let {
                            it.removeAt(0)

                            if (it.size > 0) {
                                println("SpeechUtil - maven:: BYPASS ")
                                speechMessage(it[0])
                                return
                            }

                            playing = false
                            delegate.done()
                            println("SpeechUtil - maven:: On Done STOP")
                        }
                    }

                    override fun onError(utteranceId: String) {
                        println("SpeechUtil:: On Error")
                        delegate.error()
                        playing = false
                    }

                })
                // started() is reported only when initialization did not fail, so callers should
                // wait for it before calling speech().
                if (status != TextToSpeech.ERROR) {
                    // PT-BR
                    mTTS?.language = Locale("pt", "BR")
                    delegate.started()
                }
            }
        } catch (e: Exception) {}

    }

    fun speech(message: String) {
        splitMessage(message)
    }

    // Splits the message into chunks of at most limitSize characters, cut at spaces
    private fun splitMessage(message: String) {
        listWait = arrayListOf()
        var start = 0
        while (start < message.length) {
            // Example with a 1200-character text: end is 500; if character 500 is not a space,
            // getIndex walks back to a space, say 495, so the chunk is 0..495 and the next start
            // is 496. The next end is min(500, 704)+496 = 996.
            val end = Math.min(limitSize, message.length - start) + start
            // With no space after start, getIndex lands at or before start, so the chunk is
            // hard-cut at end.
            val index = getIndex(end, message).let { if (it <= start) end else it }
            val substring = message.substring(start, index)
            listWait?.add(substring)

            // A hard cut ends on a non-space, so the next chunk starts there; otherwise the space
            // is skipped.
            start = if (index < message.length && message[index] != ' ') index else index + 1
        }
        listWait?.let {
            if (it.isNotEmpty()) {
                speechMessage(it[0])
                return
            }
        }
        // An empty message yields no chunks, so finalized() is reported instead of done().
        stopService()
    }

    // Moves the index back to the nearest space unless it already is at the end or on a space
    private fun getIndex(index: Int, message: String): Int {
        var newIndex = index
        if (newIndex != message.length) {
            if (message.substring(newIndex, newIndex + 1) != " ") {
                do {
                    newIndex--
                } while (newIndex > 0 && message.substring(newIndex, newIndex + 1) != " ")
            }
        }
        return newIndex
    }

    internal fun speechMessage(message: String) {

        println("SpeechUtil:: speech = $message")

        val params = Bundle()
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f)


        // QUEUE_FLUSH drops anything still queued in the engine, so chunk order comes only from
        // listWait.
        mTTS?.speak(message, TextToSpeech.QUEUE_FLUSH, params, "")
    }

    /**
     * After shutdown the engine cannot speak, so startService is needed again before further
     * speech().
     */
    fun stopService() {
        Log.d("maven", "stopservice")
        playing = false

        mTTS?.stop()
        mTTS?.shutdown()
        delegate.finalized()
    }
}
