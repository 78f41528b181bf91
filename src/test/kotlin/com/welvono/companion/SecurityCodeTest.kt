/*
 * Checks the two-factor code on the security screen and the helpers behind it. The screen test
 * computes its expected codes with TotpEngine from the same stored secret and matches the
 * displayed and copied text against them. The other tests pin TotpEngine's codes, the 30-second
 * period and its progress, and parseHexColor's fallback.
 */
package com.welvono.companion

import android.content.ClipboardManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.graphics.Color
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welvono.companion.security.TotpEngine
import com.welvono.companion.ui.theme.parseHexColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SecurityCodeTest : AppTest() {

    @Test
    fun securityScreenShowsAndCopiesTheCurrentCodeOfTheStoredSecret() {
        pairAs()
        prefs.totpSecret = "JBFHX9CSUMMI2IFV"
        launch().use {
            waitForText("Código de Seguridad 2FA")
            compose.onNodeWithText("Código de Seguridad 2FA").performClick()
            waitForText("Copiar Código de Seguridad")
            val now = System.currentTimeMillis()
            // The screen may have computed its code a moment earlier, possibly in the previous
            // 30-second period, so codes for now and for two seconds ago are both accepted.
            val expected = setOf(now - 2_000, now).map { TotpEngine.generateCode("JBFHX9CSUMMI2IFV", it) }
            // The code is shown as two groups of three digits with two spaces between them, so
            // 287082 appears as "287  082".
            waitFor { expected.any { code -> compose.onAllNodesWithText("${code.take(3)}  ${code.drop(3)}").fetchSemanticsNodes().isNotEmpty() } }
            compose.onNodeWithText("Copiar Código de Seguridad").performClick()
            waitForToast("Código copiado")
            val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
            // The clipboard must hold the plain six digits, without the display spacing.
            assertTrue(clip in expected)
        }
    }

    @Test
    fun totpMatchesRfc6238Sha1VectorsAndItsPeriod() {
        val secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ" // "12345678901234567890"
        mapOf(59L to "287082", 1111111109L to "081804", 1111111111L to "050471", 1234567890L to "005924", 2000000000L to "279037")
            .forEach { (seconds, code) -> assertEquals(code, TotpEngine.generateCode(secret, seconds * 1000)) }
        // A lower-case secret must give the same code as the upper-case one.
        assertEquals(TotpEngine.generateCode(secret, 59_000), TotpEngine.generateCode(secret.lowercase(), 59_000))
        assertEquals(30, TotpEngine.getRemainingSeconds(60_000))
        // At 89 500 ms, 29.5 s of the period that began at 60 s have passed and 0.5 s remain, and
        // this is reported as 1, so partial seconds are rounded up.
        assertEquals(1, TotpEngine.getRemainingSeconds(89_500))
        // 75 s is 15 s into the 60–90 s period, which gives 0.5.
        assertEquals(0.5f, TotpEngine.getProgress(75_000))
    }

    @Test
    fun hexColoursParseAndBadInputFallsBack() {
        assertEquals(Color(0xFF0F766E), parseHexColor("#0F766E", Color.Red))
        // Eight digits are read as ARGB with alpha first, six digits get full opacity, and the '#'
        // is optional.
        assertEquals(Color(0x800F766E), parseHexColor("800F766E", Color.Red))
        // Null, an empty string, five digits, non-hex digits and a colour name all give the
        // fallback.
        listOf(null, "", "#12345", "#GG0000", "blue").forEach { assertEquals(Color.Red, parseHexColor(it, Color.Red)) }
    }
}
