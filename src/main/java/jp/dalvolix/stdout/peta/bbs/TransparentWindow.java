/*
 * Provides an always-on-top, non-focusable, fully transparent JWindow that follows an AreaWindow
 * and shows a BufferedImage. Subclasses supply the drawing through setBufPaint, and on each paint
 * the panel runs that consumer on bufImg and copies the result to the screen. The object listens
 * to the area window, so moves and resizes call setBounds, which rebuilds bufImg and re-places the
 * window. setBounds must run before the first paint, because paint draws into bufImg. close
 * disposes of the window last, after the listeners are removed.
 */
package jp.dalvolix.stdout.peta.bbs;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JWindow;

import jp.dalvolix.stdout.peta.AreaWindow;

// 2D描写向けに使いやすくしたもの
public abstract class TransparentWindow extends ShowAction implements ComponentListener {

    protected static final Color TRANSPARENT = new Color(0.0f, 0.0f, 0.0f, 0.0f);

    protected final AreaWindow stampAreaWindow;
    protected final JWindow window;
    protected final JPanel bufPanel;

    /**
     * Replaced with a fresh transparent image on every setBounds, so anything drawn before a move
     * or resize is dropped.
     */
    protected BufferedImage bufImg; // paintメソッド内で利用するバッファ画像
    protected int width, height; // 画像表示領域の大きさ

    private Consumer<Graphics2D> bufPaint;


    // コンストラクター
    protected TransparentWindow(AreaWindow areaWindow, JComboBox<String> fontComboBox, JSpinner fontSizeSpinner, JButton fontColorButton) {

        super(fontComboBox, fontSizeSpinner, fontColorButton);

        // 変数初期化
        stampAreaWindow = areaWindow;
        width = stampAreaWindow.getAreaWidth();
        height = stampAreaWindow.getAreaHeight();

        // 描写パネル
        bufPanel = new JPanel() {

            @Override
            public void paint(Graphics grp) {

                // bufImg is not cleared here, so the consumer draws over whatever the previous
                // paint left unless it clears the image itself.
                Graphics2D g2d = bufImg.createGraphics();

                if(bufPaint != null) {

                    // 描写設定
                    g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                    bufPaint.accept(g2d); // 描写処理呼出し
                }

                g2d.dispose();

                Graphics2D g2dComponent = (Graphics2D) grp;
                // Src replaces the destination pixels instead of blending with them, so
                // transparent parts of bufImg also clear what the window showed before.
                g2dComponent.setComposite(AlphaComposite.Src); // 上書き
                g2dComponent.drawImage(bufImg, 0, 0, null);
            }
        };
        // Non-opaque so that Swing paints no panel background behind the image.
        bufPanel.setOpaque(false);
        bufPanel.setDoubleBuffered(false);
        bufPanel.setFocusable(false);

        // 透過ウィンドウ
        window = new JWindow();
        window.setAlwaysOnTop(true);
        window.setAutoRequestFocus(false);
        window.setFocusable(false);
        window.setFocusableWindowState(false);
        window.setBackground(TRANSPARENT); // 背景を完全透明に
        window.getRootPane().setDoubleBuffered(false);
        window.setContentPane(bufPanel);

        // マウスリスナーを追加し、クリック時に領域ウィンドウを最前面にする
        window.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent event) {

                // The overlay never takes focus itself, so a click on it raises the area window
                // instead.
                areaWindow.toFront();
            }
        });

        // イベントリスナー登録
        stampAreaWindow.addComponentListener(this);
    }


    // 終了処理
    @Override
    public void close() {

        super.close();

        // イベントリスナー削除
        stampAreaWindow.removeComponentListener(this);

        // 最後にウィンドウを破棄
        window.dispose();
    }


    // リサイズイベント処理
    @Override
    public void componentResized(ComponentEvent event) {
        // Moving or resizing the area window re-places the overlay and rebuilds its buffer, so the
        // overlay stays attached to the area.
        setBounds();
    }


    // 移動イベント処理
    @Override
    public void componentMoved(ComponentEvent event) {
        setBounds();
    }


    // 表示イベント
    @Override
    public void componentShown(ComponentEvent event) {}


    // 隠匿イベント
    @Override
    public void componentHidden(ComponentEvent event) {}


    // 設定：領域のサイズ設定
    public void setSize(int width, int height) {

        this.width = width;
        this.height = height;
        setBounds();
    }


    // 描写処理設定
    protected void setBufPaint(Consumer<Graphics2D> listener) {
        bufPaint = listener;
    }


    // スタンプ表示の領域設定
    protected Rectangle setBounds() {

        Rectangle areaBounds = stampAreaWindow.getAreaBounds();

        // 表示画像サイズ設定
        window.setSize(width, height);
        // BufferedImage rejects zero or negative dimensions, so the image falls back to 1 px while
        // the window still takes the raw size.
        bufImg = new BufferedImage((width > 0) ? width : 1, (height > 0) ? height : 1, BufferedImage.TYPE_INT_ARGB);

        // 描写位置 (領域の左上に配置)
        window.setLocation(areaBounds.x, areaBounds.y);

        return areaBounds;
    }
}
