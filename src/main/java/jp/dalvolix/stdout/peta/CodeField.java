/*
 * Text field that, while not editable, shows a fixed mask and keeps the real text aside, and
 * getText then returns that kept text. A listener on its own editable property restores the real
 * text when editing is turned on, and saves and then masks it when editing is turned off.
 * isSetMask tells document listeners when the current write is only the mask.
 */
package jp.dalvolix.stdout.peta;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTextField;

public class CodeField extends JTextField implements PropertyChangeListener {
    private static final String MASK_TEXT = "********";
    private boolean isMask = false;
    private String text = "";

    public CodeField() {
        this(null, 0);
    }

    public CodeField(String text, int columns) {
        super(text, columns);

        this.text = (text == null) ? "" : text;

        addPropertyChangeListener("editable", this);
    }

    public boolean isSetMask() {
        return isMask;
    }

    private void setMask() {
        isMask = true;

        // isMask is true only around this one write.
        super.setText(MASK_TEXT);

        isMask = false;
    }

    @Override
    public String getText() {
        return isEditable() ? super.getText() : this.text;
    }

    @Override
    public void setText(String text) {
        super.setText(text);

        if (!isEditable()) {
            setMask();

            this.text = text;
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        if ((Boolean) e.getNewValue()) {
            super.setText(this.text);
        } else {
            this.text = super.getText();

            setMask();
        }
    }
}
