/*
 * Shows a logo image, read once from the class path when the class loads, in a frameless window at
 * 40 percent opacity with a fully transparent background. setSize(int) fixes the width, derives
 * the height from the image's aspect ratio and pins preferred, minimum and maximum size to it.
 * paint scales the graphics so the image fills the window at any size.
 */
package jp.dalvolix.stdout.peta;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JWindow;

public final class LogoWindow extends JWindow {
    private static final String LOGO_FILE = "/imgs/logo.png";
    private static Image logoImage;

    static {
        try {
            try (InputStream in = PetaPeta.class.getResourceAsStream(LOGO_FILE)) {
                logoImage = ImageIO.read(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private final ImageIcon logoIcon;
    private final double aspect;

    public LogoWindow(Window window) {
        super(window);

        setBackground(new Color(0.0f, 0.0f, 0.0f, 0.0f));

        logoIcon = new ImageIcon(logoImage);
        logoIcon.setImageObserver(this);

        // Height over width: a 200 by 100 image gives 0.5, so setSize(300) yields 300 by 150.
        aspect = (double) logoIcon.getIconHeight() / logoIcon.getIconWidth();

        setSize(logoIcon.getIconWidth(), logoIcon.getIconHeight());

        setOpacity(0.4f);
    }

    public void setSize(int width) {
        Dimension dimension = new Dimension(width, (int) Math.round(width * aspect));

        setPreferredSize(dimension);
        setMinimumSize(dimension);
        setMaximumSize(dimension);
        setSize(dimension);
    }

    @Override
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.scale((double) getWidth() / logoIcon.getIconWidth(), (double) getHeight() / logoIcon.getIconHeight());
        // Src copies the image's pixels and alpha over the target instead of blending them.
        g2.setComposite(AlphaComposite.Src);

        logoIcon.paintIcon(this, g2, 0, 0);
    }
}
