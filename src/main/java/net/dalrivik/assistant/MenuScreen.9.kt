package net.dalrivik.assistant

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card content of the menu edit screen: product name, category, prices,
// description and supply-status fields.
@Composable
private fun MenuEditScreenLambda176Lambda173(
    nameDelegate: MutableState<String>,
    showCatSheetDelegate: MutableState<Boolean>,
    cats: List<MenuCat>,
    catIdDelegate: MutableIntState,
    priceDelegate: MutableState<String>,
    pickPriceDelegate: MutableState<String>,
    descDelegate: MutableState<String>,
    supplyDelegate: MutableIntState,
    cardBox: ColumnScope,
) {
    Text("名稱", fontSize = 13.sp, fontWeight = FontWeight.Black, color = C.slate600)
    Spacer(Modifier.height(6.dp))
    Field(MenuEditScreenLambda64(nameDelegate), {
        MenuEditScreenLambda176Lambda173Lambda154Lambda153(
            nameDelegate,
            it
        )
    }, "商品名稱",)
    Spacer(Modifier.height(12.dp))
    Text("分類", fontSize = 13.sp, fontWeight = FontWeight.Black, color = C.slate600)
    Spacer(Modifier.height(6.dp))
    Box(Modifier.fillMaxWidth().height(46.dp).clip(RoundedCornerShape(12.dp)).background(C.slate50).border(1.5.dp, C.slate200, RoundedCornerShape(12.dp)).clickable {
        MenuEditScreenLambda176Lambda173Lambda156Lambda155(
            showCatSheetDelegate
        )
    }.padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart) {
        // Falls back to the placeholder label both when no category is chosen and when the stored
        // id matches no entry in cats, so a deleted or unknown category id shows as unselected
        // instead of failing.
        val catName = cats.firstOrNull { it.id == MenuEditScreenLambda76(catIdDelegate) }?.name ?: "選擇分類"

        Text(catName, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = C.slate900)
    }
    Spacer(Modifier.height(12.dp))
    Row {
        Column(Modifier.weight(1f)) {
            Text("價格（堂食）", fontSize = 13.sp, fontWeight = FontWeight.Black, color = C.slate600)
            Spacer(Modifier.height(6.dp))
            // decimal = true is passed to both price fields, which are held as text (placeholder
            // "0.00") in priceDelegate rather than as numbers.
            Field(MenuEditScreenLambda67(priceDelegate), {
                MenuEditScreenLambda176Lambda173Lambda165Lambda161Lambda160Lambda159(
                    priceDelegate,
                    it
                )
            }, "0.00", decimal = true)
        }
        // A 12 dp spacer separates the two equal-weight price columns so each takes half of the
        // remaining width.
        Spacer(Modifier.size(12.dp))
        Column(Modifier.weight(1f)) {
            Text("外賣自取價", fontSize = 13.sp, fontWeight = FontWeight.Black, color = C.slate600)
            Spacer(Modifier.height(6.dp))
            val pick = MenuEditScreenLambda70(pickPriceDelegate)

            // The takeaway pickup price field is shown empty with a hint saying blank keeps the
            // original value, so an empty string here is a valid state and not a missing price.
            Field(pick, {
                MenuEditScreenLambda176Lambda173Lambda165Lambda164Lambda163Lambda162(
                    pickPriceDelegate,
                    it
                )
            }, "留空＝原值", decimal = true)
        }
    }
    Spacer(Modifier.height(12.dp))
    Text("描述", fontSize = 13.sp, fontWeight = FontWeight.Black, color = C.slate600)
    Spacer(Modifier.height(6.dp))
    val desc = MenuEditScreenLambda73(descDelegate)

    // The description is the only multi-line field, given a 76 minimum height, and its hint marks
    // it as optional.
    Field(desc, {
        MenuEditScreenLambda176Lambda173Lambda167Lambda166(
            descDelegate,
            it
        )
    }, "口味／份量介紹（可留空）", singleLine = false, minHeight = 76)
    Spacer(Modifier.height(12.dp))
    Text("供應狀態", fontSize = 13.sp, fontWeight = FontWeight.Black, color = C.slate600)
    Spacer(Modifier.height(6.dp))
    Row {
        // Supply status is stored as an int: 1 means in stock and 0 means sold out. Any other
        // value in supplyDelegate highlights neither option until one is tapped.
        listOf(1 to "有貨", 0 to "售罄（估清）").forEach { (v, label) ->
            val on = MenuEditScreenLambda79(supplyDelegate) == v
            Box(
                Modifier.weight(1f).height(44.dp).clip(RoundedCornerShape(12.dp))
                    .background(if (on) C.blue50 else C.slate50)
                    .border(
                        1.5.dp,
                        if (on) C.blue600 else C.slate200,
                        RoundedCornerShape(12.dp)
                    )
                    .clickable {
                        // Tapping an option passes its fixed value v, so repeated taps on the
                        // already-selected option hand over the same value again.
                        MenuEditScreenLambda176Lambda173Lambda172Lambda171Lambda169Lambda168(
                            v,
                            supplyDelegate
                        )
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    label,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Black,
                    color = if (on) C.blue700 else C.slate500
                )
            }
            // The spacer follows every option, including the last, so the row ends with a 10 dp
            // gap after the sold-out box.
            Spacer(Modifier.size(10.dp))
        }
    }
}
