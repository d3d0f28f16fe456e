/*
 * Turns each queued comment into a framed text image and passes it, with a length figure, to the
 * stampAction callback, one comment per timer tick. show starts the timer only when it is idle.
 * actionPerformed pops the oldest entry and adapts the interval: if the queue has grown since the
 * previous tick, the delay shortens by STEP_INTERVAL towards MIN_INTERVAL; otherwise it returns to
 * DEF_INTERVAL. The timer stops itself once the queue is empty, and the next show starts it again.
 */
package jp.dalvolix.stdout.peta.bbs;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSpinner;

// コメントを画像化してスタンプとして渡す表示方式
public class Stamp extends ShowAction {

    private static final int MIN_INTERVAL = 20; // スタンプ描写の最短の間隔 (ms)
    private static final int STEP_INTERVAL = 10; // スタンプ描写の間隔を縮める単位 (ms)
    private static final int DEF_INTERVAL = 1500; // スタンプ描写の間隔をリセットする値 (ms)

    /**
     * Receives the rendered image and the comment's length, with each URL counted as the three
     * letters "url".
     */
    private final BiConsumer<BufferedImage, Integer> stampAction;

    /**
     * Queue size right after the last pop or show. A larger size on the next tick means addRes
     * added entries in between.
     */
    private int listSize = 0;


    // コンストラクター
    public Stamp(BiConsumer<BufferedImage, Integer> stampAction, JComboBox<String> fontComboBox, JSpinner fontSizeSpinner, JButton fontColorButton) {

        super(fontComboBox, fontSizeSpinner, fontColorButton);

        // UI保持
        this.stampAction = stampAction;
    }


    // UI有効化
    @Override
    public void enableOptions(JComponent outlineComponent, JComponent outlineColorButton, JComponent timeLabel, JComponent timeComponent,
                              JComponent soundLabel, JComponent soundComponent, JComponent soundOpenButton, JComponent soundClearButton,
                              JComponent positionLabel, JComponent positionComponent, JComponent widthLabel, JComponent widthComponent,
                              JComponent heightLabel, JComponent heightComponent, JComponent scrollLabel, JComponent scrollComponent,
                              JComponent bgComponent, JComponent bgColorButton) {

        super.enableOptions(outlineComponent, outlineColorButton, timeLabel, timeComponent,
                            soundLabel, soundComponent, soundOpenButton, soundClearButton,
                            positionLabel, positionComponent, widthLabel, widthComponent,
                            heightLabel, heightComponent, scrollLabel, scrollComponent,
                            bgComponent, bgColorButton);

        // 有効にするオプション
        timeLabel.setEnabled(true);
        // The outline options stay disabled here, because super disabled everything.
        timeComponent.setEnabled(true);
        soundLabel.setEnabled(true);
        soundComponent.setEnabled(true);
        soundOpenButton.setEnabled(true);
        soundClearButton.setEnabled(true);
    }


    // 表示
    //   初回のみ処理
    @Override
    public void show() {

        // 描写中には呼ばせないが、念のため。
        if (!timer.isRunning()) {

            // Sets the baseline so that the first tick does not count the existing backlog as
            // growth and starts at the default interval.
            listSize = resList.size();

            // タイマー駆動開始。即実行されるため先にtimerの準備。
            timer.setDelay(DEF_INTERVAL);

            // 開始。(一応再始動方式)
            timer.restart();
        }
    }


    // 画像表示処理
    //　  timerのフック。
    //　  未表示が増えていれば描写間隔を縮め、増えていなければ既定の間隔に戻す。
    @Override
    public void actionPerformed(ActionEvent event) {

        // Stopping on an empty queue lets a later show start the timer again, since show does
        // nothing while the timer is running.
        if (resList.isEmpty()) {

            // 残コメントなし
            timer.stop();

        }else {

            // 描写されるスタンプ数が増えぬように、描写間隔を調整する
            if (resList.size() > listSize) {

                // The delay drops by 10 ms while it is above 20 ms. From 1500 ms, a queue that
                // grows on every tick reaches 20 ms after 148 ticks, and any tick without growth
                // jumps back to 1500 ms.
                if (timer.getDelay() > MIN_INTERVAL) {

                    timer.setDelay(timer.getDelay() - STEP_INTERVAL);
                }

            }else {

                // 既定の間隔に戻す
                timer.setDelay(DEF_INTERVAL);
            }

            // pop removes the oldest entry, and res[2] is the comment text.
            String[] res = resList.pop();

            // For example, a comment of 10 characters followed by one link gives a length of 10 +
            // 3 = 13, whatever the link's own length.
            stampAction.accept(createImage(res[2]), URL_PATTERN.matcher(res[2]).replaceAll("url").length());

            // Updated after the pop, so the next tick compares against the size that remained.
            listSize = resList.size();
        }
    }


    //   text：画像に描写する文字列
    private BufferedImage createImage(String text) {

        // Font size 24 gives strokeWidth ceil(2.4) = 3 and round 3, so the image is 12 px wider
        // and taller than the text, and the first line starts at (6, 6 + ascent).
        int strokeWidth = (int) Math.ceil(font.getSize() / 10.0); // 縁取りを文字サイズの1/10に (最低1px)
        int round = strokeWidth; // 余白は縁取りの太さと同じに

        Graphics2D g2d = DOT_IMAGE.createGraphics();
        g2d.setFont(font);

        FontMetrics fontMetrics = g2d.getFontMetrics();
        List<String> lineList = Arrays.asList(text.split("\n"));

        // 必要なサイズを用意
        final Graphics2D measureG2d = g2d;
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

        BufferedImage img = new BufferedImage((int) bounds.getWidth() + ((strokeWidth + round) * 2),
                                              (int) bounds.getHeight() + ((strokeWidth + round) * 2), BufferedImage.TYPE_INT_ARGB);

        g2d = img.createGraphics();
        g2d.setPaint(fontColor);
        g2d.setFont(font);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g2d.setStroke(new BasicStroke(strokeWidth));
        // Unlike ShowAction.createImage, this always draws the frame, in the font colour, and the
        // letters get no outline.
        g2d.drawRoundRect(strokeWidth / 2, strokeWidth / 2, img.getWidth() - strokeWidth, img.getHeight() - strokeWidth, 16, 16);

        int sumHeight = 0;

        for (int n = 0; n < lineList.size(); n ++) {

            String line = lineList.get(n);

            g2d.drawString(line, strokeWidth + round, strokeWidth + round + sumHeight + fontMetrics.getAscent());
            sumHeight += fontMetrics.getStringBounds(line, g2d).getHeight();
        }

        g2d.dispose();

        return img;
    }
}
