/*
 * Provides a drag detector for the settings screen that calls onBackClick on a rightward drag
 * event, checking the config and validation states each time it does.
 */
package com.valridex.share.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

import com.valridex.share.data.model.AppConfig

/**
 * 检测从左向右的返回手势滑动
 * 如果启用了 AI 功能但未验证成功，则不允许返回手势
 */
internal suspend fun PointerInputScope.detectBackSwipe(
    onBackClick: () -> Unit,
    configState: State<AppConfig?>,
    isAiValidatedState: State<Boolean>
) {
    detectHorizontalDragGestures(
        onHorizontalDrag = { change, dragAmount ->
            // 检测从左向右的滑动（dragAmount为正数）
            // 并且滑动距离大于阈值（20像素）
            if (dragAmount > 20) {
                // Both states are read at event time, so the detector, started once, sees the
                // current config and validation result. A null config, such as one not yet loaded,
                // allows going back.
                val config = configState.value
                // 如果启用了 AI 功能，则必须验证成功才能返回
                val canGoBack = if (config != null && config.aiEnabled) {
                    isAiValidatedState.value
                } else {
                    true // 未启用 AI 功能，可以正常返回
                }
                
                if (canGoBack) {
                    onBackClick()
                    change.consume()
                }
            }
        }
    )
}
