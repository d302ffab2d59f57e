package net.dalrivik.assistant

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

// Small event handlers and restart wrappers used by the menu screens. They forward to the
// state setters, composables and save function declared elsewhere in MenuScreenKt.
//
// Members declared elsewhere in MenuScreenKt used here:
//   private fun ServerImg(path: String, modifier: Modifier, big: Boolean)
//   fun MenuScreen()
//   private fun CatChip(name: String, on: Boolean, count: Int, onClick: () -> Unit)
//   fun MenuRow(item: MenuItem, onClick: () -> Unit)
//   private fun MenuEditScreen(item: MenuItem, cats: List<MenuCat>, onBack: () -> Unit, onSaved: () -> Unit)
//   private fun setName(name: MutableState<String>, value: String)
//   private fun setPrice(price: MutableState<String>, value: String)
//   private fun setPickPrice(pickPrice: MutableState<String>, value: String)
//   private fun setDesc(desc: MutableState<String>, value: String)
//   private fun setSupply(supply: MutableIntState, value: Int)
//   private fun setShowCatSheet(showCatSheet: MutableState<Boolean>, value: Boolean)
//   saveMenuEdit(scope: CoroutineScope, info: MutableState<String>, name: MutableState<String>, saving: MutableState<Boolean>, onSaved: () -> Unit, price: MutableState<String>, desc: MutableState<String>, catId: MutableIntState, supply: MutableIntState, imgPath: MutableState<String>, pickPrice: MutableState<String>)

private fun onShowCatSheetOpen(showCatSheetDelegate: MutableState<Boolean>) {
    // Only ever opens the sheet; closing goes through setShowCatSheet with false elsewhere.
    setShowCatSheet(showCatSheetDelegate, true)
}

/**
 * Stores the text as given. Any trimming or validation is left to setName or saveMenuEdit.
 */
private fun onNameChange(nameDelegate: MutableState<String>, text: String) {
    setName(nameDelegate, text)
}

/**
 * Price is kept as the raw typed string, so partial input such as an empty field or a lone "."
 * reaches setPrice unchanged.
 */
private fun onPriceChange(priceDelegate: MutableState<String>, text: String) {
    setPrice(priceDelegate, text)
}

private fun onDescChange(descDelegate: MutableState<String>, text: String) {
    setDesc(descDelegate, text)
}

private fun onPickPriceChange(pickPriceDelegate: MutableState<String>, text: String) {
    setPickPrice(pickPriceDelegate, text)
}

/**
 * The value comes first here, unlike the other change handlers, which take the state first;
 * setSupply itself takes the state first.
 */
private fun onSupplyChange(value: Int, supplyDelegate: MutableIntState) {
    setSupply(supplyDelegate, value)
}

   /**
    * Forwards to saveMenuEdit with the same eleven arguments in the same order. Several neighbours
    * share a type (the MutableState<String> fields and the two MutableIntState fields), so a
    * swapped pair still compiles and silently saves one field into another.
    */
   private fun onSave(
        scope: CoroutineScope,
        infoDelegate: MutableState<String>,
        nameDelegate: MutableState<String>,
        savingDelegate: MutableState<Boolean>,
        onSaved: () -> Unit,
        priceDelegate: MutableState<String>,
        descDelegate: MutableState<String>,
        catIdDelegate: MutableIntState,
        supplyDelegate: MutableIntState,
        imgPathDelegate: MutableState<String>,
        pickPriceDelegate: MutableState<String>,
   ) {
    saveMenuEdit(
        scope, infoDelegate, nameDelegate, savingDelegate, onSaved, priceDelegate,
        descDelegate, catIdDelegate, supplyDelegate, imgPathDelegate, pickPriceDelegate,
    )
}

@Composable
private fun catChipRestart(name: String, on: Boolean, count: Int, onClick: () -> Unit) { CatChip(name, on, count, onClick) }

@Composable
private fun serverImgRestart(path: String, modifier: Modifier, big: Boolean) { ServerImg(path, modifier, big) }

/**
 * menuScreenRestart and menuScreenRestartAlt both call MenuScreen with no arguments, so either can
 * restart it.
 */
@Composable
private fun menuScreenRestart() { MenuScreen() }

@Composable
private fun menuScreenRestartAlt() { MenuScreen() }

@Composable
private fun menuRowRestart(item: MenuItem, onClick: () -> Unit) { MenuRow(item, onClick) }

/**
 * Passes item, cats and both callbacks straight through in MenuEditScreen's parameter order.
 */
@Composable
private fun menuEditScreenRestart(item: MenuItem, cats: List<MenuCat>, onBack: () -> Unit, onSaved: () -> Unit) { MenuEditScreen(item, cats, onBack, onSaved) }
