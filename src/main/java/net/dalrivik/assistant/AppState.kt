package net.dalrivik.assistant

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 进程内共享的全局状态
 *  - lowCount: 低库存数量
 *  - noticeUnread: 未读公告数
 *  - brand: 当前连的是哪个平台
 *  - staffName / storeName: 当前登录信息
 *  - jumpMaterialId: 要定位到的原料 id（0 表示无）
 */
object AppState {
    /**
     * Login and brand start empty and are restored from the "assistant" preferences in
     * MainActivity.onCreate before any UI is set.
     */
    val staffName     = MutableStateFlow("")
    val storeName     = MutableStateFlow("")
    /**
     * Plain var, not a flow, so changing the brand does not notify collectors; readers see only
     * the current value.
     */
    var brand         = ""
    val lowCount      = MutableStateFlow(0)
    val noticeUnread  = MutableStateFlow(0)
    val jumpMaterialId = MutableStateFlow(0)
}
