/*
 * Turns mouse gestures on a transparent component into moving and resizing of the given window.
 * mouseMoved sorts the pointer into one of nine zones (four corners, four edges and the centre),
 * each edgeWidth pixels thick at the border. It stores the matching Cursor type in cursor and
 * shows that cursor on the window. A left press records the screen press point and the window's
 * screen bounds, and mouseDragged derives new bounds from them. The centre zone's hand cursor
 * becomes a move cursor from press until release.
 */
package jp.dalvolix.stdout.peta;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class GripPanel extends JComponent implements MouseListener, MouseMotionListener {
    private final Window rootWindow;
    private final int edgeWidth;
    /**
     * Maps each Cursor type constant to its predefined cursor. DEFAULT maps to null, which
     * mouseMoved passes straight to setCursor.
     */
    private final Map<Integer, Cursor> cursors;
    private final Point pressPoint = new Point();
    private final Rectangle baseBounds = new Rectangle();
    /**
     * Cursor type of the current zone, shared by all handlers. It starts at 0, which equals
     * Cursor.DEFAULT_CURSOR, and no drag case matches that value, so a drag before any mouseMoved
     * changes nothing.
     */
    private int cursor;

    public GripPanel(Window rootWindow, int edgeWidth) {
        super();

        this.rootWindow = rootWindow;
        this.edgeWidth = edgeWidth;

        Map<Integer, Cursor> map = new HashMap<Integer, Cursor>(11);
        map.put(Cursor.DEFAULT_CURSOR,     null);
        map.put(Cursor.S_RESIZE_CURSOR,    Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
        map.put(Cursor.SE_RESIZE_CURSOR,   Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
        map.put(Cursor.SW_RESIZE_CURSOR,   Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
        map.put(Cursor.NW_RESIZE_CURSOR,   Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
        map.put(Cursor.NE_RESIZE_CURSOR,   Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
        map.put(Cursor.N_RESIZE_CURSOR,    Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
        map.put(Cursor.W_RESIZE_CURSOR,    Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
        map.put(Cursor.E_RESIZE_CURSOR,    Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
        map.put(Cursor.MOVE_CURSOR,        Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        map.put(Cursor.HAND_CURSOR,        Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        this.cursors = Collections.unmodifiableMap(map);

        // Non-opaque and without painting of its own, so whatever lies beneath shows through.
        setOpaque(false);

        addMouseListener(this);
        addMouseMotionListener(this);
    }

    /**
     * Every delta is measured from the press point against the bounds saved at press time, not
     * from the previous event, so errors never accumulate. Example for SE: width 640, pressed at x
     * 1000, dragged to x 1030 gives width 670. The direction comes from cursor, which only
     * mouseMoved sets, and Swing sends drags instead of moves while a button is held, so the
     * direction stays fixed for the whole drag. Only a drag with the left button, the one whose
     * press is recorded, moves or resizes.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e)) {
            return;
        }
        switch (cursor) {
        case Cursor.S_RESIZE_CURSOR:
            rootWindow.setBounds(
                    baseBounds.x,
                    baseBounds.y,
                    baseBounds.width,
                    baseBounds.height + (e.getYOnScreen() - pressPoint.y));
            break;
        // Top-edge resizes move y by exactly the amount the height grows, which keeps the bottom
        // edge still. For example, y 100 and height 360, pressed at screen y 100 and dragged to
        // 80, give y 80 and height 380.
        case Cursor.N_RESIZE_CURSOR:
            rootWindow.setBounds(
                    baseBounds.x,
                    baseBounds.y - (pressPoint.y - e.getYOnScreen()),
                    baseBounds.width,
                    baseBounds.height + (pressPoint.y - e.getYOnScreen()));
            break;
        // Left-edge cases work the same way on x and width, so the right edge stays put.
        case Cursor.NW_RESIZE_CURSOR:
            rootWindow.setBounds(
                    baseBounds.x - (pressPoint.x - e.getXOnScreen()),
                    baseBounds.y - (pressPoint.y - e.getYOnScreen()),
                    baseBounds.width + (pressPoint.x - e.getXOnScreen()),
                    baseBounds.height + (pressPoint.y - e.getYOnScreen()));
            break;
        case Cursor.NE_RESIZE_CURSOR:
            rootWindow.setBounds(
                    baseBounds.x,
                    baseBounds.y - (pressPoint.y - e.getYOnScreen()),
                    baseBounds.width + (e.getXOnScreen() - pressPoint.x),
                    baseBounds.height + (pressPoint.y - e.getYOnScreen()));
            break;
        case Cursor.SW_RESIZE_CURSOR:
            rootWindow.setBounds(
                    baseBounds.x - (pressPoint.x - e.getXOnScreen()),
                    baseBounds.y,
                    baseBounds.width + (pressPoint.x - e.getXOnScreen()),
                    baseBounds.height + (e.getYOnScreen() - pressPoint.y));
            break;
        case Cursor.SE_RESIZE_CURSOR:
            rootWindow.setBounds(
                    baseBounds.x,
                    baseBounds.y,
                    baseBounds.width + (e.getXOnScreen() - pressPoint.x),
                    baseBounds.height + (e.getYOnScreen() - pressPoint.y));
            break;
        case Cursor.W_RESIZE_CURSOR:
            rootWindow.setBounds(
                    baseBounds.x - (pressPoint.x - e.getXOnScreen()),
                    baseBounds.y,
                    baseBounds.width + (pressPoint.x - e.getXOnScreen()),
                    baseBounds.height);
            break;
        case Cursor.E_RESIZE_CURSOR:
            rootWindow.setBounds(
                    baseBounds.x,
                    baseBounds.y,
                    baseBounds.width + (e.getXOnScreen() - pressPoint.x),
                    baseBounds.height);
            break;
        // Moving only shifts the location by the total pointer offset and leaves the size
        // unchanged.
        case Cursor.MOVE_CURSOR:
        case Cursor.HAND_CURSOR:
            rootWindow.setLocation(
                    baseBounds.x + (e.getXOnScreen() - pressPoint.x),
                    baseBounds.y + (e.getYOnScreen() - pressPoint.y));
            break;
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        // Zones are tested in this component's own coordinates. With edgeWidth 8 on a 640 by 360
        // component, x 632 and up is the east column, x 9 to 631 the middle and x 0 to 8 the west.
        // Rows split the same way: y below 8 is the north row and y 352 and up the south.
        Dimension size = getSize();
        Point     point = e.getPoint();

        cursor = Cursor.DEFAULT_CURSOR;

        // The east column is tested first, so on a component narrower than twice edgeWidth, where
        // the bands overlap, east wins.
        if (point.x >= size.width - edgeWidth) {
            if (point.y < edgeWidth) {
                cursor = Cursor.NE_RESIZE_CURSOR;
            } else if (point.y < size.height - edgeWidth) {
                cursor = Cursor.E_RESIZE_CURSOR;
            } else {
                cursor = Cursor.SE_RESIZE_CURSOR;
            }
        } else if (point.x > edgeWidth) {
            if (point.y < edgeWidth) {
                cursor = Cursor.N_RESIZE_CURSOR;
            } else if (point.y >= size.height - edgeWidth) {
                cursor = Cursor.S_RESIZE_CURSOR;
            } else {
                cursor = Cursor.HAND_CURSOR;
            }
        } else if (point.y < edgeWidth) {
            cursor = Cursor.NW_RESIZE_CURSOR;
        } else if (point.y < size.height - edgeWidth) {
            cursor = Cursor.W_RESIZE_CURSOR;
        } else {
            cursor = Cursor.SW_RESIZE_CURSOR;
        }

        // The cursor is set on the whole window, not only on this component.
        rootWindow.setCursor(cursors.get(cursor));
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON1) {
            // Screen coordinates are used so the drag deltas stay right while the window itself
            // moves under the pointer.
            pressPoint.setLocation(e.getLocationOnScreen());

            rootWindow.getBounds(baseBounds);
            // The saved location is replaced with the on-screen one, to match the screen
            // coordinates that mouseDragged adds to it.
            baseBounds.setLocation(rootWindow.getLocationOnScreen());

            // A press in the centre switches to the move cursor, which lasts until the release.
            if (cursor == Cursor.HAND_CURSOR) {
                rootWindow.setCursor(cursors.get(Cursor.MOVE_CURSOR));
                cursor = Cursor.MOVE_CURSOR;
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // Only a move ends here. An edge or corner zone keeps its cursor until the next
        // mouseMoved.
        if (e.getButton() == MouseEvent.BUTTON1 && cursor == Cursor.MOVE_CURSOR) {
            rootWindow.setCursor(cursors.get(Cursor.HAND_CURSOR));
            cursor = Cursor.HAND_CURSOR;
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }
}
