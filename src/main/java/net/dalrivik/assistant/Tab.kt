/*
 * Defines six tabs in declaration order, each with a Chinese display label.
 */
package net.dalrivik.assistant

enum class Tab(val label: String) { LOW("缺料"), STOCK("盤點"), PUR("進貨"), SCR("報廢"), MENU("商品"), NOTICE("通知") }
