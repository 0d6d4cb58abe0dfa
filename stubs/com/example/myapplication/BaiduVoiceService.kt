// Stand-in for a cloud speech-recognition service that can't be had here (no account, no network,
// and no served package recognises Chinese speech). It does no recognition: it answers with the
// recorded bytes decoded as text when they are valid, non-blank UTF-8, and with an error message
// otherwise, so the app's own command parsing and sending run on the input a test or run gives.
package com.example.myapplication

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

class BaiduVoiceService {
    fun recognize(pcm: ByteArray, callback: (result: String?, error: String?) -> Unit) {
        val text = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(pcm))
                .toString()
        } catch (e: CharacterCodingException) {
            callback(null, "无法识别的语音数据")
            return
        }
        if (text.isBlank()) callback(null, "未识别到语音内容") else callback(text, null)
    }
}
