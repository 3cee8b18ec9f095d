/*
 * Two reading directions, stored and passed around by constant name. MyPreference falls back to
 * LEFT.
 */
package net.ralrenex.util;

/**
 * ページをめくる方向。PAGE_DIRECTIONのextraや設定には定数名で保存する
 */
public enum PageDirection {
	LEFT, RIGHT
}
