package net.dalrivik.assistant

import androidx.compose.runtime.MutableState

suspend fun markNoticesRead(refresh: MutableState<Int>) {
    Api.apiData(
        "/material/postReadNoticeForStaff",
        emptyMap()
    ) ?: return
    // Cleared only after the request succeeds, so a failed request leaves the unread count as it
    // was.
    AppState.noticeUnread.value = 0
    refresh.value++
}
