/*
 * Shared Compose building blocks for the screens: card frames, buttons, a text field, tags,
 * loading and empty placeholders, and modal dialogs. Every value and callback comes from the
 * caller, and the only state held here is the dialog's scroll position. ConfirmDialog and
 * InputDialog are both built on SheetDialog, and InputDialog reuses Field for its numeric input.
 * Colours come from the C.* values, and callers can override most of them through parameters.
 */
package net.dalrivik.assistant

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

// ════════════════════════════════════════════════════════════
//  Components.kt
//  共用 Composable:卡片、按鈕、輸入框、標籤、彈窗、載入/空狀態。
// ════════════════════════════════════════════════════════════

/** 白底圓角卡片外框 */
@Composable
fun CardBox(
    modifier: Modifier = Modifier,
    bg: Color = C.white,
    borderColor: Color = C.slate200,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes first, so any outer padding or size the caller sets lies outside
    // the card. Clip comes before background so the fill follows the 16dp corners, and padding
    // comes last so the content sits 16dp inside the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .border(1.dp, borderColor, RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/** 主按鈕(粗體、圓角;停用時底色半透明) */
@Composable
fun Btn(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    bg: Color = C.blue600,
    fg: Color = C.white,
    enabled: Boolean = true,
    small: Boolean = false,
) {
    // The small variant is 34dp tall and skips fillMaxWidth, so it is as wide as its text plus
    // 14dp on each side. The default is 48dp tall, fills the width and has only 4dp of horizontal
    // padding.
    val h = if (small) 34.dp else 48.dp
    // Clip comes before clickable, so the ripple stays inside the rounded shape. When disabled,
    // clickable ignores taps and the fill drops to 45% alpha, so a disabled button keeps its hue
    // but looks faded.
    Box(
        modifier = (if (small) modifier else modifier.fillMaxWidth())
            .height(h)
            .clip(RoundedCornerShape(if (small) 10.dp else 14.dp))
            .background(if (enabled) bg else bg.copy(alpha = 0.45f))
            .clickable(enabled = enabled) { onClick() }
            .padding(horizontal = if (small) 14.dp else 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = fg,
            fontSize = if (small) 13.sp else 16.sp,
            fontWeight = FontWeight.Black,
        )
    }
}

/** 文字輸入框(slate50 底、粗體、slate200 外框) */
@Composable
fun Field(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String = "",
    modifier: Modifier = Modifier,
    numeric: Boolean = false,
    singleLine: Boolean = true,
    heightDp: Int = 46,
) {
    // Decimal only chooses the soft keyboard. Nothing filters the text, so onChange can still
    // receive letters or several dots, and callers must validate.
    val keyboard = if (numeric) KeyboardType.Decimal else KeyboardType.Text
    // The field is controlled. It shows only the value it is given, so the caller must write each
    // onChange result back into value, or typing appears to do nothing.
    androidx.compose.foundation.text.BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier
            .fillMaxWidth()
            .height(heightDp.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(C.slate50)
            .border(1.5.dp, C.slate200, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp),
        textStyle = TextStyle(color = C.slate900, fontSize = 15.sp, fontWeight = FontWeight.Bold),
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        singleLine = singleLine,
        cursorBrush = androidx.compose.ui.graphics.SolidColor(C.blue600),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder is drawn in the same Box as the input and only while value is
                // empty. It disappears with the first typed character.
                if (value.isEmpty()) {
                    Text(placeholder, color = C.slate400, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
                // The decoration box must call inner() to place the editable text. Without this
                // call the field would show the placeholder but no text or cursor.
                inner()
            }
        },
    )
}

/** 小圓角標籤 */
@Composable
fun Tag(text: String, bg: Color, fg: Color) {
    // A 999dp radius is larger than half of any tag's height, so the corners are clamped into a
    // full pill shape whatever the text length.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(bg)
            .padding(horizontal = 8.dp, vertical = 3.dp),
    ) {
        Text(text, color = fg, fontSize = 11.sp, fontWeight = FontWeight.Black)
    }
}

/** 載入中 */
@Composable
fun LoadingBox(show: Boolean) {
    // When show is false nothing is emitted and no space is taken. When true, the spinner reserves
    // a fixed 120dp-tall, full-width area.
    if (show) {
        Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = C.blue600,
                strokeWidth = 3.dp,
            )
        }
    }
}

/** 空狀態 */
@Composable
fun EmptyBox(text: String) {
    // The height is fixed at 160dp, and TextAlign.Center keeps text that wraps onto several lines
    // centred as well.
    Box(
        modifier = Modifier.fillMaxWidth().height(160.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = C.slate400, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

/**
 * 通用彈窗:白底圓角、可捲動內容。
 * 內容由呼叫端自行排版。
 */
@Composable
fun SheetDialog(
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Dialog reports back presses and taps outside through onDismiss but does not hide itself. The
    // dialog stays up until the caller stops composing it.
    Dialog(onDismissRequest = onDismiss) {
        // Padding is placed before verticalScroll, so the 20dp inset stays fixed while tall
        // content scrolls inside it instead of being cut off.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(C.white)
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/** 通用確認彈窗(取消 / 確定) */
@Composable
fun ConfirmDialog(
    title: String,
    body: String,
    okText: String = "確定",
    onOk: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Neither button closes the dialog by itself. onOk does not call onDismiss, so the caller's
    // onOk must also clear whatever state keeps the dialog shown.
    SheetDialog(onDismiss = onDismiss) {
        Text(title, color = C.slate900, fontSize = 17.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(8.dp))
        Text(body, color = C.slate600, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(18.dp))
        Row(verticalAlignment = Alignment.Top) {
            // Both buttons have weight 1f around a 12dp spacer, so each takes exactly half of the
            // width that is left.
            Box(
                modifier = Modifier.weight(1f).height(46.dp).clip(RoundedCornerShape(12.dp))
                    .background(C.slate100).clickable { onDismiss() },
                contentAlignment = Alignment.Center,
            ) { Text("取消", color = C.slate600, fontSize = 15.sp, fontWeight = FontWeight.Black) }
            Spacer(Modifier.size(12.dp))
            Box(
                modifier = Modifier.weight(1f).height(46.dp).clip(RoundedCornerShape(12.dp))
                    .background(C.blue600).clickable { onOk() },
                contentAlignment = Alignment.Center,
            ) { Text(okText, color = C.white, fontSize = 15.sp, fontWeight = FontWeight.Black) }
        }
    }
}

/** 輸入數量彈窗(取消 / 提交,提交中停用按鈕) */
@Composable
fun InputDialog(
    title: String,
    subtitle: String,
    value: String,
    onValueChange: (String) -> Unit,
    okText: String = "提交",
    busy: Boolean = false,
    onOk: () -> Unit,
    onDismiss: () -> Unit,
) {
    SheetDialog(onDismiss = onDismiss) {
        Text(title, color = C.slate900, fontSize = 17.sp, fontWeight = FontWeight.Black)
        // With an empty subtitle, both the subtitle and its 6dp gap are skipped, and the title is
        // followed directly by the 14dp gap before the field.
        if (subtitle.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(subtitle, color = C.slate500, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(14.dp))
        // The input arrives through onValueChange unparsed. heightDp 54 replaces Field's default
        // of 46 so the quantity box is taller.
        Field(value = value, onChange = onValueChange, placeholder = "請輸入數量",
            numeric = true, heightDp = 54)
        Spacer(Modifier.height(18.dp))
        Row(verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier.weight(1f).height(46.dp).clip(RoundedCornerShape(12.dp))
                    .background(C.slate100).clickable { onDismiss() },
                contentAlignment = Alignment.Center,
            ) { Text("取消", color = C.slate600, fontSize = 15.sp, fontWeight = FontWeight.Black) }
            Spacer(Modifier.size(12.dp))
            // While busy, the submit button darkens and ignores taps, which blocks a second
            // submit. Cancel and outside taps still call onDismiss.
            Box(
                modifier = Modifier.weight(1f).height(46.dp).clip(RoundedCornerShape(12.dp))
                    .background(if (busy) C.blue800 else C.blue600)
                    .clickable(enabled = !busy) { onOk() },
                contentAlignment = Alignment.Center,
            ) {
                // While busy, the fixed "提交中..." label replaces okText, and okText returns once
                // busy is false.
                Text(if (busy) "提交中..." else okText, color = C.white, fontSize = 15.sp, fontWeight = FontWeight.Black)
            }
        }
    }
}

/** 加權空白 */
@Composable
fun RowScope.Weigh(f: Float) { Spacer(Modifier.weight(f)) }

/** 卡片外觀（白底、圓角、slate200 外框），內距由呼叫端再加 */
fun Modifier.cardStyle(): Modifier =
    clip(RoundedCornerShape(16.dp)).background(C.white).border(1.dp, C.slate200, RoundedCornerShape(16.dp))
