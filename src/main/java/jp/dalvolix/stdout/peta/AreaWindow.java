/*
 * Shows a translucent, always-on-top borderless window that marks a rectangular area, with corner
 * grips and a small logo window placed at one of four corners. The area can be reduced to a thin
 * outline. When the frame is visible, the Area* accessors convert between the inner area and the
 * window bounds by BORDER_THICKNESS on each side, so callers work with the inner rectangle.
 * Resizing recomputes the shape, the logo size and the logo position, and moving repositions the
 * logo. resetShape reads isAreaVisible and isFrameVisible, so the setters change those flags
 * before calling it.
 */
package jp.dalvolix.stdout.peta;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.Area;

import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.OverlayLayout;

public class AreaWindow extends JWindow implements ComponentListener {

    /**
     * Logo position codes accepted by setLogo; setLogo stores any other value as HIDE_LOGO.
     */
    public static final int HIDE_LOGO = 0;
    public static final int NW_LOGO = 1;    // North West Logo
    public static final int NE_LOGO = 2;    // North East Logo
    public static final int SE_LOGO = 3;    // South East Logo
    public static final int SW_LOGO = 4;    // South West Logo

    /**
     * Width in pixels of the outline ring; the Area* getters and setters add or remove it on each
     * side only while isFrameVisible is true.
     */
    private static final int BORDER_THICKNESS = 2;
    private static final float OPACITY = 0.4f;
    private static final int GRIP_EDGE = 10;
    /**
     * The logo size is the inner area width times this factor, rounded; an 800-pixel-wide area
     * gives 800/64 = 12.5, which rounds to 13.
     */
    private static final float LOGO_RATIO = 0.015625f;  // 範囲幅の1/64
    /**
     * Gap in pixels between the logo and the window edge; setLogo widens it by BORDER_THICKNESS
     * while the frame is visible.
     */
    private static final int LOGO_MARGIN = 4;

    private boolean isFrameVisible = true;
    private boolean isAreaVisible = true;
    private GripPanel gripPanel;
    private JPanel contentPane;
    private LogoWindow logoWindow;
    private int logoPosition;

    /**
     * Constructs an AreaWindow.
     * The window will be initially invisible.
     *
     * @param owner not used
     */
    public AreaWindow(Window owner) {
        init();
    }

    //--------------------------------------------------//
    // 変換範囲フレーム(AreaWindow)の初期化.
    // ウィンドウの設定, 四隅のグリップ, ロゴ設定.
    //--------------------------------------------------//
    private void init() {
        //------- ウィンドウの設定 --------------------
        setOpacity(OPACITY);
        setAlwaysOnTop(true);
        addComponentListener(this);
        
        //------- ルートパネル(コンテントペイン) --------
        contentPane = new JPanel();
        // OverlayLayout stacks children on top of each other, so the grip panel covers the whole
        // content pane.
        contentPane.setLayout(new OverlayLayout(contentPane));
        contentPane.setOpaque(true);
        // An opaque red fill that shows as a translucent red tint once the window opacity is
        // applied.
        contentPane.setBackground(new Color(1.0f, 0.0f, 0.0f, 1.0f));
        setContentPane(contentPane);

        //------- ロゴウィンドウ ----------------------
        logoWindow = new LogoWindow(this);
        // Initial logo position, used until setLogo places the logo relative to the window on
        // screen.
        logoWindow.setLocation(LOGO_MARGIN, LOGO_MARGIN);

        //------- 四隅に配置するグリップ --------------
        gripPanel = new GripPanel(this, GRIP_EDGE);
        add(gripPanel);

        addComponentListener(this);
        
    }
    
    /**
     * When the area is visible, the whole window is shown translucent with no clipping. Otherwise
     * the window is clipped to a ring: two pixels wide at OPACITY when the frame is visible, or
     * one pixel wide at opacity 0 when it is not.
     */
    public void resetShape() {
        if(isAreaVisible) {
            contentPane.setOpaque(true);
            setOpacity(OPACITY);
            setShape(null);
        }
        else {
            contentPane.setOpaque(isFrameVisible);
            
            int thickness;
            if(isFrameVisible) {
                setOpacity(OPACITY);
                thickness =BORDER_THICKNESS;
            }
            else {
                setOpacity(0);
                thickness =BORDER_THICKNESS-1;
            }
            
            // Example: a 100x50 window with thickness 2 keeps the 100x50 rectangle minus the 96x46
            // rectangle at (2,2), which leaves a 2-pixel ring.
            Dimension size = getSize();
            Area frame = new Area(new Rectangle(size));
            frame.subtract(new Area(new Rectangle(
                    thickness,
                    thickness,
                    size.width-thickness*2,
                    size.height-thickness*2
                    )));
            setShape(frame);
        }
    }
    
    public void setFrameVisible(boolean b) {
        // The inner bounds are read with the old flag and written back with the new one, so the
        // inner area stays in place while the window grows or shrinks by the border;
        // getAreaLocationOnScreen requires the window to be showing.
        Rectangle r = getAreaBounds();
        r.setLocation(getAreaLocationOnScreen());
        isFrameVisible = b;
        setAreaBounds(r);
        resetShape();
    }

    public void setAreaVisible(boolean b) {
        // Clears any cursor set on the window before the grips are shown or hidden.
        setCursor(null);
        isAreaVisible = b;
        gripPanel.setVisible(isAreaVisible);
        resetShape();
    }

    public void setLogo(int pos) {
        logoPosition = pos;

        //----- ロゴの配置を決める -----
        int margin = LOGO_MARGIN;
        if(isFrameVisible) margin += BORDER_THICKNESS;
        // getLocationOnScreen requires the window to be showing; before that, the location of this
        // top-level window is already in screen coordinates. The logo is placed in screen
        // coordinates, inset by LOGO_MARGIN plus the border when the frame is visible.
        Point p = isShowing() ? getLocationOnScreen() : getLocation();
        // Example for NE_LOGO: window at x=100, width 400, logo width 13 and a visible frame
        // (margin 6) gives a logo x of 100+400-13-6 = 481.
        switch(logoPosition) {
            case NW_LOGO:   // NW
                logoWindow.setLocation(
                        p.x + margin,
                        p.y + margin
                        );
                break;
            case NE_LOGO:   // NE
                logoWindow.setLocation(
                        p.x + getWidth() - logoWindow.getWidth() - margin,
                        p.y + margin
                        );
                break;
            case SE_LOGO:   // SE
                logoWindow.setLocation(
                        p.x + getWidth() - logoWindow.getWidth() - margin,
                        p.y + getHeight() - logoWindow.getHeight() - margin
                        );
                break;
            case SW_LOGO:   // SW
                logoWindow.setLocation(
                        p.x + margin,
                        p.y + getHeight() - logoWindow.getHeight() - margin
                        );
                break;
            default:        // Hide
                // Unknown codes fall back to HIDE_LOGO, so logoPosition holds one of the five
                // constants after this call.
                logoPosition = HIDE_LOGO;
        }

        //----- LogoWindowの表示/非表示を決める -----
        logoWindow.setVisible(logoPosition != HIDE_LOGO);
        resetShape();
    }
    public void setLogoAlpha(float alpha) {
        // Sets the opacity of the logo window only; the area window keeps its own opacity.
        logoWindow.setOpacity(alpha);
    }

    /*
     * 変換範囲フレームを含めたサイズを取得(JWindow#getSizeと同等)
     * 変換範囲フレーム内のサイズを取得
     */
    public Dimension getAreaSize() {
        Dimension d = super.getSize();
        // Returns a new Dimension taken from getSize; with the frame visible, 104x54 becomes
        // 100x50.
        if(isFrameVisible) {
            d.width -= BORDER_THICKNESS * 2;
            d.height -= BORDER_THICKNESS * 2;
        }
        return d;
    }

    /*
     * 変換範囲フレームを含めたサイズを変更(JWindow#setSizeと同等)
     * 変換範囲フレーム内のサイズを変更
     */
    public void setAreaSize(int width, int height) {
        // Inverse of getAreaSize: a requested 100x50 inner area becomes a 104x54 window while the
        // frame is visible.
        if(isFrameVisible) {
            width += BORDER_THICKNESS * 2;
            height += BORDER_THICKNESS * 2;
        }
        super.setSize(width, height);
    }

    public void setAreaSize(Dimension d) {
        setAreaSize(d.width, d.height);
    }

    /*
     * 変換範囲フレームを含めた位置を取得(JWindow#getLocationOnScreenと同等)
     * 変換範囲フレーム内の位置を取得
     */
    public Point getAreaLocationOnScreen() {
        // Like getLocationOnScreen, this throws if the window is not showing.
        Point p = super.getLocationOnScreen();
        if(isFrameVisible) {
            p.x += BORDER_THICKNESS;
            p.y += BORDER_THICKNESS;
        }
        return p;
    }

    /*
     * 変換範囲フレームを含めた位置を取得(JWindow#getLocationと同等)
     * 変換範囲フレーム内の位置を取得
     */
    public Point getAreaLocation() {
        Point p = super.getLocation();
        if(isFrameVisible) {
            p.x += BORDER_THICKNESS;
            p.y += BORDER_THICKNESS;
        }
        return p;
    }

    /*
     * 変換範囲フレームを含めた位置を変更(JWindow#setLocationと同等)
     * 変換範囲フレーム内の位置を変更
     */
    public void setAreaLocation(int x, int y) {
        // Shifts the window up and left by the border, so the inner area starts at (x, y).
        if(isFrameVisible) {
            x -= BORDER_THICKNESS;
            y -= BORDER_THICKNESS;
        }
        super.setLocation(x, y);
    }

    public void setAreaLocation(Point p) {
        setAreaLocation(p.x, p.y);
    }

    public int getAreaWidth() {
        int width = super.getWidth();
        if(isFrameVisible) {
            width -= BORDER_THICKNESS * 2;
        }
        return width;
    }

    public int getAreaHeight() {
        int height = super.getHeight();
        if(isFrameVisible) {
            height -= BORDER_THICKNESS * 2;
        }
        return height;
    }

    public Rectangle getAreaBounds() {
        // Example: window bounds (10,20,104,54) give inner bounds (12,22,100,50) while the frame
        // is visible.
        Rectangle b = super.getBounds();
        if(isFrameVisible) {
            b.x += BORDER_THICKNESS;
            b.y += BORDER_THICKNESS;
            b.width -= BORDER_THICKNESS * 2;
            b.height -= BORDER_THICKNESS * 2;
        }
        return b;
    }

    public void setAreaBounds(Rectangle r) {
        setAreaBounds(r.x, r.y, r.width, r.height);
    }

    public void setAreaBounds(int x, int y, int width, int height) {
        // Inverse of getAreaBounds: inner (12,22,100,50) sets window bounds (10,20,104,54).
        if(isFrameVisible) {
            x -= BORDER_THICKNESS;
            y -= BORDER_THICKNESS;
            width += BORDER_THICKNESS * 2;
            height += BORDER_THICKNESS * 2;
        }
        super.setBounds(x, y, width, height);
    }

    @Override
    public void componentResized(ComponentEvent e) {
        // The shape is rebuilt first because it depends on the new size. The logo is then resized
        // from the inner width and moved to match the new corners.
        resetShape();
        logoWindow.setSize(Math.round(getAreaWidth() * LOGO_RATIO));
        setLogo(logoPosition);
    }

    @Override
    public void componentMoved(ComponentEvent e) {
        // With the logo hidden, nothing is repositioned, and setLogo's resetShape is skipped.
        if(logoPosition != HIDE_LOGO) setLogo(logoPosition);
    }

    @Override public void componentShown(ComponentEvent e){}
    @Override public void componentHidden(ComponentEvent e){}
    
}
