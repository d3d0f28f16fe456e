/*
 * Holds the program's settings as a map from string keys to string values and persists it as JSON
 * in peta.json in the working directory. load starts from getDefaultSetting and overlays values
 * from the file, with fallbacks to related keys, while save writes the current map back and leaves
 * out fixed keys that still hold their default. The typed getters convert stored strings on each
 * call. The document listeners returned here copy a text component's content into one key on every
 * edit, so the map follows the text as it is edited.
 */
package jp.dalvolix.stdout.peta;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class Setting {
    /**
     * Keys ending in this suffix are separate from their unsuffixed twins. load falls back to the
     * twin when the file lacks the suffixed key.
     */
    private static final String JAVA_SET_SUFFIX = "_java";

    static final String KEY_VER        = "ver";
    static final String KEY_SERVER     = "server";
    static final String KEY_URL        = "url";
    static final String KEY_INTERVAL   = "interval";
    static final String KEY_WS_URL     = "ws_url";
    static final String KEY_PAGE_NO    = "page_no";
    static final String KEY_PAGE_CODE  = "page_code";
    static final String KEY_PAGE_NAME  = "page_name";
    static final String KEY_URL2       = "url2";
    static final String KEY_PAGE_NO2   = "page_no2";
    static final String KEY_PAGE_CODE2 = "page_code2";

    static final String KEY_X               = "x";
    static final String KEY_Y               = "y";
    static final String KEY_WIDTH           = "width";
    static final String KEY_HEIGHT          = "height";
    static final String KEY_VISIBLE_FRAME   = "visible_frame";
    static final String KEY_VISIBLE_AREA    = "visible_area";
    static final String KEY_LOGO            = "logo"            + JAVA_SET_SUFFIX;
    static final String KEY_LOGO_OPACITY    = "logo_opacity";
    static final String KEY_SOUND_FILE      = "sound_file"      + JAVA_SET_SUFFIX;
    static final String KEY_SOUND_GAIN      = "sound_gain"      + JAVA_SET_SUFFIX;
    static final String KEY_STAMP_TIME      = "stamp_time"      + JAVA_SET_SUFFIX;
    static final String KEY_STAMP_MAX       = "stamp_max"       + JAVA_SET_SUFFIX;
    static final String KEY_STAMP_SIZE      = "stamp_size"      + JAVA_SET_SUFFIX;
    static final String KEY_STAMP_OPACITY   = "stamp_opacity";
    static final String KEY_STAMP_SOUND     = "stamp_sound"     + JAVA_SET_SUFFIX;
    static final String KEY_STAMP_SOUND_LEN = "stamp_sound_len" + JAVA_SET_SUFFIX;
    static final String KEY_STAMP_SOUND_VOL = "stamp_sound_vol" + JAVA_SET_SUFFIX;

    /**
     * These are the unsuffixed twins of the suffixed keys above. They are also in the default map,
     * so both forms are carried side by side with independent values.
     */
    static final String KEY_SOUND_FILE_PY      = "sound_file";
    static final String KEY_SOUND_GAIN_PY      = "sound_gain";
    static final String KEY_STAMP_TIME_PY      = "stamp_time";
    static final String KEY_STAMP_MAX_PY       = "stamp_max";
    static final String KEY_STAMP_SIZE_PY      = "stamp_size";
    static final String KEY_STAMP_SOUND_PY     = "stamp_sound";
    static final String KEY_STAMP_SOUND_LEN_PY = "stamp_sound_len";
    static final String KEY_STAMP_SOUND_VOL_PY = "stamp_sound_vol";

    static final String KEY_BBS         = "bbs"          + JAVA_SET_SUFFIX;
    static final String KEY_BBS_URL     = "bbs_url"      + JAVA_SET_SUFFIX;
    static final String KEY_BBS_RES     = "bbs_res"      + JAVA_SET_SUFFIX;
    static final String KEY_BBS_INTERVAL= "bbs_interval" + JAVA_SET_SUFFIX;

    static final String KEY_RES            = "res_style";
    static final String KEY_RES_FONT       = "res_font";
    static final String KEY_RES_FONT_SIZE  = "res_font_size";
    static final String KEY_RES_FONT_COLOR = "res_font_color";
    static final String KEY_RES_OUTLINE    = "res_outline";
    static final String KEY_RES_OUTLINE_COLOR = "res_outline_color";
    static final String KEY_RES_POSITION   = "res_position";
    static final String KEY_RES_WIDTH      = "res_width";
    static final String KEY_RES_HEIGHT     = "res_height";
    static final String KEY_RES_BACKGROUND = "res_bg";
    static final String KEY_RES_BACKGROUND_COLOR = "res_bg_color";
    static final String KEY_RES_SCROLL     = "res_scroll";
    static final String KEY_RES_TIME       = "res_time";
    static final String KEY_RES_SOUND      = "res_sound";
    static final String KEY_RES_NG         = "res_ng";

    static final String KEY_CACHE   = "cache";
    static final String KEY_LOG     = "log";

    /**
     * Defaults are kept as typed constants and stored as strings through String.valueOf in
     * getDefaultSetting.
     */
    static final String DEF_VER               = "1";
    static final String DEF_SERVER            = "1";
    static final String DEF_API_URL           = "http://stamp-api.example/peta/api/stamp.php";
    static final int    DEF_RECV_INTERVAL     = 5_000;
    static final String DEF_WS_URL            = "ws://stamp-ws.example/stamp/ws";
    static final String DEF_API_URL2          = "wss://stamp-relay.example/ws/";
    static final int    DEF_WIDTH             = 640;
    static final int    DEF_HEIGHT            = 360;
    static final int    DEF_LOGO              = 0;
    static final int    DEF_LOGO_OPACITY      = 40;
    static final int    DEF_SOUND_GAIN        = 0;
    static final int    DEF_STAMP_TIME        = 1_500;
    static final int    DEF_STAMP_MAX         = 0;
    static final int    DEF_STAMP_SIZE        = 50;
    static final int    DEF_STAMP_OPACITY     = 100;
    static final int    DEF_STAMP_SOUND       = 1;
    static final int    DEF_STAMP_SOUND_LEN   = 5;
    static final double DEF_STAMP_SOUND_VOL   = 1.0;
    static final boolean DEF_BBS              = false;
    static final String DEF_BBS_URL           = "";
    static final int    DEF_BBS_RES           = 1_000;
    static final int    DEF_BBS_INTERVAL      = 10;
    static final int    DEF_RES               = 0;
    static final String DEF_RES_FONT          = "";
    static final int    DEF_RES_FONT_SIZE     = 20;
    /**
     * ~0 is -1, with every bit set.
     */
    static final int    DEF_RES_FONT_COLOR    = ~0;
    static final boolean DEF_RES_OUTLINE      = false;
    static final int    DEF_RES_OUTLINE_COLOR = -572662273;
    static final int    DEF_RES_POSITION      = 0;
    static final int    DEF_RES_WIDTH         = 400;
    static final int    DEF_RES_HEIGHT        = 200;
    static final boolean DEF_RES_BACKGROUND   = false;
    static final int    DEF_RES_BACKGROUND_COLOR = 255;
    static final int    DEF_RES_SCROLL        = 0;
    static final int    DEF_RES_TIME          = 500;
    static final String DEF_RES_SOUND         = "";
    static final String DEF_RES_NG            = "";
    static final int    DEF_CACHE             = 100;
    static final int    DEF_LOG               = 500;

    static final String FILE_NAME = "peta.json";
    private static final String CHARSET = "UTF-8";
    /**
     * save omits these keys while they equal their default, so loading that file takes them from
     * getDefaultSetting instead.
     */
    private static final String[] FIXED_KEYS = {KEY_WS_URL};

    /**
     * Builds a new mutable LinkedHashMap on each call, so callers may change it freely. Its
     * iteration order is the order of the puts below.
     */
    static Map<String, String> getDefaultSetting() {
        Map<String, String> defaultSetting = new LinkedHashMap<>();
        defaultSetting.put(KEY_VER,               DEF_VER);
        defaultSetting.put(KEY_SERVER,            DEF_SERVER);
        defaultSetting.put(KEY_URL,               DEF_API_URL);
        defaultSetting.put(KEY_INTERVAL,          String.valueOf(DEF_RECV_INTERVAL));
        defaultSetting.put(KEY_WS_URL,            DEF_WS_URL);
        defaultSetting.put(KEY_PAGE_NO,           "");
        defaultSetting.put(KEY_PAGE_CODE,         "");
        defaultSetting.put(KEY_PAGE_NAME,         "");
        defaultSetting.put(KEY_URL2,              DEF_API_URL2);
        defaultSetting.put(KEY_PAGE_NO2,          "");
        defaultSetting.put(KEY_PAGE_CODE2,        "");
        // Position keys start empty, which contains reports as unset and getInt cannot parse.
        defaultSetting.put(KEY_X,                 "");
        defaultSetting.put(KEY_Y,                 "");
        defaultSetting.put(KEY_WIDTH,             String.valueOf(DEF_WIDTH));
        defaultSetting.put(KEY_HEIGHT,            String.valueOf(DEF_HEIGHT));
        defaultSetting.put(KEY_VISIBLE_FRAME,     String.valueOf(false));
        defaultSetting.put(KEY_VISIBLE_AREA,      String.valueOf(true));
        defaultSetting.put(KEY_LOGO,              String.valueOf(DEF_LOGO));
        defaultSetting.put(KEY_LOGO_OPACITY,      String.valueOf(DEF_LOGO_OPACITY));
        defaultSetting.put(KEY_SOUND_FILE,        "");
        defaultSetting.put(KEY_SOUND_GAIN,        String.valueOf(DEF_SOUND_GAIN));
        defaultSetting.put(KEY_STAMP_TIME,        String.valueOf(DEF_STAMP_TIME));
        defaultSetting.put(KEY_STAMP_MAX,         String.valueOf(DEF_STAMP_MAX));
        defaultSetting.put(KEY_STAMP_SIZE,        String.valueOf(DEF_STAMP_SIZE));
        defaultSetting.put(KEY_STAMP_OPACITY,     String.valueOf(DEF_STAMP_OPACITY));
        defaultSetting.put(KEY_STAMP_SOUND,       String.valueOf(DEF_STAMP_SOUND));
        defaultSetting.put(KEY_STAMP_SOUND_LEN,   String.valueOf(DEF_STAMP_SOUND_LEN));
        defaultSetting.put(KEY_STAMP_SOUND_VOL,   String.valueOf(DEF_STAMP_SOUND_VOL));

        defaultSetting.put(KEY_SOUND_FILE_PY,      "");
        defaultSetting.put(KEY_SOUND_GAIN_PY,      String.valueOf(DEF_SOUND_GAIN));
        defaultSetting.put(KEY_STAMP_TIME_PY,      String.valueOf(DEF_STAMP_TIME));
        defaultSetting.put(KEY_STAMP_MAX_PY,       String.valueOf(DEF_STAMP_MAX));
        defaultSetting.put(KEY_STAMP_SIZE_PY,      String.valueOf(DEF_STAMP_SIZE));
        defaultSetting.put(KEY_STAMP_SOUND_PY,     String.valueOf(DEF_STAMP_SOUND));
        defaultSetting.put(KEY_STAMP_SOUND_LEN_PY, String.valueOf(DEF_STAMP_SOUND_LEN));
        defaultSetting.put(KEY_STAMP_SOUND_VOL_PY, String.valueOf(DEF_STAMP_SOUND_VOL));

        defaultSetting.put(KEY_BBS,               String.valueOf(DEF_BBS));
        defaultSetting.put(KEY_BBS_URL,           DEF_BBS_URL);
        defaultSetting.put(KEY_BBS_RES,           String.valueOf(DEF_BBS_RES));
        defaultSetting.put(KEY_BBS_INTERVAL,      String.valueOf(DEF_BBS_INTERVAL));

        defaultSetting.put(KEY_RES,               String.valueOf(DEF_RES));
        defaultSetting.put(KEY_RES_FONT,          DEF_RES_FONT);
        defaultSetting.put(KEY_RES_FONT_SIZE,     String.valueOf(DEF_RES_FONT_SIZE));
        defaultSetting.put(KEY_RES_FONT_COLOR,    String.valueOf(DEF_RES_FONT_COLOR));
        defaultSetting.put(KEY_RES_OUTLINE,       String.valueOf(DEF_RES_OUTLINE));
        defaultSetting.put(KEY_RES_OUTLINE_COLOR, String.valueOf(DEF_RES_OUTLINE_COLOR));
        defaultSetting.put(KEY_RES_POSITION,      String.valueOf(DEF_RES_POSITION));
        defaultSetting.put(KEY_RES_WIDTH,         String.valueOf(DEF_RES_WIDTH));
        defaultSetting.put(KEY_RES_HEIGHT,        String.valueOf(DEF_RES_HEIGHT));
        defaultSetting.put(KEY_RES_BACKGROUND,    String.valueOf(DEF_RES_BACKGROUND));
        defaultSetting.put(KEY_RES_BACKGROUND_COLOR,String.valueOf(DEF_RES_BACKGROUND_COLOR));
        defaultSetting.put(KEY_RES_SCROLL,        String.valueOf(DEF_RES_SCROLL));
        defaultSetting.put(KEY_RES_TIME,          String.valueOf(DEF_RES_TIME));
        defaultSetting.put(KEY_RES_SOUND,         DEF_RES_SOUND);
        defaultSetting.put(KEY_RES_NG,            DEF_RES_NG);
        defaultSetting.put(KEY_CACHE,             String.valueOf(DEF_CACHE));
        defaultSetting.put(KEY_LOG,               String.valueOf(DEF_LOG));

        return defaultSetting;
    }

    /**
     * Reads peta.json relative to the working directory and merges it into the defaults.
     */
    static Setting load() {
        Path path = FileSystems.getDefault().getPath(FILE_NAME);

        Map<String, String> defaultSetting = getDefaultSetting();

        // Files.isReadable is also false for a missing file, so a first run gets plain defaults.
        if (Files.isReadable(path)) {
            try {
                byte[] bytes = Files.readAllBytes(path);
                String json = new String(bytes, CHARSET);
                Map<String, String> setting = JsonUtils.parse(json);

                // Only keys of the default map are taken, so unknown keys in the file are dropped,
                // and ver always keeps its default. Otherwise the exact key wins. A suffixed key
                // falls back to its unsuffixed twin, so a file with stamp_time 2000 and no
                // suffixed entry sets both keys to 2000. page_no2 and page_code2 fall back to
                // page_no and page_code, or else stay empty.
                for (String key: defaultSetting.keySet()) {
                    if (key.equals(KEY_VER)) {
                        // NOP
                    } else if (setting.containsKey(key)) {
                        // An exact key in the file wins even when its value is empty.
                        defaultSetting.put(key, setting.get(key));
                    } else if (key.endsWith(JAVA_SET_SUFFIX)) {
                        // Strips the suffix, so stamp_size_java becomes stamp_size.
                        String altKey = key.substring(0, key.length() - JAVA_SET_SUFFIX.length());

                        if (setting.containsKey(altKey)) {
                            defaultSetting.put(key, setting.get(altKey));
                        }
                    } else if (key.equals(KEY_PAGE_NO2) || key.equals(KEY_PAGE_CODE2)) {
                        // fall back to the key without the trailing "2"
                        defaultSetting.put(key, setting.getOrDefault(key.substring(0, key.length() - 1), defaultSetting.get(key)));
                    }
                }
            } catch (IOException e) {
                // A read failure only prints the trace, and the untouched defaults are used.
                e.printStackTrace();
            }
        }

        // The merged map becomes the live settings map.
        return new Setting(defaultSetting);
    }

    /**
     * Live map that every getter, set and document listener reads or writes.
     */
    private final Map<String, String> settings;

    Setting() {
        this(getDefaultSetting());
    }

    /**
     * The given map is used directly, so later changes through either reference show in both.
     */
    Setting(Map<String, String> settings) {
        this.settings = settings;
    }

    /**
     * A missing key reads as an empty string.
     */
    String get(String key) {
        return settings.getOrDefault(key, "");
    }

    /**
     * A missing key parses as 0, and an empty or non-numeric value makes Integer.valueOf throw
     * NumberFormatException. The value is parsed again on every call.
     */
    int getInt(String key) {
        return Integer.valueOf(settings.getOrDefault(key, "0"));
    }

    /**
     * Only "true", in any letter case, gives true. A missing key, an empty value or any other text
     * gives false.
     */
    boolean getBoolean(String key) {
        return Boolean.valueOf(settings.getOrDefault(key, "false"));
    }

    /**
     * Stores the String.valueOf form: 5 becomes "5", true becomes "true" and null becomes "null".
     */
    void set(String key, Object value) {
        settings.put(key, String.valueOf(value));
    }

    /**
     * Unlike has, this is false both for a missing key and for an empty value.
     */
    boolean contains(String key) {
        return !settings.getOrDefault(key, "").isEmpty();
    }

    /**
     * True for any present key, even one holding an empty string.
     */
    boolean has(String key) {
        return settings.containsKey(key);
    }

    /**
     * Writes the whole map to peta.json, replacing its earlier content.
     */
    void save() {
        Map<String, String> defaultSetting = getDefaultSetting();
        // Works on a copy, so dropping fixed keys leaves the in-memory settings intact. With
        // ws_url equal to DEF_WS_URL, the file lacks ws_url while get still returns it.
        Map<String, String> setting = new LinkedHashMap<>(settings);

        // The comparison is plain string equality, so any textual difference from the default
        // counts as changed and is saved.
        for (String key: FIXED_KEYS) {
            if (setting.containsKey(key) && setting.get(key).equals(defaultSetting.get(key))) {
                setting.remove(key);
            }
        }

        Path path = FileSystems.getDefault().getPath(FILE_NAME);
        // CREATE with TRUNCATE_EXISTING makes a new file or empties the old one, so no tail from a
        // longer earlier file remains.
        try (BufferedWriter writer = Files.newBufferedWriter(path, Charset.forName(CHARSET),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)
        ) {
            String json = JsonUtils.stringify(setting);

            writer.append(json);
            writer.flush();
        } catch (IOException e) {
            // A failure only prints the trace and leaves the map in memory as it was.
            e.printStackTrace();
        }
    }

    /**
     * Each call returns a new listener bound to key. Attached to a document, it mirrors that
     * document's full text into the key.
     */
    DocumentListener getDocumentListener(String key) {
        return new SettingDocumentListener(key);
    }

    /**
     * Same as above, but skips the writes CodeField makes while it puts up its mask.
     */
    DocumentListener getMaskDocumentListener(CodeField target, String key) {
        return new SettingMaskDocumentListener(target, key);
    }

    /**
     * Inner class so it can write into the enclosing settings map.
     */
    private class SettingDocumentListener implements DocumentListener {
        private final String key;

        private SettingDocumentListener(String key) {
            this.key = key;
        }

        /**
         * Stores the whole text from 0 to the length, so the value equals the document after the
         * edit whatever part changed. A BadLocationException leaves the stored value as it was.
         */
        private void updateSetting(Document document) {
            try {
                updateSetting(document.getText(0, document.getLength()));
            } catch (BadLocationException e) {
                // NOP
            }
        }

        private void updateSetting(String text) {
            settings.put(key, text);
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            updateSetting(e.getDocument());
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            updateSetting(e.getDocument());
        }

        /**
         * Attribute changes do not alter the text, so nothing is stored.
         */
        @Override
        public void changedUpdate(DocumentEvent e) {
            // NOP
        }
    }

    /**
     * Keeps the real code in settings while a CodeField is masked. setText on a non-editable field
     * first writes the real text, which is stored here. It then writes the mask with isSetMask
     * true, which both overrides ignore, so the key keeps the real text rather than the mask.
     */
    private class SettingMaskDocumentListener extends SettingDocumentListener {
        private final CodeField target;

        private SettingMaskDocumentListener(CodeField target, String key) {
            super(key);

            this.target = target;
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            // isSetMask is true only during CodeField.setMask's own write.
            if (! target.isSetMask()) {
                super.insertUpdate(e);
            }
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            if (! target.isSetMask()) {
                super.removeUpdate(e);
            }
        }
    }
}
