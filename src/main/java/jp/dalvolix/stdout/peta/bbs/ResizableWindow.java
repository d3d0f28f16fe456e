/*
 * Extends the transparent overlay so that its size and anchor side come from a position combo box
 * and width/height spinners instead of the area window's size. The constructor copies the
 * controls' current values and registers itself as their listener. Each change updates position,
 * width or height and calls setBounds, which first lets the parent place the window at the area's
 * top-left and then resizes it and moves it to the chosen side. close removes these listeners
 * after the parent's cleanup.
 */
package jp.dalvolix.stdout.peta.bbs;

import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.dalvolix.stdout.peta.AreaWindow;

// TransparentWindowをリサイズ可能にしたもの
public abstract class ResizableWindow extends TransparentWindow implements ItemListener, ChangeListener {

    protected final JComboBox<?> positionComboBox;
    protected final JSpinner widthSpinner, heightSpinner;
    /**
     * Holds a VisualStyle.POS_* value taken straight from the combo box's selected index, so the
     * box's item order must match those constants.
     */
    protected int position;


    // コンストラクター
    protected ResizableWindow(AreaWindow areaWindow, JComboBox<String> fontComboBox, JSpinner fontSizeSpinner, JButton fontColorButton,
                              JComboBox<?> positionComboBox, JSpinner widthSpinner, JSpinner heightSpinner) {

        super(areaWindow, fontComboBox, fontSizeSpinner, fontColorButton);

        // UI初期化
        position = positionComboBox.getSelectedIndex();
        // The (int) casts unbox the spinner values, so the spinner models must hold Integer
        // values. These override the area-based size set by the parent constructor, and no bounds
        // are applied until a later event or call reaches setBounds.
        width = (int) widthSpinner.getValue();
        height = (int) heightSpinner.getValue();

        this.positionComboBox = positionComboBox;
        this.widthSpinner = widthSpinner;
        this.heightSpinner = heightSpinner;

        // イベントリスナー追加
        this.positionComboBox.addItemListener(this);
        this.widthSpinner.addChangeListener(this);
        this.heightSpinner.addChangeListener(this);
    }


    // 終了処理
    @Override
    public void close() {

        super.close();

        // イベントリスナー削除
        positionComboBox.removeItemListener(this);
        widthSpinner.removeChangeListener(this);
        heightSpinner.removeChangeListener(this);
    }


    // JComboBox変更イベント処理
    @Override
    public void itemStateChanged(ItemEvent event) {

        // A combo box also fires DESELECTED for the old item, so filtering on SELECTED recomputes
        // the bounds once per change.
        if (event.getStateChange() == ItemEvent.SELECTED &&
            event.getSource() == positionComboBox) {

            position = positionComboBox.getSelectedIndex();
            setBounds();
        }
    }


    // JSpinner変更イベント処理
    @Override
    public void stateChanged(ChangeEvent event) {

        if (event.getSource() == widthSpinner ||
            event.getSource() == heightSpinner) {

            // ユーザー指定の領域サイズ取得
            width = (int) widthSpinner.getValue();
            height = (int) heightSpinner.getValue();
            setBounds();
        }
    }


    // 設定：スタンプ領域の位置
    //   pos：スタンプ表示の基準位置 (north, east, south, west のいずれかを指定)
    public void setPosition(int pos) {

        // A value outside the four positions leaves position unchanged, but the bounds are still
        // recalculated.
        switch (pos) {

            case VisualStyle.POS_NORTH:
            case VisualStyle.POS_EAST:
            case VisualStyle.POS_SOUTH:
            case VisualStyle.POS_WEST:
                position = pos;
                break;

            default:
        }
        setBounds();
    }


    // スタンプ表示の領域設定
    @Override
    protected Rectangle setBounds() {

        // The parent call moves the window to the area's top-left and replaces bufImg. The steps
        // below overwrite the size, buffer and location, so an unknown position leaves the window
        // at that corner.
        Rectangle areaBounds = super.setBounds();

        // 表示画像サイズ設定
        window.setSize(width, height);
        bufImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        // 描写位置決定 (スタンプウィンドウを基準にして、バッファの描写位置を補正)
        switch (position) {

            // Each case centres the window along the chosen edge. With an area at (100, 50) of
            // 800x600 and a 200x100 window, EAST gives x = 100 + 600 = 700 and y = 50 + 250 = 300,
            // while NORTH gives x = 400 and y = 50.
            case VisualStyle.POS_NORTH:
                window.setLocation(areaBounds.x + ((areaBounds.width - width) / 2), areaBounds.y);
                break;

            case VisualStyle.POS_EAST:
                window.setLocation(areaBounds.x + (areaBounds.width - width), areaBounds.y + ((areaBounds.height - height) / 2));
                break;

            case VisualStyle.POS_SOUTH:
                window.setLocation(areaBounds.x + ((areaBounds.width - width) / 2), areaBounds.y + (areaBounds.height - height));
                break;

            case VisualStyle.POS_WEST:
                window.setLocation(areaBounds.x, areaBounds.y + ((areaBounds.height - height) / 2));
                break;

            default:
        }

        return areaBounds;
    }
}
