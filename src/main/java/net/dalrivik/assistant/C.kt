/*
 * Defines the app's fixed colour palette as constants on one object, then adds alias members and
 * lower-case extension getters that return those same entries. Screens can therefore name one
 * colour several ways, but only the capitalised constants hold values, so a change there reaches
 * every alias.
 */
package net.dalrivik.assistant

import androidx.compose.ui.graphics.Color

// ---- 色板 ----
object C {
    /**
     * Several independent vals share each line, separated by semicolons; none depends on another,
     * so their order does not matter.
     */
    val Slate900 = Color(0xFF0F172A); val Slate800 = Color(0xFF1E293B); val Slate700 = Color(0xFF334155)
    val Slate600 = Color(0xFF475569); val Slate500 = Color(0xFF64748B); val Slate400 = Color(0xFF94A3B8)
    val Slate300 = Color(0xFFCBD5E1); val Slate200 = Color(0xFFE2E8F0); val Slate100 = Color(0xFFF1F5F9)
    val Slate50  = Color(0xFFF8FAFC); val White   = Color(0xFFFFFFFF)
    val Blue900  = Color(0xFF1E3A8A); val Blue800 = Color(0xFF1E40AF); val Blue700 = Color(0xFF1D4ED8)
    val Blue600  = Color(0xFF2563EB); val Blue500 = Color(0xFF3B82F6); val Blue400 = Color(0xFF60A5FA)
    val Blue200  = Color(0xFFBFDBFE); val Blue100 = Color(0xFFDBEAFE); val Blue50  = Color(0xFFEFF6FF)
    val Emerald800 = Color(0xFF065F46); val Emerald600 = Color(0xFF059669); val Emerald500 = Color(0xFF10B981)
    val Emerald100 = Color(0xFFD1FAE5); val Emerald50 = Color(0xFFECFDF5)
    val Amber600 = Color(0xFFD97706); val Amber500 = Color(0xFFF59E0B); val Amber100 = Color(0xFFFEF3C7)
    val Orange600 = Color(0xFFEA580C); val Orange100 = Color(0xFFFFEDD5)
    val Red700 = Color(0xFFB91C1C); val Red600 = Color(0xFFDC2626); val Red500 = Color(0xFFEF4444)
    val Red100 = Color(0xFFFEE2E2); val Red50 = Color(0xFFFEF2F2)
    val Green600 = Color(0xFF16A34A); val Violet600 = Color(0xFF7C3AED); val Violet100 = Color(0xFFEDE9FE)
    // Names the palette lacks, read by a few screens; each stands for an entry above.
    val Red = Red600; val Amber = Amber600; val AmberSoft = Amber100; val Blue = Blue600; val BlueSoft = Blue100
    /**
     * Green700 and Indigo600 resolve to Green600 and Violet600, so they draw exactly those colours
     * rather than separate shades.
     */
    val Green700 = Green600; val Indigo600 = Violet600
}

// Lower-case names read by most screens; each stands for the palette entry of that name. They are
// extensions because a member slate900 would clash with Slate900's JVM getter.
val C.white get() = White; val C.slate50 get() = Slate50; val C.slate100 get() = Slate100
/**
 * Extension properties have no backing field; each read calls the getter, which returns the
 * palette member of the same name.
 */
val C.slate200 get() = Slate200; val C.slate300 get() = Slate300; val C.slate400 get() = Slate400
val C.slate500 get() = Slate500; val C.slate600 get() = Slate600; val C.slate700 get() = Slate700
val C.slate800 get() = Slate800; val C.slate900 get() = Slate900
/**
 * Only the shades listed here have lower-case forms; any other shade must be read through its
 * capitalised member.
 */
val C.blue50 get() = Blue50; val C.blue100 get() = Blue100; val C.blue200 get() = Blue200
val C.blue600 get() = Blue600; val C.blue700 get() = Blue700; val C.blue800 get() = Blue800
val C.emerald600 get() = Emerald600; val C.amber100 get() = Amber100; val C.amber600 get() = Amber600
val C.red50 get() = Red50; val C.red100 get() = Red100; val C.red500 get() = Red500
val C.red600 get() = Red600; val C.red700 get() = Red700
