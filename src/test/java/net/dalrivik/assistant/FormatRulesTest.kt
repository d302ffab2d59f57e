package net.dalrivik.assistant

import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The number, field and time rules that every screen's text rests on. */
class FormatRulesTest {
    @Test fun quantitiesAndMoney() {
        // Whole numbers lose their decimals, strings are parsed (2.50 gives 2.5), and null reads
        // as 0.
        assertEquals("3", qty(3.0))
        assertEquals("2.5", qty("2.50"))
        assertEquals("0", qty(null))
        assertEquals("1,234.50", money(1234.5))
    }

    @Test fun jsonFields() {
        val o = JsonParser.parseString("""{"a":"3.7","b":null,"c":[1],"d":"x"}""").asJsonObject
        // A numeric string counts as a number and is cut to 3, and JSON null takes the given
        // default.
        assertEquals(3, o.int("a"))
        assertEquals(7, o.int("b", 7))
        assertEquals("", o.str("c"))
        assertNull(o.string("b"))
        assertNull(o.string("missing"))
        assertEquals("x", o.string("d"))
    }

    @Test fun times() {
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        fun ago(min: Long) = f.format(Date(System.currentTimeMillis() - min * 60_000))
        assertEquals("剛剛", relTime(ago(0)))
        assertEquals("5 分鐘前", relTime(ago(5)))
        assertEquals("3 小時前", relTime(ago(180)))
        assertEquals("2 天前", relTime(ago(2 * 24 * 60)))
        // Text that is not a timestamp comes back unchanged.
        assertEquals("昨天", relTime("昨天"))
        assertEquals("12-12 09:05", fmtTime("2026-12-12 09:05:00"))
    }
}
