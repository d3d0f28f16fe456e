/*
 * Shared base for display styles. It binds the display font and colour to three UI controls, keeps
 * a queue of pending responses and a short receive history, and renders multi-line text into
 * padded ARGB images. The constructor reads the controls' current values and registers listeners
 * that refresh the font and colour on change. close stops the timer, empties the queue and
 * unregisters those same listener instances. Subclasses implement show and actionPerformed: addRes
 * feeds the queue, and each tick of timer calls the subclass's actionPerformed.
 */
package jp.dalvolix.stdout.peta.bbs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.Timer;
import javax.swing.event.ChangeListener;

// スタンプ表示方式の基底クラス
public abstract class ShowAction implements VisualStyle, ActionListener {

    /**
     * Sample response used by test. Entries are arrays whose index 2 holds the comment text, which
     * is what Stamp renders, and the newline splits it into two drawn lines.
     */
    protected static final String[] TEST_RES = { "NAME", "1970/01/01(木) 09:00:00", "テスト\nコメント二行目" };

    /**
     * A 1x1 scratch image whose only role is to supply a Graphics2D for measuring text before the
     * real image size is known.
     */
    protected static final BufferedImage DOT_IMAGE = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

    /**
     * Matches http and https links, and also the same forms without the leading h. Stamp replaces
     * each match with "url" when it computes a comment's length.
     */
    protected static final Pattern URL_PATTERN = Pattern.compile("h?ttps?://[\\w:@\\-\\.]+[\\w/%#\\$&\\?\\(\\)~\\.\\+\\-=]*");

    private static final int HISTORY = 10;

    /**
     * A delay of 0 also sets the initial delay to 0, so a restart fires the first tick at once.
     * Each tick calls this object's actionPerformed.
     */
    protected final Timer timer = new Timer(0, this);

    protected final LinkedList<String[]> resList = new LinkedList<>(); // 未表示のスレレス一覧
    protected final LinkedList<String[]> history = new LinkedList<>(); // 受信履歴

    private final JComboBox<String> fontComboBox;
    private final JSpinner fontSizeSpinner;
    private final JButton fontColorButton;

    protected Font font;
    protected Color fontColor;

    /**
     * Kept as fields so that close can remove exactly the listener instances added in the
     * constructor.
     */
    private final ActionListener setFont;
    private final ChangeListener setFontSize;
    private final PropertyChangeListener setFontColor;


    // UI一時無効化
    public static void disableAllOptions(JComponent[] optionArray) {

        for (JComponent option : optionArray) {

            option.setEnabled(false);
        }
    }


    // 表示
    public abstract void show();


    // コンストラクター
    protected ShowAction(JComboBox<String> fontComboBox, JSpinner fontSizeSpinner, JButton fontColorButton) {

        // UI保持
        this.fontComboBox = fontComboBox;
        this.fontSizeSpinner = fontSizeSpinner;
        this.fontColorButton = fontColorButton;

        // UI初期化
        font = fontDecode();                       // ユーザー指定のフォント種別取得
        fontColor = fontColorButton.getForeground(); // ユーザー指定のフォントの色取得

        // イベントリスナー登録
        setFont = event -> setFont(fontDecode());
        fontComboBox.addActionListener(setFont);

        // A size change rebuilds the whole Font from both controls, just as a font-name change
        // does.
        setFontSize = event -> setFont(fontDecode());
        fontSizeSpinner.addChangeListener(setFontSize);

        setFontColor = event -> setFontColor(fontColorButton.getForeground());
        // Only foreground changes on the button are observed, so the button's text colour is where
        // the stamp colour comes from.
        fontColorButton.addPropertyChangeListener("foreground", setFontColor);
    }


    // UI有効化
    //   各コンポーネントの有効無効設定
    @Override
    public void enableOptions(JComponent outlineComponent, JComponent outlineColorButton, JComponent timeLabel, JComponent timeComponent,
                              JComponent soundLabel, JComponent soundComponent, JComponent soundOpenButton, JComponent soundClearButton,
                              JComponent positionLabel, JComponent positionComponent, JComponent widthLabel, JComponent widthComponent,
                              JComponent heightLabel, JComponent heightComponent, JComponent scrollLabel, JComponent scrollComponent,
                              JComponent bgComponent, JComponent bgColorButton) {

        // All eighteen controls are disabled here. Subclasses call this first and then re-enable
        // the ones they use.
        JComponent[] optionArray = { outlineComponent, outlineColorButton, timeLabel, timeComponent,
                                     soundLabel, soundComponent, soundOpenButton, soundClearButton,
                                     positionLabel, positionComponent, widthLabel, widthComponent,
                                     heightLabel, heightComponent, scrollLabel, scrollComponent,
                                     bgComponent, bgColorButton };

        disableAllOptions(optionArray); // 一旦、すべて無効に
    }


    // 設定：スタンプ表示のフォント
    public void setFont(Font font) {
        this.font = font;
    }


    // 取得：スタンプ表示のフォント
    public Font getFont() {
        return font;
    }


    // 設定：スタンプ表示のフォントの色
    public void setFontColor(Color col) {
        fontColor = col;
    }


    // 未表示スレレス一覧処理
    public void addRes(List<String[]> newRes) {

        // Trimming runs before appending, so the list is cut back to HISTORY only if it already
        // exceeds it: 12 stored entries plus 3 new become 10, then 13. Both lists receive the same
        // array references.
        while (history.size() > HISTORY) {

            history.removeFirst();
        }
        history.addAll(newRes);

        resList.addAll(newRes);
    }


    // 取得：未表示のスレレス一覧
    public LinkedList<String[]> getRes() {
        // Returns the live queue rather than a snapshot, so callers see later pops and additions.
        return resList;
    }


    // スタンプ表示テスト処理
    public void test() {

        resList.add(TEST_RES);
        show();
    }


    // 終了処理
    public void close() {

        // アニメーション中止
        timer.stop();

        // 未表示一覧クリア
        resList.clear();

        // イベントリスナー削除
        fontComboBox.removeActionListener(setFont);
        fontSizeSpinner.removeChangeListener(setFontSize);
        fontColorButton.removePropertyChangeListener("foreground", setFontColor);
    }


    //// protected

    // スタンプ用画像作成
    //   text：画像に描写する文字列
    protected BufferedImage createImage(String text, int strokeWidth, int round, Color strokeColor) {

        // This measuring pass gets font metrics from DOT_IMAGE because the size of the target
        // image is not yet known.
        Graphics2D g2d = DOT_IMAGE.createGraphics();
        g2d.setFont(font);

        FontMetrics fontMetrics = g2d.getFontMetrics();
        // split drops trailing empty strings, so "a\n\n" draws one line, while an empty text
        // yields a single empty line.
        List<String> lineList = Arrays.asList(text.split("\n"));

        // 必要なサイズを用意
        final Graphics2D measureG2d = g2d;
        // Height is the sum of the line heights, each truncated to int by the compound assignment,
        // and width is the widest line. The combiner runs only for parallel streams.
        Dimension bounds = lineList.stream()
                                   .map(line -> fontMetrics.getStringBounds(line, measureG2d))
                                   .collect(Dimension::new,
                                            (ret, stringBounds) -> {
                                                ret.height += stringBounds.getHeight();
                                                if (stringBounds.getWidth() > ret.width) {
                                                    ret.width = (int) stringBounds.getWidth();
                                                }
                                            },
                                            (ret1, ret2) -> {
                                                ret1.height += ret2.height;
                                                if (ret2.width > ret1.width) {
                                                    ret1.width = ret2.width;
                                                }
                                            });

        g2d.dispose();

        // Adds padding of strokeWidth + round on every side. For example, strokeWidth 3 and round
        // 3 add 12 px to both dimensions.
        BufferedImage img = new BufferedImage((int) bounds.getWidth() + ((strokeWidth + round) * 2),
                                              (int) bounds.getHeight() + ((strokeWidth + round) * 2), BufferedImage.TYPE_INT_ARGB);

        g2d = img.createGraphics();
        FontRenderContext fontRenderContext = g2d.getFontMetrics().getFontRenderContext();

        g2d.setFont(font);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // 指定があれば枠線を描写
        if (strokeWidth > 0) {

            g2d.setPaint(fontColor);
            g2d.setStroke(new BasicStroke(strokeWidth));
            // Offsetting by half the stroke width keeps the stroke, which straddles its path,
            // inside the image.
            g2d.drawRoundRect(strokeWidth / 2, strokeWidth / 2, img.getWidth() - strokeWidth, img.getHeight() - strokeWidth, 16, 16);
        }

        g2d.setStroke(new BasicStroke(0.5f));

        int sumHeight = 0;

        for (int n = 0; n< lineList.size(); n ++) {

            String line = lineList.get(n);

            // 縁取り色が指定されていれば文字縁取り
            if (strokeColor != null && !line.isEmpty()) {

                TextLayout textLayout = new TextLayout(line, font, fontRenderContext);

                g2d.setPaint(strokeColor);
                g2d.draw(textLayout.getOutline(AffineTransform.getTranslateInstance(strokeWidth + round, strokeWidth + round + sumHeight + fontMetrics.getAscent())));
            }

            g2d.setPaint(fontColor);
            // Each line's baseline is the padding plus the heights of the earlier lines plus the
            // ascent.
            g2d.drawString(line, strokeWidth + round, strokeWidth + round + sumHeight + fontMetrics.getAscent());
            sumHeight += fontMetrics.getStringBounds(line, g2d).getHeight();
        }

        g2d.dispose();

        return img;
    }


    //// private

    //---- フォント関連

    // 引数をフォントデータ化
    //   UIのフォント種別設定に合わせてFont表現に変更
    private Font fontDecode() {
        // Font.decode expects "name-style-size", for example "Dialog-PLAIN-24".
        return Font.decode(fontComboBox.getSelectedItem() + "-PLAIN-" + fontSizeSpinner.getValue());
    }
}
