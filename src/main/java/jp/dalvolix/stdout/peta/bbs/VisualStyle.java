/*
 * Declares the anchor-side and scroll-direction constants shared by the display styles, and the
 * hook through which a style enables the settings controls it uses. ResizableWindow stores the
 * position combo box's selected index as a POS_* value, so that box's items must follow the order
 * 0 to 3.
 */
package jp.dalvolix.stdout.peta.bbs;

import javax.swing.JComponent;

// スタンプ表示方式
//   スタンプ種別によっては設定するUIが異なる
public interface VisualStyle {

    public static final int POS_NORTH = 0; // スタンプ表示位置：北
    public static final int POS_EAST = 1;  // スタンプ表示位置：東
    public static final int POS_SOUTH = 2; // スタンプ表示位置：南
    public static final int POS_WEST = 3;  // スタンプ表示位置：西

    public static final int SCROLL_DOWN = 0; // スタンプスクロール方向：下方向
    public static final int SCROLL_UP = 1;   // スタンプスクロール方向：上方向


    // UI有効化 (各設定UIの有効無効設定)
    public void enableOptions(JComponent outlineComponent, JComponent outlineColorButton, JComponent timeLabel, JComponent timeComponent,
                              JComponent soundLabel, JComponent soundComponent, JComponent soundOpenButton, JComponent soundClearButton,
                              JComponent positionLabel, JComponent positionComponent, JComponent widthLabel, JComponent widthComponent,
                              JComponent heightLabel, JComponent heightComponent, JComponent scrollLabel, JComponent scrollComponent,
                              JComponent bgComponent, JComponent bgColorButton);
}
