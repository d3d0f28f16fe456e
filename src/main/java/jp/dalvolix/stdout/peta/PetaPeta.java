/*
 * Swing control window that receives stamps (images, sometimes with a sound) from an HTTP polling
 * API, a binary WebSocket server or a bulletin-board thread, and shows each one inside the area
 * held by AreaWindow. Each source turns its input into tab-separated lines wrapped in
 * InputStreams. One single-thread scheduled pool drains them every 50 ms. It resolves files
 * through a local cache directory indexed by cache.json, applies the block lists and per-sender
 * limits, then opens stamp windows and plays sounds. The atomic flags apiConnecting, wsConnecting
 * and bbsConnecting decide which drain loop runs and when it stops, and setting stores every UI
 * change.
 */
package jp.dalvolix.stdout.peta;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.advanced.AdvancedPlayer;
import javazoom.jl.player.advanced.PlaybackEvent;
import javazoom.jl.player.advanced.PlaybackListener;

import jp.dalvolix.stdout.peta.bbs.Chat;
import jp.dalvolix.stdout.peta.bbs.Comment;
import jp.dalvolix.stdout.peta.bbs.Marquee;
import jp.dalvolix.stdout.peta.bbs.ShowAction;
import jp.dalvolix.stdout.peta.bbs.Stamp;

/**
 * The frame holds the settings tabs, the connection and receive state, and the cache handling; the
 * inner listener classes and Stamper share that state through the enclosing instance.
 */
public class PetaPeta extends JFrame {
	
	/**
	 * Sent in the User-Agent header of every HTTP request and shown faintly in the corner;
	 * showNewVersion compares it with the version a server reports.
	 */
	public final static String VERSION = "20221022";
	/**
	 * Prefix of the send-page URL shown after a WebSocket login; the account number and a trailing
	 * slash are appended to it.
	 */
	public final static String WS_SITE_URL = "https://ws-host.example/";
	
	/**
	 * Each binary WebSocket message starts with one of these codes as its first byte.
	 * WSListener.onBinary passes 16 to 19 on to wsStamp, while ONLINE, PAGE_TITLE and
	 * UPDATE_CACHES are the first bytes of messages this client sends.
	 */
	private final static short WS_CODE_NONE = 0;
	private final static short WS_CODE_ONLINE = 1;
	private final static short WS_CODE_STAMP_URL = 16;
	private final static short WS_CODE_STAMP_CACHE = 17;
	private final static short WS_CODE_STAMP_UP = 18;
	private final static short WS_CODE_STAMP_SOUND = 19;
	private final static short WS_CODE_CACHES = 32;
	private final static short WS_CODE_PAGE_TITLE = 49;
	private final static short WS_CODE_UPDATE_CACHES = 50;
	
	// MD5
	private final static byte HASH_BYTES = 16;
	
	// ウィンドウ部品間インターバル
	private final static int FIELD_H_MARGIN = 10;
	/**
	 * Pixel gaps used by every SpringLayout constraint: FIELD_V_MARGIN between rows,
	 * FIELD_LABEL_MARGIN between a label and its field, and the paddings against panel edges.
	 */
	private final static int FIELD_V_MARGIN = 12;
	private final static int FIELD_LABEL_MARGIN = 2;
	private final static int H_PADDING = 10;
	private final static int V_PADDING = 14;
	
	private final static String APP_NAME = "スタぺた";
	/**
	 * Combined with VERSION into a User-Agent of the form name/version Java by getConnection.
	 */
	private final static String APP_UA = "PetaPetaApp";
	
	/**
	 * Both paths are relative, so the JSON index and the cache directory live in the working
	 * directory of the process.
	 */
	private final static String CACHE_FILE = "cache.json";
	private final static String CACHE_DIR = "cache";

	/**
	 * Keys of stampBlocks: cache file names, cache titles (a URL or "upload:" plus a hash), sound
	 * file names and sender ids. The drain loops refuse a stamp that matches any of them.
	 */
	private final static String BLOCK_CACHE = "cache";
	private final static String BLOCK_KEY = "key";
	private final static String BLOCK_SOUND = "sound";
	private final static String BLOCK_USER = "user";
	
	/**
	 * Index 0 is served by the HTTP list API and index 1 by the WebSocket server; the index is
	 * saved as "server" and selects which saved number and code pair is shown.
	 */
	private final static String[] SERVERS = new String[]{"api-host.example", "ws-host.example"};
	
	/**
	 * regist() refuses a second attempt within 30 000 ms of the last one and returns null instead.
	 */
	private final static long REGIST_INTERVAL = 30L*1000L;
	
	/**
	 * Counted in drain-loop ticks. With a 50 ms fixed delay, 300 ticks last at least 15 seconds
	 * plus processing time; this is how long a sender's counter lives or how long a sender stays
	 * blocked.
	 */
	private final static int STAMPS_INTERVAL = 5*60;
	
	/*
	 * WebSocket
	 */
	private final static long WS_RECV_INTERVAL = 60L*1000L;
	/**
	 * WS_RECV_INTERVAL forces a list fetch every 60 s even while the update socket is open.
	 * WS_TEST_INTERVAL spaces reconnect attempts 15 minutes apart when it is down.
	 * WS_PING_INTERVAL sends a ping every 30 s to keep it open.
	 */
	private final static long WS_TEST_INTERVAL = 15L*60L*1000L;
	private final static long WS_PING_INTERVAL = 30L*1000L;
	
	/**
	 * Loaded from /imgs/ on the classpath by init and handed to the frame as window icons of
	 * several sizes.
	 */
	private final static String[] ICON_FILES = new String[]{
		"32.png", "64.png", "128.png"
	};
	
	/**
	 * Sets IPv6 preference, then on the event thread picks the Windows look and feel, else GTK,
	 * else the system one, and builds the frame from the saved settings. The constructor's
	 * IOException comes only from creating the cache directory, and it is reported with a dialog.
	 */
	public static void main(String[] args) {
		
		// Set before any networking class runs so name lookups prefer IPv6 addresses.
		System.setProperty("java.net.preferIPv6Addresses", "true");
		
		SwingUtilities.invokeLater(() -> {
			try {
				final List<String> cls = Arrays.stream(UIManager.getInstalledLookAndFeels())
						.map(info -> info.getClassName())
						.collect(Collectors.toList());
				if (cls.contains("com.sun.java.swing.plaf.windows.WindowsLookAndFeel")) {
					UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
				} else
				if (cls.contains("com.sun.java.swing.plaf.gtk.GTKLookAndFeel")) {
					UIManager.setLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");
				} else {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				}
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
				e.printStackTrace();
			}
			try {
				// The constructor has already made the frame visible; this call then centres it on
				// screen.
				new PetaPeta(Setting.load()).setLocationRelativeTo(null);
			} catch (IOException e) {
				JOptionPane.showMessageDialog(null, "キャッシュ用フォルダが作成できませんでした", APP_NAME, JOptionPane.ERROR_MESSAGE);
			}
		});
	}
	
	private final static char[] hexCode = "0123456789ABCDEF".toCharArray();
	/**
	 * Upper-case hex, two characters per byte. The mask after the shift drops sign extension, so
	 * byte -1 (0xFF) gives "FF" rather than an index error; the cache uses this form for MD5 file
	 * names.
	 */
	private static String printHexBinary(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length*2);
		for (byte b : bytes) {
			sb.append(hexCode[(b >> 4) & 0xF]);
			sb.append(hexCode[(b & 0xF)]);
		}
		return sb.toString();
	}

	/**
	 * Unpacks an RGBA int with red in the top byte, which is not Java's ARGB order; 0xFF000080
	 * gives red 255, green 0, blue 0, alpha 128. color2Int packs the same layout so saved colours
	 * round-trip.
	 */
	private static Color int2Color(int col) {
		return new Color(
			(col & 0xFF000000) >>> 24,	// 赤
			(col & 0xFF0000) >>> 16, 	// 緑
			(col & 0xFF00) >>> 8, 		// 青
			(col & 0xFF));				// 不透明度
	}
	private static int color2Int(Color color) {
		return ((color.getRed() << 24) | (color.getGreen() << 16) | (color.getBlue() << 8) | color.getAlpha());
	}

	/**
	 * Transparent window that bounds where stamps appear; it is created after init because its
	 * listeners and the settings tabs refer to it.
	 */
	private final AreaWindow stampAreaWindow;		// エリア・ウィンドウ
	private Setting setting;						// 設定情報
	
	/**
	 * Notification sound picked on the basic tab, or null for none; notifySoundGain is the
	 * -100..100 slider value that playSound maps onto the clip's gain range.
	 */
	private File notifySoundFile;
	private int notifySoundGain;
	
	/**
	 * Copies of the stamp controls, written by their listeners on the event thread and read by the
	 * receive thread for each stamp; the Setting defaults apply until createStampSettingComponents
	 * loads saved values.
	 */
	private int stampOpacity = Setting.DEF_STAMP_OPACITY;				// 不透明度
	private int stampMax = Setting.DEF_STAMP_MAX;						// 最大連続表示数
	private int stampTime = Setting.DEF_STAMP_TIME;						// 表示時間
	private int stampSize = Setting.DEF_STAMP_SIZE;						// 画像サイズ
	private boolean stampSound = Setting.DEF_STAMP_SOUND == 1;			// 音を再生する
	private int stampSoundLen = Setting.DEF_STAMP_SOUND_LEN;			// 最大再生秒数
	private float stampSoundVol = (float) Setting.DEF_STAMP_SOUND_VOL;	// 音量
	
	/**
	 * cacheLimit caps the number of files kept in the cache directory; logLimit caps the rows kept
	 * in the history table.
	 */
	private int cacheLimit = Setting.DEF_CACHE;
	private int logLimit = Setting.DEF_LOG;
	
	/*
	 * メインスレッド用
	 */
	private AtomicBoolean apiConnecting = new AtomicBoolean(false);
	/**
	 * List URL with account and session built by stampRecv; the API drain loop fetches it whenever
	 * an update is due.
	 */
	private volatile String apiUrl = null;
	/**
	 * -1 means no account is logged in; logout only calls the server when this and sessionId are
	 * both set, and then resets them.
	 */
	private volatile int pageNo = -1;
	/**
	 * Session id from an HTTP login, sent with list, download, update and logout calls.
	 */
	private volatile String sessionId = null;

	/**
	 * 掲示板入力
	 */
	private AtomicBoolean bbsConnecting = new AtomicBoolean(false);
	/**
	 * Board stamp batches, filled by the board pool and drained by whichever receive loop is
	 * running; the concurrent queue lets the two threads share it without locks.
	 */
	private Queue<InputStream> bbsStampQueue = new ConcurrentLinkedQueue<>();
	/**
	 * Current board reader, replaced when the board checkbox is turned on and cleared when it is
	 * turned off; the board task copies it into a local before use.
	 */
	private volatile BbsReader bbsReader = null;
	/**
	 * NG words filtering the replies shown on screen; they are also stored tab-joined under
	 * "res_ng", which is why tabs are replaced in new words.
	 */
	private final List<String> bbsNGWords = new LinkedList<>();
	/**
	 * True while a reply display style other than "none" is chosen; only then does the board task
	 * build reply lists for showRes.
	 */
	private volatile boolean bbsResReading = false;
	
	/*
	 * リモート更新用（WebSocket：一方向）
	 */
	private WebSocket updateWebSocket;
	/**
	 * True while the update socket is open. The API loop then fetches on a push or every 60 s, and
	 * otherwise falls back to the configured interval and retries the socket.
	 */
	private AtomicBoolean wsUpdateEnable = new AtomicBoolean(false);
	/**
	 * Set by WSUpdateListener when the server pushes an update; the API loop clears it after
	 * scheduling a fetch.
	 */
	private AtomicBoolean forceReload = new AtomicBoolean(false);

	/*
	 * WebSocket用
	 */
	private AtomicBoolean wsConnecting = new AtomicBoolean(false);
	/**
	 * Cleared by WSListener.onClose; set when wsLogin returns a socket.
	 */
	private AtomicBoolean wsEnable = new AtomicBoolean(false);
	private WebSocket webSocket;
	/**
	 * Filled by wsStamp on the WebSocket's own thread and drained by the WebSocket receive loop.
	 */
	private Queue<InputStream> wsStampQueue = new ConcurrentLinkedQueue<>();

	/**
	 * Reply display built by the style combo; it is closed before a new one replaces it.
	 */
	private ShowAction showRes = null;		// レス取得反応

	/**
	 * Time of the last HTTP registration attempt, used for the 30 s throttle in regist().
	 */
	private long registTime = -1;
	
	/* stamp history */
	private final List<String[]> history = new LinkedList<>(); 
	/**
	 * Rows are the arrays in history: cache name, key, sound name, sender, date and a hidden-flag
	 * string. The model shows only the first four columns.
	 */
	private AbstractTableModel historyTableModel;

	/* stamp block */
	private final Map<String, Set<String>> stampBlocks = new ConcurrentHashMap<>(3);

	// 受信スレッド
	private ScheduledThreadPoolExecutor recvThreadPool;
	/**
	 * Board polling runs on its own pool so its fetch period does not slow the 50 ms drain loop.
	 */
	private ScheduledThreadPoolExecutor bbsThreadPool;
	
	/**
	 * Runs blocking mp3 playback so playSound can return while the file plays.
	 */
	private ExecutorService playerThreadPool = Executors.newCachedThreadPool();
	
	/**
	 * Relative "cache" directory holding downloaded images and sounds named by hash, plus
	 * temporary files while they are written.
	 */
	private final Path cachePath;
	
	@SuppressWarnings("serial")
	public PetaPeta(Setting setting) throws IOException {
		super();
		this.setting = setting;
		
		cachePath = FileSystems.getDefault().getPath(CACHE_DIR);
		if (!Files.isDirectory(cachePath)) {
			Files.createDirectories(cachePath);
		}
		init();
		
		stampAreaWindow = new AreaWindow(this);
		createComponents();
		
		loadSetting(setting);
		
		setVisible(true);
		stampAreaWindow.setVisible(true);
	}

	/**
	 * Sets the frame basics and creates the four block sets. The sets must exist before a drain
	 * loop or the history popup calls get on them, and they are synchronized because both the
	 * event thread and the receive thread use them.
	 */
	private void init() {
		setTitle(APP_NAME);
		setType(Type.NORMAL);

		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		
		setLocationByPlatform(true);
		
		final List<Image> icons = new ArrayList<>(ICON_FILES.length);
		for (String file : ICON_FILES) {
			try {
				icons.add(ImageIO.read(getClass().getResourceAsStream("/imgs/"+file)));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setIconImages(icons);
		
		// On close, receive pools are killed before logout so no tick runs against a cleared
		// session, and settings are saved last.
		addWindowListener(new WindowAdapter() {
			
			@Override
			public void windowClosing(WindowEvent e) {
				killStampRecv();
				logout(false);
				PetaPeta.this.setting.save();
			}
			
		});

		setSize(new Dimension(500, 750));
		
		stampBlocks.put(BLOCK_CACHE, Collections.synchronizedSet(new HashSet<>()));
		stampBlocks.put(BLOCK_KEY, Collections.synchronizedSet(new HashSet<>()));
		stampBlocks.put(BLOCK_SOUND, Collections.synchronizedSet(new HashSet<>()));
		stampBlocks.put(BLOCK_USER, Collections.synchronizedSet(new HashSet<>()));
	}

	/**
	 * An empty value keeps the field default; any other value must be an integer, because
	 * Integer.parseInt throws on anything else.
	 */
	private void loadSetting(Setting setting) {
		String cacheLimitStr = setting.get("cache");
		if (!cacheLimitStr.isEmpty()) {
			cacheLimit = Integer.parseInt(cacheLimitStr);
		}
		String logLimitStr = setting.get("log");
		if (!logLimitStr.isEmpty()) {
			logLimit = Integer.parseInt(logLimitStr);
		}
	}

	/**
	 * Builds the extension filter from the formats javax.sound reports it can read and returns the
	 * chosen file, or null when the dialog is cancelled or closed.
	 */
	private File showSoundFileChooser() {
		AudioFileFormat.Type[] types = AudioSystem.getAudioFileTypes();
		String[] exts = new String[types.length];
		for (int i=0; i<types.length; i++) {
			exts[i] = types[i].getExtension();
		}
		final JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileFilter(new FileNameExtensionFilter("サウンドファイル", exts));
		final int selected = fileChooser.showOpenDialog(this);
		if (selected == JFileChooser.APPROVE_OPTION) {
			return fileChooser.getSelectedFile();
		} else {
			return null;
		}
	}
	
	/**
	 * ウィンドウ部品(Component)生成
	 */
	private void createComponents() {
		// The frame uses a SpringLayout in which the tabbed pane fills the content pane and the
		// version labels float over its top-right corner.
		final SpringLayout mainLayout = new SpringLayout();
		setLayout(mainLayout);
		
		final Container mainCP = getContentPane();
		
		final JLabel newVersionLabel = new JLabel("");
		newVersionLabel.setForeground(new Color(255, 0, 0, 128));
		newVersionLabel.setFont(newVersionLabel.getFont().deriveFont(newVersionLabel.getFont().getSize2D()*.8F));
		// Added at index 0 on purpose: showNewVersion finds this label as component 0 of the
		// content pane.
		mainCP.add(newVersionLabel, 0);
		newVersionLabel.setVisible(false);
		final JLabel versionLabel = new JLabel(VERSION);
		final Color versionColor = versionLabel.getForeground();
		versionLabel.setForeground(new Color(versionColor.getRed(), versionColor.getGreen(), versionColor.getBlue(), 64));
		versionLabel.setFont(versionLabel.getFont().deriveFont(versionLabel.getFont().getSize2D()*.8F));
		mainCP.add(versionLabel);
		
		// タブ・コンポーネント
		final JTabbedPane mainTP = new JTabbedPane();
		mainLayout.putConstraint(SpringLayout.NORTH, mainTP, 0, SpringLayout.NORTH, mainCP);
		mainLayout.putConstraint(SpringLayout.SOUTH, mainTP, 0, SpringLayout.SOUTH, mainCP);
		mainLayout.putConstraint(SpringLayout.EAST, mainTP, 0, SpringLayout.EAST, mainCP);
		mainLayout.putConstraint(SpringLayout.WEST, mainTP, 0, SpringLayout.WEST, mainCP);
		mainCP.add(mainTP);
		
		mainLayout.putConstraint(SpringLayout.NORTH, versionLabel, 0, SpringLayout.NORTH, mainTP);
		mainLayout.putConstraint(SpringLayout.EAST, versionLabel, 0, SpringLayout.EAST, mainCP);
		
		mainLayout.putConstraint(SpringLayout.NORTH, newVersionLabel, 0, SpringLayout.SOUTH, versionLabel);
		mainLayout.putConstraint(SpringLayout.EAST, newVersionLabel, 0, SpringLayout.EAST, mainCP);

		// 基本設定タブ
		final SpringLayout spLayout = new SpringLayout();
		final JPanel settingsPanel = new JPanel(spLayout);
		// Each builder returns its bottom component, and the next one anchors its first row below
		// it; the order is account, area, stamp settings, then history, which stretches to the
		// bottom.
		createHistoryComponents(
				settingsPanel, spLayout, createStampSettingComponents(
					settingsPanel, spLayout, createAreaSettingComponents(
						settingsPanel, spLayout, createAccountComponents(
							settingsPanel, spLayout)
					)
				)
		);
		// A preferred width of 0 with horizontal scrolling disabled makes the panel take the
		// viewport width, while the height follows the frame height set in init.
		settingsPanel.setPreferredSize(new Dimension(0, getHeight()));
		mainTP.addTab("基本設定", new JScrollPane(settingsPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
		
		final SpringLayout bbsLayout = new SpringLayout();
		final JPanel bbsPanel = new JPanel(bbsLayout);
		final JScrollPane bbsScroll = new JScrollPane(bbsPanel);
		createBbsSettingComponents(bbsPanel, bbsLayout);
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// Runs once the window is shown, when the board panel has a real size; its
				// preferred size is fixed 20 px narrower and 100 px shorter than that first
				// layout.
				bbsPanel.setPreferredSize(new Dimension((int)bbsPanel.getSize().getWidth()-20, (int)bbsPanel.getSize().getHeight()-100));
			}
		});
		mainTP.addTab("掲示板", bbsScroll);
	}
	
	/**
	 * Builds the board tab: thread URL, auto-change threshold, poll interval, reply display
	 * options, NG words and a connection log. It also wires the checkbox that starts and stops
	 * board reading. The return value is always null and createComponents ignores it.
	 */
	private JComponent createBbsSettingComponents(Container panel, SpringLayout mainLayout) {
		final JCheckBox bbsCheckBox = new JCheckBox("使用する");
		bbsCheckBox.setToolTipText("掲示板に書き込まれた画像URLをスタンプとして表示します");
		// 一番上のコンポーネント
		mainLayout.putConstraint(SpringLayout.NORTH, bbsCheckBox, V_PADDING, SpringLayout.NORTH, panel);
		mainLayout.putConstraint(SpringLayout.WEST, bbsCheckBox, H_PADDING, SpringLayout.WEST, panel);
		panel.add(bbsCheckBox);

		final JLabel bbsThreadLabel = new JLabel("スレッドURL:");
		mainLayout.putConstraint(SpringLayout.NORTH, bbsThreadLabel, FIELD_V_MARGIN, SpringLayout.SOUTH, bbsCheckBox);
		mainLayout.putConstraint(SpringLayout.WEST, bbsThreadLabel, H_PADDING, SpringLayout.WEST, panel);
		panel.add(bbsThreadLabel);
		final JTextField bbsThreadField = new JTextField(setting.get("bbs_url_java"));
		// Edits to the thread URL are handed to setting under "bbs_url_java"; the field becomes
		// read-only while reading is on.
		bbsThreadField.getDocument().addDocumentListener(setting.getDocumentListener("bbs_url_java"));
		mainLayout.putConstraint(SpringLayout.BASELINE, bbsThreadField, 0, SpringLayout.BASELINE, bbsThreadLabel);
		mainLayout.putConstraint(SpringLayout.WEST, bbsThreadField, FIELD_LABEL_MARGIN, SpringLayout.EAST, bbsThreadLabel);
		mainLayout.putConstraint(SpringLayout.EAST, bbsThreadField, -H_PADDING, SpringLayout.EAST, panel);
		panel.add(bbsThreadField);

		final JLabel bbsChangeLabel = new JLabel("スレッド自動変更:");
		mainLayout.putConstraint(SpringLayout.NORTH, bbsChangeLabel, FIELD_V_MARGIN, SpringLayout.SOUTH, bbsThreadField);
		mainLayout.putConstraint(SpringLayout.WEST, bbsChangeLabel, H_PADDING, SpringLayout.WEST, panel);
		panel.add(bbsChangeLabel);
		// The saved threshold must parse as an integer; the spinner allows 0 up to
		// Integer.MAX_VALUE.
		final JSpinner bbsChangeSpinner = new JSpinner(new SpinnerNumberModel(Integer.valueOf(setting.get("bbs_res_java")).intValue(), 0, Integer.MAX_VALUE, 1));
		bbsChangeSpinner.setToolTipText("設定したレス数に達すると次のスレッドを検索し移行します");
		Dimension bbsChangeSpinnerSize = bbsChangeSpinner.getPreferredSize();
		bbsChangeSpinnerSize.width /= 2;
		bbsChangeSpinner.setPreferredSize(bbsChangeSpinnerSize);
		mainLayout.putConstraint(SpringLayout.BASELINE, bbsChangeSpinner, 0, SpringLayout.BASELINE, bbsChangeLabel);
		mainLayout.putConstraint(SpringLayout.WEST, bbsChangeSpinner, FIELD_LABEL_MARGIN, SpringLayout.EAST, bbsChangeLabel);
		panel.add(bbsChangeSpinner);
		// Saves the new threshold and passes it to the live reader at once, so a running session
		// picks up the change without a restart.
		bbsChangeSpinner.addChangeListener(e -> {
			setting.set("bbs_res_java", String.valueOf(((Integer)bbsChangeSpinner.getValue()).intValue()));
			if (bbsReader != null) {
				bbsReader.setRes(((Integer)bbsChangeSpinner.getValue()).intValue());
			}
		});
		final JLabel resLabel = new JLabel("レス");
		resLabel.setFont(resLabel.getFont().deriveFont(resLabel.getFont().getSize2D()*.8F));
		mainLayout.putConstraint(SpringLayout.BASELINE, resLabel, 0, SpringLayout.BASELINE, bbsChangeSpinner);
		mainLayout.putConstraint(SpringLayout.WEST, resLabel, 1, SpringLayout.EAST, bbsChangeSpinner);
		panel.add(resLabel);
		
		final JLabel bbsIntervalLabel = new JLabel("取得間隔:");
		mainLayout.putConstraint(SpringLayout.NORTH, bbsIntervalLabel, FIELD_V_MARGIN, SpringLayout.SOUTH, bbsChangeLabel);
		mainLayout.putConstraint(SpringLayout.WEST, bbsIntervalLabel, H_PADDING, SpringLayout.WEST, panel);
		panel.add(bbsIntervalLabel);
		// Poll interval in seconds, 1 to 3600; it is converted to milliseconds when the pool is
		// scheduled.
		final JSpinner bbsIntervalSpinner = new JSpinner(new SpinnerNumberModel(Integer.valueOf(setting.get("bbs_interval_java")).intValue(), 1, 3600, 1));
		mainLayout.putConstraint(SpringLayout.BASELINE, bbsIntervalSpinner, 0, SpringLayout.BASELINE, bbsIntervalLabel);
		mainLayout.putConstraint(SpringLayout.WEST, bbsIntervalSpinner, FIELD_LABEL_MARGIN, SpringLayout.EAST, bbsIntervalLabel);
		panel.add(bbsIntervalSpinner);
		// Changing the interval reschedules board polling with the new period; bbsStampRecv does
		// nothing while reading is off.
		bbsIntervalSpinner.addChangeListener(e -> {
			int interval = ((Integer)bbsIntervalSpinner.getValue()).intValue();
			setting.set("bbs_interval_java", String.valueOf(interval));
			bbsStampRecv(bbsThreadField, interval*1000);
		});
		final JLabel secLabel = new JLabel("秒");
		secLabel.setFont(secLabel.getFont().deriveFont(secLabel.getFont().getSize2D()*.8F));
		mainLayout.putConstraint(SpringLayout.BASELINE, secLabel, 0, SpringLayout.BASELINE, bbsIntervalSpinner);
		mainLayout.putConstraint(SpringLayout.WEST, secLabel, 1, SpringLayout.EAST, bbsIntervalSpinner);
		panel.add(secLabel);
		
		final SpringLayout resLayout = new SpringLayout();
		final JPanel visibleResPanel = new JPanel(resLayout);
		visibleResPanel.setBorder(new TitledBorder("レス表示"));
		mainLayout.putConstraint(SpringLayout.NORTH, visibleResPanel, V_PADDING, SpringLayout.SOUTH, bbsIntervalSpinner);
		mainLayout.putConstraint(SpringLayout.WEST, visibleResPanel, H_PADDING, SpringLayout.WEST, panel);
		mainLayout.putConstraint(SpringLayout.EAST, visibleResPanel, -H_PADDING, SpringLayout.EAST, panel);
		panel.add(visibleResPanel);
		
		// レス表示スタイル
		final JComboBox<String> resStyleCombo = new JComboBox<>(new String[]{"表示しない", "スタンプ", "チャット", "コメント", "マーキー"});
		resLayout.putConstraint(SpringLayout.NORTH, resStyleCombo, V_PADDING, SpringLayout.NORTH, visibleResPanel);
		resLayout.putConstraint(SpringLayout.WEST, resStyleCombo, H_PADDING, SpringLayout.WEST, visibleResPanel);
		visibleResPanel.add(resStyleCombo);
		final JButton resTestButton = new JButton("テスト");
		resLayout.putConstraint(SpringLayout.BASELINE, resTestButton, 0, SpringLayout.BASELINE, resStyleCombo);
		resLayout.putConstraint(SpringLayout.WEST, resTestButton, H_PADDING, SpringLayout.EAST, resStyleCombo);
		visibleResPanel.add(resTestButton);
		
		final JLabel resFontLabel = new JLabel("フォント:");
		resLayout.putConstraint(SpringLayout.NORTH, resFontLabel, V_PADDING, SpringLayout.SOUTH, resStyleCombo);
		resLayout.putConstraint(SpringLayout.WEST, resFontLabel, H_PADDING, SpringLayout.WEST, visibleResPanel);
		visibleResPanel.add(resFontLabel);
		// Lists every font family on this machine; a saved font not installed here leaves the
		// combo on its first entry.
		final JComboBox<String> resFontCombo = new JComboBox<>(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		resFontCombo.setSelectedItem(setting.get("res_font"));
		resLayout.putConstraint(SpringLayout.BASELINE, resFontCombo, 0, SpringLayout.BASELINE, resFontLabel);
		resLayout.putConstraint(SpringLayout.WEST, resFontCombo, FIELD_LABEL_MARGIN, SpringLayout.EAST, resFontLabel);
		visibleResPanel.add(resFontCombo);
		
		final JLabel resFontSizeLabel = new JLabel("文字サイズ:");
		resLayout.putConstraint(SpringLayout.NORTH, resFontSizeLabel, FIELD_V_MARGIN, SpringLayout.SOUTH, resFontCombo);
		resLayout.putConstraint(SpringLayout.WEST, resFontSizeLabel, H_PADDING, SpringLayout.WEST, visibleResPanel);
		visibleResPanel.add(resFontSizeLabel);
		final JSpinner resFontSizeSpinner = new JSpinner(new SpinnerNumberModel(setting.getInt("res_font_size"), 1, 999, 1));
		resLayout.putConstraint(SpringLayout.BASELINE, resFontSizeSpinner, 0, SpringLayout.BASELINE, resFontSizeLabel);
		resLayout.putConstraint(SpringLayout.WEST, resFontSizeSpinner, FIELD_LABEL_MARGIN, SpringLayout.EAST, resFontSizeLabel);
		visibleResPanel.add(resFontSizeSpinner);
		
		final JLabel resFontColorLabel = new JLabel("文字色:");
		resLayout.putConstraint(SpringLayout.BASELINE, resFontColorLabel, 0, SpringLayout.BASELINE, resFontSizeLabel);
		resLayout.putConstraint(SpringLayout.WEST, resFontColorLabel, H_PADDING, SpringLayout.EAST, resFontSizeSpinner);
		visibleResPanel.add(resFontColorLabel);
		final JButton resFontColorButton = new JButton("色選択");
		// The button's foreground holds the chosen colour, decoded from the saved RGBA int; the
		// colour dialog writes back into the same foreground.
		resFontColorButton.setForeground(int2Color(setting.getInt("res_font_color")));
		resLayout.putConstraint(SpringLayout.BASELINE, resFontColorButton, 0, SpringLayout.BASELINE, resFontColorLabel);
		resLayout.putConstraint(SpringLayout.WEST, resFontColorButton, FIELD_LABEL_MARGIN, SpringLayout.EAST, resFontColorLabel);
		visibleResPanel.add(resFontColorButton);

		final JCheckBox resOutlineCheckBox = new JCheckBox("縁取り:");
		resOutlineCheckBox.setSelected(setting.getBoolean("res_outline"));
		resLayout.putConstraint(SpringLayout.BASELINE, resOutlineCheckBox, 0, SpringLayout.BASELINE, resFontColorLabel);
		resLayout.putConstraint(SpringLayout.WEST, resOutlineCheckBox, H_PADDING, SpringLayout.EAST, resFontColorButton);
		visibleResPanel.add(resOutlineCheckBox);
		resOutlineCheckBox.addActionListener(e -> {
			setting.set("res_outline", resOutlineCheckBox.isSelected());
		});
		final JButton resOutlineColorButton = new JButton("色選択");
		resOutlineColorButton.setForeground(int2Color(setting.getInt("res_outline_color")));
		resLayout.putConstraint(SpringLayout.BASELINE, resOutlineColorButton, 0, SpringLayout.BASELINE, resFontColorLabel);
		resLayout.putConstraint(SpringLayout.WEST, resOutlineColorButton, FIELD_LABEL_MARGIN, SpringLayout.EAST, resOutlineCheckBox);
		visibleResPanel.add(resOutlineColorButton);
		
		final JLabel resPositionLabel = new JLabel("位置:");
		resLayout.putConstraint(SpringLayout.NORTH, resPositionLabel, FIELD_V_MARGIN, SpringLayout.SOUTH, resOutlineColorButton);
		resLayout.putConstraint(SpringLayout.WEST, resPositionLabel, H_PADDING, SpringLayout.WEST, visibleResPanel);
		visibleResPanel.add(resPositionLabel);
		final JComboBox<String> resPositionCombo = new JComboBox<>(new String[] {"上", "右", "下", "左"});
		// The position index 0 to 3 matches the four combo entries, so a saved value outside that
		// range would fail here.
		resPositionCombo.setSelectedIndex(setting.getInt("res_position"));
		resLayout.putConstraint(SpringLayout.BASELINE, resPositionCombo, 0, SpringLayout.BASELINE, resPositionLabel);
		resLayout.putConstraint(SpringLayout.WEST, resPositionCombo, FIELD_LABEL_MARGIN, SpringLayout.EAST, resPositionLabel);
		visibleResPanel.add(resPositionCombo);
		resPositionCombo.addActionListener(e -> {
			setting.set("res_position", resPositionCombo.getSelectedIndex());
		});
		
		final JLabel resWidthLabel = new JLabel("横幅:");
		resLayout.putConstraint(SpringLayout.BASELINE, resWidthLabel, 0, SpringLayout.BASELINE, resPositionLabel);
		resLayout.putConstraint(SpringLayout.WEST, resWidthLabel, H_PADDING, SpringLayout.EAST, resPositionCombo);
		visibleResPanel.add(resWidthLabel);
		final JSpinner resWidthSpinner = new JSpinner(new SpinnerNumberModel(setting.getInt("res_width"), 1, 9999, 1));
		resLayout.putConstraint(SpringLayout.BASELINE, resWidthSpinner, 0, SpringLayout.BASELINE, resWidthLabel);
		resLayout.putConstraint(SpringLayout.WEST, resWidthSpinner, FIELD_LABEL_MARGIN, SpringLayout.EAST, resWidthLabel);
		visibleResPanel.add(resWidthSpinner);
		resWidthSpinner.addChangeListener(e -> {
			setting.set("res_width", resWidthSpinner.getValue());
		});
		final JLabel resHeightLabel = new JLabel("高さ:");
		resLayout.putConstraint(SpringLayout.BASELINE, resHeightLabel, 0, SpringLayout.BASELINE, resPositionLabel);
		resLayout.putConstraint(SpringLayout.WEST, resHeightLabel, H_PADDING, SpringLayout.EAST, resWidthSpinner);
		visibleResPanel.add(resHeightLabel);
		final JSpinner resHeightSpinner = new JSpinner(new SpinnerNumberModel(setting.getInt("res_height"), 1, 9999, 1));
		resLayout.putConstraint(SpringLayout.BASELINE, resHeightSpinner, 0, SpringLayout.BASELINE, resHeightLabel);
		resLayout.putConstraint(SpringLayout.WEST, resHeightSpinner, FIELD_LABEL_MARGIN, SpringLayout.EAST, resHeightLabel);
		visibleResPanel.add(resHeightSpinner);
		resHeightSpinner.addChangeListener(e -> {
			setting.set("res_height", resHeightSpinner.getValue());
		});
		
		final JCheckBox resBgCheckBox = new JCheckBox("背景:");
		resBgCheckBox.setSelected(setting.getBoolean("res_bg"));
		resLayout.putConstraint(SpringLayout.WEST, resBgCheckBox, H_PADDING, SpringLayout.WEST, visibleResPanel);
		visibleResPanel.add(resBgCheckBox);
		resBgCheckBox.addActionListener(e -> {
			setting.set("res_bg", resBgCheckBox.isSelected());
		});
		final JButton resBgColorButton = new JButton("色選択");
		resBgColorButton.setForeground(int2Color(setting.getInt("res_bg_color")));
		resLayout.putConstraint(SpringLayout.WEST, resBgColorButton, FIELD_LABEL_MARGIN, SpringLayout.EAST, resBgCheckBox);
		visibleResPanel.add(resBgColorButton);
		final JLabel resScrollLabel = new JLabel("最新:");
		resLayout.putConstraint(SpringLayout.WEST, resScrollLabel, H_PADDING, SpringLayout.EAST, resBgColorButton);
		visibleResPanel.add(resScrollLabel);
		final JComboBox<String> resScrollCombo = new JComboBox<>(new String[] {"下部", "上部"});
		resScrollCombo.setSelectedIndex(setting.getInt("res_scroll"));
		resLayout.putConstraint(SpringLayout.WEST, resScrollCombo, FIELD_LABEL_MARGIN, SpringLayout.EAST, resScrollLabel);
		visibleResPanel.add(resScrollCombo);
		resScrollCombo.addActionListener(e -> {
			setting.set("res_scroll", resScrollCombo.getSelectedIndex());
		});

		final JLabel displayTimeLabel = new JLabel("表示時間:");
		resLayout.putConstraint(SpringLayout.WEST, displayTimeLabel, H_PADDING, SpringLayout.EAST, resScrollCombo);
		visibleResPanel.add(displayTimeLabel);
		// Display-time slider 100 to 1000; the stamp display below multiplies it by 10 to 25 to
		// get milliseconds.
		final JSlider displayTimeSlider = new JSlider(100, 1000, setting.getInt("res_time"));
		displayTimeSlider.setPaintLabels(false);
		displayTimeSlider.setPaintTicks(false);
		displayTimeSlider.setPaintTrack(true);
		resLayout.putConstraint(SpringLayout.NORTH, displayTimeSlider, FIELD_V_MARGIN, SpringLayout.SOUTH, resPositionLabel);
		resLayout.putConstraint(SpringLayout.WEST, displayTimeSlider, FIELD_LABEL_MARGIN, SpringLayout.EAST, displayTimeLabel);
		resLayout.putConstraint(SpringLayout.EAST, displayTimeSlider, -H_PADDING, SpringLayout.EAST, visibleResPanel);
		visibleResPanel.add(displayTimeSlider);
		displayTimeSlider.addChangeListener(e -> {
			setting.set("res_time", displayTimeSlider.getValue());
		});
		
		resLayout.putConstraint(SpringLayout.NORTH, resBgColorButton, 0, SpringLayout.NORTH, displayTimeSlider);
		resLayout.putConstraint(SpringLayout.BASELINE, resBgCheckBox, 0, SpringLayout.BASELINE, resBgColorButton);
		resLayout.putConstraint(SpringLayout.BASELINE, resScrollLabel, 0, SpringLayout.BASELINE, resBgColorButton);
		resLayout.putConstraint(SpringLayout.BASELINE, resScrollCombo, 0, SpringLayout.BASELINE, resScrollLabel);
		resLayout.putConstraint(SpringLayout.VERTICAL_CENTER, displayTimeLabel, 0, SpringLayout.VERTICAL_CENTER, displayTimeSlider);

		final JLabel resSoundLabel = new JLabel("通知音:");
		resLayout.putConstraint(SpringLayout.NORTH, resSoundLabel, FIELD_V_MARGIN, SpringLayout.SOUTH, displayTimeSlider);
		resLayout.putConstraint(SpringLayout.WEST, resSoundLabel, H_PADDING, SpringLayout.WEST, visibleResPanel);
		visibleResPanel.add(resSoundLabel);
		final JButton resSoundClearButton = new JButton("取り消し");
		resLayout.putConstraint(SpringLayout.BASELINE, resSoundClearButton, 0, SpringLayout.BASELINE, resSoundLabel);
		resLayout.putConstraint(SpringLayout.EAST, resSoundClearButton, -H_PADDING, SpringLayout.EAST, visibleResPanel);
		visibleResPanel.add(resSoundClearButton);
		final JButton resSoundOpenButton = new JButton("開く");
		resLayout.putConstraint(SpringLayout.BASELINE, resSoundOpenButton, 0, SpringLayout.BASELINE, resSoundLabel);
		resLayout.putConstraint(SpringLayout.EAST, resSoundOpenButton, -H_PADDING, SpringLayout.WEST, resSoundClearButton);
		visibleResPanel.add(resSoundOpenButton);
		// Read-only; only the open and clear buttons change it, and the attached listener stores
		// the path under "res_sound".
		final JTextField resSoundField = new JTextField(setting.get("res_sound"));
		resSoundField.setEditable(false);
		resSoundField.getDocument().addDocumentListener(setting.getDocumentListener("res_sound"));
		resLayout.putConstraint(SpringLayout.BASELINE, resSoundField, 0, SpringLayout.BASELINE, resSoundLabel);
		resLayout.putConstraint(SpringLayout.WEST, resSoundField, FIELD_LABEL_MARGIN, SpringLayout.EAST, resSoundLabel);
		resLayout.putConstraint(SpringLayout.EAST, resSoundField, -H_PADDING, SpringLayout.WEST, resSoundOpenButton);
		visibleResPanel.add(resSoundField);
		resSoundOpenButton.addActionListener(e -> {
			final File f = showSoundFileChooser();
			if (f != null) {
				resSoundField.setText(f.getAbsolutePath());
			}
		});
		resSoundClearButton.addActionListener(e -> {
			resSoundField.setText("");
		});

		final JLabel resNgLabel = new JLabel("NGワード:");
		resLayout.putConstraint(SpringLayout.NORTH, resNgLabel, FIELD_V_MARGIN, SpringLayout.SOUTH, resSoundOpenButton);
		resLayout.putConstraint(SpringLayout.WEST, resNgLabel, H_PADDING, SpringLayout.WEST, visibleResPanel);
		visibleResPanel.add(resNgLabel);
		final JComboBox<String> resNgCombo = new JComboBox<>();
		resNgCombo.setEditable(true);
		resLayout.putConstraint(SpringLayout.BASELINE, resNgCombo, 0, SpringLayout.BASELINE, resNgLabel);
		resLayout.putConstraint(SpringLayout.WEST, resNgCombo, H_PADDING, SpringLayout.EAST, resNgLabel);
		visibleResPanel.add(resNgCombo);
		// NG words are stored tab-joined; empty pieces, such as the one split from an empty
		// setting, are skipped.
		for (String ngWord : setting.get("res_ng").split("\t")) {
			if (!ngWord.isEmpty()) {
				resNgCombo.addItem(ngWord);
				bbsNGWords.add(ngWord);
			}
		}
		final JButton resNgAddButton = new JButton("追加");
		resLayout.putConstraint(SpringLayout.BASELINE, resNgAddButton, 0, SpringLayout.BASELINE, resNgCombo);
		visibleResPanel.add(resNgAddButton);
		final JButton resNgRemoveButton = new JButton("削除");
		resLayout.putConstraint(SpringLayout.BASELINE, resNgRemoveButton, 0, SpringLayout.BASELINE, resNgCombo);
		resLayout.putConstraint(SpringLayout.EAST, resNgRemoveButton, -H_PADDING, SpringLayout.EAST, visibleResPanel);
		visibleResPanel.add(resNgRemoveButton);
		resLayout.putConstraint(SpringLayout.EAST, resNgAddButton, -H_PADDING, SpringLayout.WEST, resNgRemoveButton);
		resLayout.putConstraint(SpringLayout.EAST, resNgCombo, -H_PADDING, SpringLayout.WEST, resNgAddButton);
		// Shared by Enter in the combo editor and the add button. The word is trimmed and tabs
		// become spaces because tab is the storage separator. Empty words and duplicates are
		// ignored, and the list is saved again after each addition.
		ActionListener resNgAction = e -> {
			String str = ((String)resNgCombo.getEditor().getItem()).trim().replaceAll("\t", " ");
			if (!str.isEmpty() 
					&& !bbsNGWords.contains(str)
					) {
				resNgCombo.addItem(str);
				bbsNGWords.add(str);
				resNgCombo.setSelectedItem(str);
				setting.set("res_ng", String.join("\t", bbsNGWords));
			}
		};
		resNgCombo.getEditor().addActionListener(resNgAction);
		resNgAddButton.addActionListener(resNgAction);
		// Removes the currently selected word from the combo and the live list, then saves the
		// list again; with nothing selected the removals find nothing.
		resNgRemoveButton.addActionListener(e -> {
			final String ngWord = (String) resNgCombo.getSelectedItem();
			resNgCombo.removeItem(ngWord);
			bbsNGWords.remove(ngWord);
			setting.set("res_ng", String.join("\t", bbsNGWords));
		});

		// Ties the bottom of the titled panel to the last component added, the NG remove button,
		// plus padding so the border wraps every row.
		resLayout.putConstraint(SpringLayout.SOUTH, visibleResPanel, V_PADDING, SpringLayout.SOUTH, visibleResPanel.getComponent(visibleResPanel.getComponentCount()-1));
		
		// Controls that every display style uses; the remaining options are switched per style by
		// enableOptions or all turned off by disableAllOptions.
		final JComponent[] comps = new JComponent[]{
				resTestButton,
				resFontLabel, resFontCombo,
				resFontSizeLabel, resFontSizeSpinner,
				resFontColorLabel, resFontColorButton};
		
		// 区切線
		final JSeparator sep = new JSeparator();
		mainLayout.putConstraint(SpringLayout.NORTH, sep, V_PADDING, SpringLayout.SOUTH, visibleResPanel);
		mainLayout.putConstraint(SpringLayout.WEST, sep, H_PADDING, SpringLayout.WEST, panel);
		mainLayout.putConstraint(SpringLayout.EAST, sep, -H_PADDING, SpringLayout.EAST, panel);
		panel.add(sep);
		
		// ログ
		final JTextArea bbsLogArea = new JTextArea();
		bbsLogArea.setEditable(false);
		// Any change to the log text repaints the enclosing scroll view so the new lines are
		// drawn.
		bbsLogArea.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				panel.getParent().repaint();
			}
			
			@Override
			public void removeUpdate(DocumentEvent e) {
				panel.getParent().repaint();
			}
			
			@Override
			public void changedUpdate(DocumentEvent e) {
				panel.getParent().repaint();
			}
		});
		final JScrollPane bbsLogScroll = new JScrollPane(bbsLogArea);
		bbsLogScroll.getVerticalScrollBar().addAdjustmentListener(e -> {
			panel.getParent().repaint();
		});
		bbsLogScroll.getHorizontalScrollBar().addAdjustmentListener(e -> {
			panel.getParent().repaint();
		});
		mainLayout.putConstraint(SpringLayout.NORTH, bbsLogScroll, FIELD_V_MARGIN, SpringLayout.SOUTH, sep);
		mainLayout.putConstraint(SpringLayout.SOUTH, bbsLogScroll, -FIELD_V_MARGIN, SpringLayout.SOUTH, panel);
		mainLayout.putConstraint(SpringLayout.WEST, bbsLogScroll, H_PADDING, SpringLayout.WEST, panel);
		mainLayout.putConstraint(SpringLayout.EAST, bbsLogScroll, -H_PADDING, SpringLayout.EAST, panel);
		panel.add(bbsLogScroll);
		
		// Turning the board on builds a BbsReader whose log callback posts to the event thread,
		// and shows the reader's thread URL. bbsConnecting must be set before bbsStampRecv, which
		// returns early otherwise, and before startStampRecv. An empty URL or a failure unchecks
		// the box again, and turning it off stops the board path.
		bbsCheckBox.addActionListener(e -> {
			setting.set("bbs_java", String.valueOf(bbsCheckBox.isSelected()));
			visibleResPanel.setEnabled(bbsCheckBox.isSelected());
			if (bbsCheckBox.isSelected()) {
				try {
					final String threadUrl = bbsThreadField.getText().trim();
					if (!threadUrl.isEmpty()) {
						bbsReader = new BbsReader(threadUrl, (Integer)bbsChangeSpinner.getValue(), log -> {
							SwingUtilities.invokeLater(() -> {
								putBbsConnectLog(bbsLogArea, log);
							});
						});
						bbsThreadField.setText(bbsReader.getThreadUrl());
						bbsConnecting.set(true);
						// startStampRecv returns early while a WebSocket session runs; the
						// WebSocket loop then drains board stamps too, because it also reads
						// bbsStampQueue.
						bbsStampRecv(bbsThreadField, ((Integer)bbsIntervalSpinner.getValue()).intValue()*1000);
						startStampRecv();
					} else {
						bbsCheckBox.setSelected(false);
					}
				} catch (Exception ex) {
					putBbsConnectLog(bbsLogArea, String.format("接続に失敗しました（%s）", ex.getLocalizedMessage()));
					bbsCheckBox.setSelected(false);
				}
			} else {
				stopBbsStampRecv();
			}
			bbsThreadField.setEditable(!bbsCheckBox.isSelected());
		});
		
		// Shows a colour chooser with an extra alpha slider. On OK the colour with the chosen
		// alpha goes into the component's foreground and the result is true; on cancel nothing
		// changes and the result is false.
		BiFunction<String, JComponent, Boolean> colorSelectFunc = (title, com) -> {
			final Color baseColor = com.getForeground();
			final JPanel chooserPanel = new JPanel(new BorderLayout(10, 10));
			final JColorChooser colorChooser = new JColorChooser(baseColor);
			chooserPanel.add(colorChooser, BorderLayout.NORTH);
			chooserPanel.add(new JSeparator(), BorderLayout.CENTER);
			final JPanel alphaPanel = new JPanel(new BorderLayout());
			alphaPanel.add(new JLabel("不透明度:"), BorderLayout.WEST);
			JSlider alphaSlider = new JSlider(0, 255, baseColor.getAlpha());
			alphaPanel.add(alphaSlider, BorderLayout.CENTER);
			chooserPanel.add(alphaPanel, BorderLayout.SOUTH);
            final int selected = JOptionPane.showConfirmDialog(this, chooserPanel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (selected == JOptionPane.OK_OPTION) {
            	Color selColor = colorChooser.getColor();
            	com.setForeground(new Color(
            			selColor.getRed(), selColor.getGreen(), selColor.getBlue(), alphaSlider.getValue()));
            	return true;
            } else {
            	return false;
            }
		};
		
		// Replaces the reply display: the old one is closed, the index saved and a new display
		// built from the shared controls. The style also decides which option rows are enabled and
		// whether the board task delivers replies at all.
		resStyleCombo.addActionListener(e -> {
			if (showRes != null) {
				showRes.close();
			}
			setting.set("res_style", resStyleCombo.getSelectedIndex());
			switch (resStyleCombo.getSelectedIndex()) {
			case 1: // スタンプ
				showRes = new Stamp((image , duration) -> {
					File testSoundFile = new File(resSoundField.getText());
					// Display time is slider×duration, clamped to between slider×10 and slider×25
					// ms; with a slider value of 300, a duration of 5 gives 3000 and a duration of
					// 20 gives 6000.
					showStampWindow(new ImageIcon(image), image.getColorModel().hasAlpha(), testSoundFile.toPath(), stampOpacity, Math.min(Math.max(displayTimeSlider.getValue()*10, displayTimeSlider.getValue()*duration), displayTimeSlider.getValue()*25), stampSize);
				}, resFontCombo, resFontSizeSpinner, resFontColorButton);
				break;
			case 2: // チャット
				showRes = new Chat(stampAreaWindow, resFontCombo, resFontSizeSpinner, resFontColorButton, resPositionCombo, resWidthSpinner, resHeightSpinner, resBgCheckBox, resBgColorButton, resScrollCombo);
				break;
			case 3: // コメント
				showRes = new Comment(() -> {
					File testSoundFile = new File(resSoundField.getText());
					// The comment display plays the selected reply sound through playNotifySound;
					// an empty path makes that call return without playing.
					playNotifySound(testSoundFile.toPath());
				}, stampAreaWindow, resFontCombo, resFontSizeSpinner, resFontColorButton, resOutlineCheckBox, resOutlineColorButton, resPositionCombo, resWidthSpinner, resHeightSpinner, resBgCheckBox, resBgColorButton, displayTimeSlider);
				break;
			case 4: // マーキー
				showRes = new Marquee(stampAreaWindow, resFontCombo, resFontSizeSpinner, resFontColorButton, resOutlineCheckBox, resOutlineColorButton, displayTimeSlider);
				break;
			default:
				showRes = null;
				break;
			}
			if (showRes != null) {
				bbsResReading = true;
				for (JComponent com : comps) {
					com.setEnabled(true);
				}
				showRes.enableOptions(resOutlineCheckBox, resOutlineColorButton, displayTimeLabel, displayTimeSlider, 
						resSoundLabel, resSoundField, resSoundOpenButton, resSoundClearButton, 
						resPositionLabel, resPositionCombo, resWidthLabel, resWidthSpinner, 
						resHeightLabel, resHeightSpinner, resScrollLabel, resScrollCombo, 
						resBgCheckBox, resBgColorButton);
			} else {
				bbsResReading = false;
				ShowAction.disableAllOptions(Stream.of(
						comps, 
						new JComponent[] {resOutlineCheckBox, resOutlineColorButton},
						new JComponent[] {displayTimeLabel, displayTimeSlider},
						new JComponent[] {resSoundLabel, resSoundField, resSoundOpenButton, resSoundClearButton},
						new JComponent[] {resPositionLabel, resPositionCombo, resWidthLabel, resWidthSpinner},
						new JComponent[] {resHeightLabel, resHeightSpinner, resScrollLabel, resScrollCombo},
						new JComponent[] {resBgCheckBox, resBgColorButton})
						.flatMap(Arrays::stream).<JComponent>toArray(JComponent[]::new)
						);
			}
		});
		resTestButton.addActionListener(e -> {
			if (showRes != null) {
				showRes.test();
			}
		});
		
		resFontCombo.addActionListener(e -> {
			setting.set("res_font", resFontCombo.getSelectedItem());
		});
		resFontSizeSpinner.addChangeListener(e -> {
			setting.set("res_font_size", resFontSizeSpinner.getValue());
		});
		resFontColorButton.addActionListener(e -> {
			if (colorSelectFunc.apply("文字色選択", resFontColorButton)) {
				setting.set("res_font_color", color2Int(resFontColorButton.getForeground()));
			}
		});
		resOutlineColorButton.addActionListener(e -> {
			if (colorSelectFunc.apply("縁取り色選択", resOutlineColorButton)) {
				setting.set("res_outline_color", color2Int(resOutlineColorButton.getForeground()));
			}
		});
		resBgColorButton.addActionListener(e -> {
			if (colorSelectFunc.apply("背景色選択", resBgColorButton)) {
				setting.set("res_bg_color", color2Int(resBgColorButton.getForeground()));
			}
		});
		
		// Run after every listener is attached so a saved "on" state starts reading through the
		// normal path; the style is applied last for the same reason.
		if (Boolean.valueOf(setting.get("bbs_java"))) {
			bbsCheckBox.doClick();
		}
		resStyleCombo.setSelectedIndex(setting.getInt("res_style"));
		
		return null;
	}
	
	/**
	 * Prepends a line stamped HH:MM:SS using %tT on the current millis. Each pass of the loop cuts
	 * the text from its last newline to the end until at most 50 lines remain, so the oldest lines
	 * go first.
	 */
	private void putBbsConnectLog(JTextArea bbsLogArea, String msg) {
		bbsLogArea.insert(String.format("%tT %s\n", System.currentTimeMillis(), msg), 0);
		while (bbsLogArea.getLineCount() > 50) {
			final String allText = bbsLogArea.getText();
			bbsLogArea.replaceRange("", allText.lastIndexOf("\n"), allText.length());
		}
	}
	
	/**
	 * Builds the account rows: server choice, number and code fields locked until the lock box is
	 * cleared, page name, connect toggle, register button and the send URL. Returns the bottom
	 * separator as the next anchor.
	 */
	private JComponent createAccountComponents(final Container panel, final SpringLayout mainLayout) {
		final JLabel serverLabel = new JLabel("接続先");
		// 一番上のコンポーネント
		mainLayout.putConstraint(SpringLayout.NORTH, serverLabel, V_PADDING, SpringLayout.NORTH, panel);
		mainLayout.putConstraint(SpringLayout.WEST, serverLabel, H_PADDING, SpringLayout.WEST, panel);
		panel.add(serverLabel);
		
		final JComboBox<String> serverCombo = new JComboBox<>(SERVERS);
		mainLayout.putConstraint(SpringLayout.BASELINE, serverCombo, 0, SpringLayout.BASELINE, serverLabel);
		mainLayout.putConstraint(SpringLayout.WEST, serverCombo, H_PADDING, SpringLayout.EAST, serverLabel);
		mainLayout.putConstraint(SpringLayout.EAST, serverCombo, -H_PADDING, SpringLayout.EAST, panel);
		panel.add(serverCombo);
		
		final JLabel accountNoLabel = new JLabel("#");
		mainLayout.putConstraint(SpringLayout.NORTH, accountNoLabel, V_PADDING, SpringLayout.SOUTH, serverCombo);
		mainLayout.putConstraint(SpringLayout.WEST, accountNoLabel, H_PADDING, SpringLayout.WEST, panel);
		panel.add(accountNoLabel);
		
		// Read-only at start because the lock box starts selected; the box's listener toggles
		// editability of both fields.
		final JTextField accountNoField = new JTextField(setting.get("page_no"), 6);
		accountNoField.setEditable(false);
		mainLayout.putConstraint(SpringLayout.BASELINE, accountNoField, 0, SpringLayout.BASELINE, accountNoLabel);
		mainLayout.putConstraint(SpringLayout.WEST, accountNoField, FIELD_LABEL_MARGIN, SpringLayout.EAST, accountNoLabel);
		panel.add(accountNoField);

		final JLabel accountCodeLabel = new JLabel("コード:");
		mainLayout.putConstraint(SpringLayout.BASELINE, accountCodeLabel, 0, SpringLayout.BASELINE, accountNoField);
		mainLayout.putConstraint(SpringLayout.WEST, accountCodeLabel, H_PADDING, SpringLayout.EAST, accountNoField);
		panel.add(accountCodeLabel);

		final CodeField accountCodeField = new CodeField(setting.get("page_code"), 20);
		accountCodeField.setEditable(false);
		mainLayout.putConstraint(SpringLayout.BASELINE, accountCodeField, 0, SpringLayout.BASELINE, accountCodeLabel);
		mainLayout.putConstraint(SpringLayout.WEST, accountCodeField, FIELD_LABEL_MARGIN, SpringLayout.EAST, accountCodeLabel);
		panel.add(accountCodeField);
		
		JCheckBox secretCheckBox = new JCheckBox();
		secretCheckBox.setSelected(true);
		secretCheckBox.setToolTipText("コード非表示\uD83D\uDD12");
		// Selected means locked: the number and code fields become read-only.
		secretCheckBox.addActionListener(e -> {
			accountNoField.setEditable(!secretCheckBox.isSelected());
			accountCodeField.setEditable(!secretCheckBox.isSelected());
		});
		mainLayout.putConstraint(SpringLayout.VERTICAL_CENTER, secretCheckBox, 0, SpringLayout.VERTICAL_CENTER, accountCodeField);
		panel.add(secretCheckBox);

		final JLabel pageNameLabel = new JLabel("ページ名:");
		mainLayout.putConstraint(SpringLayout.NORTH, pageNameLabel, FIELD_V_MARGIN, SpringLayout.SOUTH, accountNoLabel);
		mainLayout.putConstraint(SpringLayout.WEST, pageNameLabel, H_PADDING, SpringLayout.WEST, panel);
		panel.add(pageNameLabel);

		final JTextField pageNameField = new JTextField(setting.get("page_name"), 16);
		pageNameField.setToolTipText("毎回自由に設定できます");
		pageNameField.getDocument().addDocumentListener(setting.getDocumentListener("page_name"));
		mainLayout.putConstraint(SpringLayout.BASELINE, pageNameField, 0, SpringLayout.BASELINE, pageNameLabel);
		mainLayout.putConstraint(SpringLayout.WEST, pageNameField, FIELD_LABEL_MARGIN, SpringLayout.EAST, pageNameLabel);
		panel.add(pageNameField);

		final JToggleButton connectButton = new JToggleButton("接続");
		mainLayout.putConstraint(SpringLayout.BASELINE, connectButton, 0, SpringLayout.BASELINE, pageNameField);
		panel.add(connectButton);

		final JButton registButton = new JButton("登録");
		mainLayout.putConstraint(SpringLayout.VERTICAL_CENTER, registButton, 5, SpringLayout.SOUTH, accountCodeField);
		mainLayout.putConstraint(SpringLayout.EAST, registButton, -H_PADDING, SpringLayout.EAST, panel);
		panel.add(registButton);
		
		final JSeparator sep = new JSeparator(JSeparator.VERTICAL);
		mainLayout.putConstraint(SpringLayout.NORTH, sep, -H_PADDING, SpringLayout.NORTH, registButton);
		mainLayout.putConstraint(SpringLayout.SOUTH, sep, H_PADDING, SpringLayout.SOUTH, registButton);
		mainLayout.putConstraint(SpringLayout.EAST, sep, -H_PADDING, SpringLayout.WEST, registButton);
		panel.add(sep);

		mainLayout.putConstraint(SpringLayout.EAST, secretCheckBox, -H_PADDING, SpringLayout.WEST, sep);
		mainLayout.putConstraint(SpringLayout.EAST, accountCodeField, -H_PADDING, SpringLayout.WEST, secretCheckBox);
		mainLayout.putConstraint(SpringLayout.EAST, connectButton, -H_PADDING, SpringLayout.WEST, sep);
		mainLayout.putConstraint(SpringLayout.EAST, pageNameField, -H_PADDING, SpringLayout.WEST, connectButton);

		final JTextField sendUrlField = new JTextField();
		sendUrlField.setEditable(false);
		sendUrlField.setToolTipText("送信用ページのURL");
		mainLayout.putConstraint(SpringLayout.NORTH, sendUrlField, 10, SpringLayout.SOUTH, connectButton);
		mainLayout.putConstraint(SpringLayout.WEST, sendUrlField, H_PADDING, SpringLayout.WEST, panel);
		mainLayout.putConstraint(SpringLayout.EAST, sendUrlField, -H_PADDING, SpringLayout.EAST, panel);
		panel.add(sendUrlField);
		
		final JSeparator bottomSep = new JSeparator(JSeparator.HORIZONTAL);
		mainLayout.putConstraint(SpringLayout.NORTH, bottomSep, V_PADDING, SpringLayout.SOUTH, sendUrlField);
		mainLayout.putConstraint(SpringLayout.WEST, bottomSep, H_PADDING/2, SpringLayout.WEST, panel);
		mainLayout.putConstraint(SpringLayout.EAST, bottomSep, -H_PADDING/2, SpringLayout.EAST, panel);
		panel.add(bottomSep);
		
		// One document listener per field and per server, so edits are stored under
		// "page_no"/"page_code" for the first server and "page_no2"/"page_code2" for the second.
		// The code uses the mask listener variant.
		Map<JTextField, Map<String, DocumentListener>> dls = Map.of(
				accountNoField, Map.of(SERVERS[0], setting.getDocumentListener("page_no"), SERVERS[1], setting.getDocumentListener("page_no2")), 
				accountCodeField, Map.of(SERVERS[0], setting.getMaskDocumentListener(accountCodeField, "page_code"), SERVERS[1], setting.getMaskDocumentListener(accountCodeField, "page_code2"))); 
		// The deselect event for the old server arrives first and removes its listeners. The new
		// server's values are then loaded before its listeners are added, so loading one server's
		// values never overwrites the other server's saved pair.
		serverCombo.addItemListener(e -> {
			final String server = (String) e.getItem();
			switch (e.getStateChange()) {
			case ItemEvent.SELECTED:
				final int idx = serverCombo.getSelectedIndex();
				switch (idx) {
				case 0:
					accountNoField.setText(setting.get("page_no"));
					accountCodeField.setText(setting.get("page_code"));
					break;
				case 1:
					accountNoField.setText(setting.get("page_no2"));
					accountCodeField.setText(setting.get("page_code2"));
					break;
				}
				setting.set("server", idx);
				accountNoField.getDocument().addDocumentListener(dls.get(accountNoField).get(server));
				accountCodeField.getDocument().addDocumentListener(dls.get(accountCodeField).get(server));
				break;
			case ItemEvent.DESELECTED:
				accountNoField.getDocument().removeDocumentListener(dls.get(accountNoField).get(server));
				accountCodeField.getDocument().removeDocumentListener(dls.get(accountCodeField).get(server));
				break;
			}
		});
		// The combo already sits on index 0 after construction; clearing the selection first
		// guarantees a SELECTED event, and so attached listeners, even when the saved index is 0.
		serverCombo.setSelectedIndex(-1);
		serverCombo.setSelectedIndex(setting.getInt("server"));
		
		// Connect tries the chosen server and leaves the toggle down only on success. Any failure
		// or manual release runs logout(true) and clears the send URL. Controls that must not
		// change during a session are then disabled, settings are saved, and the toggle is set to
		// the final state.
		connectButton.addActionListener(e -> {
			boolean selected = connectButton.isSelected();
			if (selected) {
				String accountNo = accountNoField.getText().trim();
				String accountCode = accountCodeField.getText().trim();
				// Missing number or code leaves the toggle off without any network call.
				if (accountNo.isEmpty() || accountCode.isEmpty()) {
					selected = false;
				} else {
					if (serverCombo.getSelectedItem().equals(SERVERS[0])) {
						// Map results: "ok" holds the session id, "err" a message for the user;
						// null means the server replied with text that is not recognized.
						Map<String, String> login = login(getContentPane(), accountNo, accountCode, pageNameField.getText());
						if (login != null && (login.containsKey("ok") || login.containsKey("err"))) {
							if (login.containsKey("err")) {
								selected = false;
								JOptionPane.showMessageDialog(PetaPeta.this, "接続に失敗しました\n\n" + login.get("err"));
							} else if (login.containsKey("ok")) {
								sessionId = login.get("ok");
								pageNo = Integer.parseInt(accountNo);
								// pageNo and sessionId are set before stampRecv because the update
								// socket and the drain loop read them.
								stampRecv(accountNo, sessionId);
								String baseUrl = getBaseUrl();
								if (baseUrl != null) {
									// The send URL is the base page with "?" and the account
									// number; it is left empty when the API URL does not contain
									// the expected path.
									sendUrlField.setText(baseUrl + "?"+accountNo);
								}
							}
						} else {
							selected = false;
							JOptionPane.showMessageDialog(PetaPeta.this, "接続に失敗しました");
						}
					} else
					if (serverCombo.getSelectedItem().equals(SERVERS[1])) {
						// wsLogin blocks up to about 5 s for the handshake and then waits for the
						// login reply.
						webSocket = wsLogin(getContentPane(), connectButton, accountNo, accountCode, pageNameField.getText());
						if (webSocket != null) {
							wsEnable.set(true);
							pageNo = Integer.parseInt(accountNo);
							// wsConnecting must be true before startWSStampRecv, which returns
							// unless WebSocket or board reading is active.
							wsConnecting.set(true);
							startWSStampRecv();
							sendUrlField.setText(WS_SITE_URL + accountNo + "/");
						} else {
							wsEnable.set(false);
							selected = false;
						}
					} else {
						selected = false;
					}
				}
			}
			if (selected) {
				connectButton.setText("切断");
				if (!secretCheckBox.isSelected()) {
					// doClick with zero press time re-locks the number and code fields while
					// connected.
					secretCheckBox.doClick(0);
				}
			} else {
				sendUrlField.setText("");
				logout(true);
				connectButton.setText("接続");
			}
			serverCombo.setEnabled(!selected);
			pageNameField.setEditable(!selected);
			secretCheckBox.setEnabled(!selected);
			registButton.setEnabled(!selected);
			setting.save();
			connectButton.setSelected(selected);
		});
		// After confirmation, registers with the chosen server and writes the new number and code
		// into the fields, so the attached listeners store them; a null result, including the 30 s
		// throttle, shows a retry message.
		registButton.addActionListener(e -> {
				int res = JOptionPane.showConfirmDialog(PetaPeta.this
						, "選択された接続先に受信者として新規登録します\n（アプリに保存されたデータがある場合は上書きされます）"
						, "新規登録", JOptionPane.OK_CANCEL_OPTION);
				if (res == JOptionPane.OK_OPTION) {
					Map<String, String> reg = null;
					if (serverCombo.getSelectedItem().equals(SERVERS[0])) {
						reg = regist();
					} else
					if (serverCombo.getSelectedItem().equals(SERVERS[1])) {
						reg = wsRegist();
					}
					if (reg != null) {
						accountNoField.setText(reg.get("no"));
						accountCodeField.setText(reg.get("code"));
						setting.save();
					} else {
						JOptionPane.showMessageDialog(PetaPeta.this, "登録に失敗しました\n"
								+ "しばらく時間をおいてからもう一度お試しください");
					}
				}
			});
		
		return bottomSep;
	}

	/**
	 * Builds the area rows. The x, y, w and h spinners and AreaWindow update each other, the frame
	 * and area checkboxes toggle AreaWindow views, and the logo position and opacity are applied
	 * to it. Returns the separator as the next anchor.
	 */
	private JComponent createAreaSettingComponents(final Container panel, final SpringLayout mainLayout, final JComponent anchor) {
		final JLabel locationLabel = new JLabel("位置");
		mainLayout.putConstraint(SpringLayout.NORTH, locationLabel, V_PADDING, SpringLayout.SOUTH, anchor);
		mainLayout.putConstraint(SpringLayout.WEST, locationLabel, H_PADDING, SpringLayout.WEST, panel);
		panel.add(locationLabel);

		// 位置
		final Box locationBox = Box.createHorizontalBox();
		locationBox.add(new JLabel("x:"));
		locationBox.add(Box.createHorizontalStrut(2));
		final JSpinner xSpinner = new JSpinner();
		locationBox.add(xSpinner);
		locationBox.add(Box.createHorizontalStrut(H_PADDING));
		locationBox.add(new JLabel("y:"));
		locationBox.add(Box.createHorizontalStrut(2));
		final JSpinner ySpinner = new JSpinner();
		locationBox.add(ySpinner);
		mainLayout.putConstraint(SpringLayout.NORTH, locationBox, V_PADDING, SpringLayout.SOUTH, anchor);
		mainLayout.putConstraint(SpringLayout.WEST, locationBox, H_PADDING, SpringLayout.EAST, locationLabel);
		mainLayout.putConstraint(SpringLayout.EAST, locationBox, -H_PADDING, SpringLayout.HORIZONTAL_CENTER, panel);
		panel.add(locationBox);
		
		final JLabel sizeLabel = new JLabel("サイズ");
		mainLayout.putConstraint(SpringLayout.NORTH, sizeLabel, V_PADDING, SpringLayout.SOUTH, anchor);
		mainLayout.putConstraint(SpringLayout.WEST, sizeLabel, 0, SpringLayout.HORIZONTAL_CENTER, panel);
		panel.add(sizeLabel);

		// サイズ
		final Box sizeBox = Box.createHorizontalBox();
		sizeBox.add(new JLabel("w:"));
		sizeBox.add(Box.createHorizontalStrut(2));
		final JSpinner wSpinner = new JSpinner();
		sizeBox.add(wSpinner);
		sizeBox.add(Box.createHorizontalStrut(H_PADDING));
		sizeBox.add(new JLabel("h:"));
		sizeBox.add(Box.createHorizontalStrut(2));
		final JSpinner hSpinner = new JSpinner();
		sizeBox.add(hSpinner);
		mainLayout.putConstraint(SpringLayout.NORTH, sizeBox, V_PADDING, SpringLayout.SOUTH, anchor);
		mainLayout.putConstraint(SpringLayout.WEST, sizeBox, H_PADDING, SpringLayout.EAST, sizeLabel);
		mainLayout.putConstraint(SpringLayout.EAST, sizeBox, -H_PADDING, SpringLayout.EAST, panel);
		panel.add(sizeBox);

		// 枠
		final JCheckBox frameCheck = new JCheckBox("枠表示", Boolean.valueOf(setting.get("visible_frame")).booleanValue()); 
		frameCheck.addActionListener(e -> {
			stampAreaWindow.setFrameVisible(frameCheck.isSelected());
			setting.set("visible_frame", String.valueOf(frameCheck.isSelected()));
		});
		panel.add(frameCheck);
		
		// エリア
		final JCheckBox viewCheck = new JCheckBox("エリア表示"
				, Boolean.valueOf(setting.get("visible_area")).booleanValue());
		viewCheck.setToolTipText("エリア表示中はドラッグで調整できます");
		viewCheck.addActionListener(e -> {
			stampAreaWindow.setAreaVisible(viewCheck.isSelected());
			// While the area is shown for dragging it is not kept on top; otherwise it stays on
			// top so stamps appear over other windows.
			stampAreaWindow.setAlwaysOnTop(!viewCheck.isSelected());
			stampAreaWindow.toFront();
			setting.set("visible_area", String.valueOf(viewCheck.isSelected()));
		});
		panel.add(viewCheck);
		
		mainLayout.putConstraint(SpringLayout.NORTH, viewCheck, FIELD_V_MARGIN, SpringLayout.SOUTH, sizeBox);
		mainLayout.putConstraint(SpringLayout.EAST, viewCheck, -H_PADDING, SpringLayout.EAST, panel);
		mainLayout.putConstraint(SpringLayout.NORTH, frameCheck, FIELD_V_MARGIN, SpringLayout.SOUTH, sizeBox);
		mainLayout.putConstraint(SpringLayout.EAST, frameCheck, -H_PADDING, SpringLayout.WEST, viewCheck);
		
		// ロゴ
		final JLabel logoLabel = new JLabel("ロゴ表示:");
		mainLayout.putConstraint(SpringLayout.NORTH, logoLabel, V_PADDING, SpringLayout.SOUTH, viewCheck);
		mainLayout.putConstraint(SpringLayout.WEST, logoLabel, H_PADDING, SpringLayout.WEST, panel);
		panel.add(logoLabel);
		
		final JComboBox<String> logoCombo = new JComboBox<>(new String[] {"無し"
				, "左上", "右上", "右下", "左下"});
		logoCombo.addActionListener(e -> {
			stampAreaWindow.setLogo(logoCombo.getSelectedIndex());
			setting.set("logo_java", logoCombo.getSelectedIndex());
		});
		mainLayout.putConstraint(SpringLayout.BASELINE, logoCombo, 0, SpringLayout.BASELINE, logoLabel);
		mainLayout.putConstraint(SpringLayout.WEST, logoCombo, FIELD_LABEL_MARGIN, SpringLayout.EAST, logoLabel);
		panel.add(logoCombo);
		
		// 濃さ
		final JLabel opacityLabel = new JLabel("濃さ");
		mainLayout.putConstraint(SpringLayout.BASELINE, opacityLabel, 0, SpringLayout.BASELINE, logoLabel);
		mainLayout.putConstraint(SpringLayout.WEST, opacityLabel, H_PADDING, SpringLayout.EAST, logoCombo);
		panel.add(opacityLabel);
		// Logo opacity in percent; the listener passes value/100 as alpha, so 40 gives 0.4.
		final JSlider opacitySlider = new JSlider(0, 100, Setting.DEF_LOGO_OPACITY);
		opacitySlider.addChangeListener(e -> {
			final int value = opacitySlider.getValue();
			stampAreaWindow.setLogoAlpha(value/100.0F);
			opacitySlider.setToolTipText(String.format("濃さ: %d", value));
			setting.set("logo_opacity", value);
		});
		mainLayout.putConstraint(SpringLayout.VERTICAL_CENTER, opacitySlider, 0, SpringLayout.BASELINE, opacityLabel);
		mainLayout.putConstraint(SpringLayout.WEST, opacitySlider, FIELD_LABEL_MARGIN, SpringLayout.EAST, opacityLabel);
		mainLayout.putConstraint(SpringLayout.EAST, opacitySlider, -H_PADDING*4, SpringLayout.EAST, panel);
		panel.add(opacitySlider);
		
		final JSeparator sep = new JSeparator(JSeparator.HORIZONTAL);
		mainLayout.putConstraint(SpringLayout.NORTH, sep, V_PADDING, SpringLayout.SOUTH, opacitySlider);
		mainLayout.putConstraint(SpringLayout.WEST, sep, H_PADDING*4, SpringLayout.WEST, panel);
		mainLayout.putConstraint(SpringLayout.EAST, sep, -H_PADDING*4, SpringLayout.EAST, panel);
		panel.add(sep);

		// A one-element array so the lambdas can change it. It is true while moves and resizes of
		// AreaWindow are copied into the spinners, so locationChange does not send those values
		// straight back.
		final boolean[] locationLock = new boolean[] {false};
		
		// 位置・サイズ
		stampAreaWindow.addComponentListener(new ComponentAdapter() {

			@Override
			public void componentMoved(ComponentEvent e) {
				final Point pos = stampAreaWindow.getAreaLocationOnScreen();
				locationLock[0] = true;
				xSpinner.setValue(pos.x);
				ySpinner.setValue(pos.y);
				setting.set("x", pos.x);
				setting.set("y", pos.y);
				locationLock[0] = false;
			}

			@Override
			public void componentResized(ComponentEvent e) {
				final Dimension size = stampAreaWindow.getAreaSize();
				locationLock[0] = true;
				wSpinner.setValue(size.width);
				hSpinner.setValue(size.height);
				setting.set("width", size.width);
				setting.set("height", size.height);
				locationLock[0] = false;
			}
			
		});
		// Any of the four spinners sends all four values to AreaWindow at once, so a change to x
		// also re-applies the current size.
		ChangeListener locationChange = e -> {
			if (!locationLock[0]) {
				stampAreaWindow.setAreaBounds(((Integer)
						xSpinner.getValue()).intValue(), ((Integer)ySpinner.getValue()).intValue() 
						, ((Integer)wSpinner.getValue()).intValue(), ((Integer)hSpinner.getValue()).intValue());
			}
		};
		xSpinner.addChangeListener(locationChange);
		ySpinner.addChangeListener(locationChange);
		wSpinner.addChangeListener(locationChange);
		hSpinner.addChangeListener(locationChange);
		
		stampAreaWindow.addWindowListener(new WindowAdapter() {
			
			@Override
			public void windowOpened(WindowEvent e) {
				// Runs once the area window opens: size, logo and opacity are restored first, then
				// the position, and each spinner change moves the area through locationChange.
				// With no saved x and y the area is centred instead.
				wSpinner.setValue(Integer.valueOf(setting.get("width")));
				hSpinner.setValue(Integer.valueOf(setting.get("height")));
				
				logoCombo.setSelectedIndex(Integer.valueOf(setting.get("logo_java")).intValue());
				opacitySlider.setValue(Integer.valueOf(setting.get("logo_opacity")).intValue());
				String xStr = setting.get("x");
				String yStr = setting.get("y");
				if (xStr.isEmpty() && yStr.isEmpty()) {
					stampAreaWindow.setLocationRelativeTo(null);
				} else {
					if (!xStr.isEmpty()) {
						xSpinner.setValue(Integer.valueOf(xStr));
					}
					if (!yStr.isEmpty()) {
						ySpinner.setValue(Integer.valueOf(yStr));
					}
				}
				
				stampAreaWindow.setFrameVisible(frameCheck.isSelected());
				stampAreaWindow.setAreaVisible(viewCheck.isSelected());
				stampAreaWindow.setAlwaysOnTop(!viewCheck.isSelected());
				stampAreaWindow.toFront();
			}
		});
		
		return sep;
	}
	
	/**
	 * Builds the stamp rows: notification sound and gain, display time, consecutive limit, size
	 * and opacity, and stamp sound options. Saved values are loaded at the end, after the
	 * listeners exist, so loading also fills the shared fields. Returns the separator as the next
	 * anchor.
	 */
	private JComponent createStampSettingComponents(final Container panel, final SpringLayout mainLayout, final JComponent anchor) {
		final JLabel soundLabel = new JLabel("表示音");
		mainLayout.putConstraint(SpringLayout.NORTH, soundLabel, V_PADDING, SpringLayout.SOUTH, anchor);
		mainLayout.putConstraint(SpringLayout.WEST, soundLabel, H_PADDING, SpringLayout.WEST, panel);
		panel.add(soundLabel);
		
		// サウンドファイル
		final JTextField soundFileField = new JTextField(setting.get("sound_file_java"));
		soundFileField.setEditable(false);
		soundFileField.getDocument().addDocumentListener(setting.getDocumentListener("sound_file_java"));
		mainLayout.putConstraint(SpringLayout.BASELINE, soundFileField, 0, SpringLayout.BASELINE, soundLabel);
		mainLayout.putConstraint(SpringLayout.WEST, soundFileField, FIELD_LABEL_MARGIN, SpringLayout.EAST, soundLabel);
		panel.add(soundFileField);
		final JButton openSoundFileButton = new JButton("開く");
		openSoundFileButton.addActionListener(e -> {
			final File f = showSoundFileChooser();
			if (f != null) {
				soundFileField.setText(f.getAbsolutePath());
				notifySoundFile = f;
			}
		});
		panel.add(openSoundFileButton);
		final JButton clearSoundFileButton = new JButton("取り消し");
		clearSoundFileButton.addActionListener(e -> {
			soundFileField.setText("");
			notifySoundFile = null;
		});
		mainLayout.putConstraint(SpringLayout.BASELINE, clearSoundFileButton, 0, SpringLayout.BASELINE, soundLabel);
		mainLayout.putConstraint(SpringLayout.EAST, clearSoundFileButton, -H_PADDING, SpringLayout.EAST, panel);
		panel.add(clearSoundFileButton);
		{
			mainLayout.putConstraint(SpringLayout.BASELINE, openSoundFileButton, 0, SpringLayout.BASELINE, soundLabel);
			mainLayout.putConstraint(SpringLayout.EAST, openSoundFileButton, -H_PADDING, SpringLayout.WEST, clearSoundFileButton);
			mainLayout.putConstraint(SpringLayout.EAST, soundFileField, -H_PADDING, SpringLayout.WEST, openSoundFileButton);
		}

		// 音量調整
		final JLabel volumeLabel = new JLabel("音量調整");
		mainLayout.putConstraint(SpringLayout.NORTH, volumeLabel, FIELD_V_MARGIN, SpringLayout.SOUTH, soundFileField);
		mainLayout.putConstraint(SpringLayout.WEST, volumeLabel, H_PADDING, SpringLayout.WEST, panel);
		panel.add(volumeLabel);
		final JSlider volumeSlider = new JSlider(-100, 100, Setting.DEF_SOUND_GAIN);
		volumeSlider.setToolTipText("音量調整: 0");
		volumeSlider.setPaintTicks(true);
		volumeSlider.setMajorTickSpacing(100);
		volumeSlider.setMinorTickSpacing(20);
		volumeSlider.addChangeListener(e -> {
			// Gain from -100 to 100, passed to playSound as a percentage of the clip's gain range;
			// 0 leaves the gain untouched.
			notifySoundGain = volumeSlider.getValue();
			volumeSlider.setToolTipText(String.format("音量調整: %d", notifySoundGain));
			setting.set("sound_gain_java", notifySoundGain);
		});
		mainLayout.putConstraint(SpringLayout.NORTH, volumeSlider, 0, SpringLayout.NORTH, volumeLabel);
		mainLayout.putConstraint(SpringLayout.WEST, volumeSlider, FIELD_LABEL_MARGIN, SpringLayout.EAST, volumeLabel);
		panel.add(volumeSlider);
		final JButton testSoundButton = new JButton("テスト");
		testSoundButton.addActionListener(e -> {
			// A null path makes playNotifySound play only the chosen notification sound.
			playNotifySound(null);
		});
		mainLayout.putConstraint(SpringLayout.BASELINE, testSoundButton, 0, SpringLayout.VERTICAL_CENTER, volumeSlider);
		mainLayout.putConstraint(SpringLayout.EAST, testSoundButton, -H_PADDING, SpringLayout.EAST, panel);
		panel.add(testSoundButton);
		mainLayout.putConstraint(SpringLayout.EAST, volumeSlider, -H_PADDING, SpringLayout.WEST, testSoundButton);

		// 表示時間
		final JLabel timeLabel = new JLabel("表示時間");
		mainLayout.putConstraint(SpringLayout.NORTH, timeLabel, FIELD_V_MARGIN, SpringLayout.SOUTH, volumeSlider);
		mainLayout.putConstraint(SpringLayout.WEST, timeLabel, H_PADDING, SpringLayout.WEST, panel);
		panel.add(timeLabel);
		final JSpinner timeSpinner = new JSpinner(new SpinnerNumberModel(Double.valueOf(1.5), Double.valueOf(0.0), Double.valueOf(60.0), Double.valueOf(0.1)));
		timeSpinner.addChangeListener(e -> {
			// Seconds are stored as milliseconds, truncated: 1.5 becomes 1500.
			stampTime = (int)(((Double)timeSpinner.getValue()).doubleValue()*1000.0);
			setting.set("stamp_time_java", stampTime);
		});
		timeSpinner.setToolTipText("スタンプの表示秒数");
		Dimension timeSpinnerSize = timeSpinner.getPreferredSize();
		// Compound assignment truncates the widened size back to an int.
		timeSpinnerSize.width *= 1.6;
		timeSpinner.setPreferredSize(timeSpinnerSize);
		mainLayout.putConstraint(SpringLayout.BASELINE, timeSpinner, 0, SpringLayout.BASELINE, timeLabel);
		mainLayout.putConstraint(SpringLayout.WEST, timeSpinner, FIELD_LABEL_MARGIN, SpringLayout.EAST, timeLabel);
		panel.add(timeSpinner);
		
		final JLabel stampLimitLabel = new JLabel("連続表示制限"); 
		mainLayout.putConstraint(SpringLayout.BASELINE, stampLimitLabel, 0, SpringLayout.BASELINE, timeLabel);
		mainLayout.putConstraint(SpringLayout.WEST, stampLimitLabel, 0, SpringLayout.HORIZONTAL_CENTER, panel);
		panel.add(stampLimitLabel);
		final JComboBox<String> stampLimitCombo = new JComboBox<>(new String[] {"無し", "1", "2", "3", "4", "5", "10", "20", "30"});
		// The first entry means no limit and is stored as 0; the other entries are parsed from
		// their text, so "10" gives 10.
		stampLimitCombo.addActionListener(e -> {
			if (stampLimitCombo.getSelectedIndex() == 0) {
				stampMax = 0;
			} else {
				stampMax = Integer.parseInt((String) stampLimitCombo.getSelectedItem());
			}
			setting.set("stamp_max_java", stampMax);
		});
		stampLimitCombo.setToolTipText("同一送信者による連続表示の制限数");
		mainLayout.putConstraint(SpringLayout.BASELINE, stampLimitCombo, 0, SpringLayout.BASELINE, stampLimitLabel);
		mainLayout.putConstraint(SpringLayout.WEST, stampLimitCombo, FIELD_LABEL_MARGIN, SpringLayout.EAST, stampLimitLabel);
		panel.add(stampLimitCombo);
		
		// 画像サイズ 画像不透明度
		final Box imageBox = Box.createHorizontalBox();
		imageBox.add(new JLabel("最大表示"));
		imageBox.add(Box.createHorizontalStrut(FIELD_LABEL_MARGIN));
		final JSlider imageSlider = new JSlider(0, 100, Setting.DEF_STAMP_SIZE);
		imageSlider.addChangeListener(e -> {
			// Percentage of the area used as the stamp size limit; StampWindow uses this value
			// when it sizes the stamp.
			stampSize = imageSlider.getValue();
			imageSlider.setToolTipText(String.format("表示エリアに対する割合: %d", stampSize));
			setting.set("stamp_size_java", stampSize);
		});
		imageBox.add(imageSlider);
		imageBox.add(Box.createHorizontalStrut(H_PADDING));
		imageBox.add(new JLabel("不透明度"));
		imageBox.add(Box.createHorizontalStrut(FIELD_LABEL_MARGIN));
		final JSlider opacitySlider = new JSlider(0, 100, Setting.DEF_STAMP_OPACITY);
		opacitySlider.addChangeListener(e -> {
			stampOpacity = opacitySlider.getValue();
			opacitySlider.setToolTipText(String.format("不透明度: %d", stampOpacity));
			setting.set("stamp_opacity", stampOpacity);
		});
		imageBox.add(opacitySlider);
		mainLayout.putConstraint(SpringLayout.NORTH, imageBox, FIELD_V_MARGIN, SpringLayout.SOUTH, timeLabel);
		mainLayout.putConstraint(SpringLayout.WEST, imageBox, H_PADDING, SpringLayout.WEST, panel);
		mainLayout.putConstraint(SpringLayout.EAST, imageBox, -H_PADDING, SpringLayout.EAST, panel);
		panel.add(imageBox);

		// 音を再生する
		final Box soundBox = Box.createHorizontalBox();
		final JCheckBox playStampSound = new JCheckBox("スタンプの音声を再生する");
		playStampSound.addActionListener(e -> {
			stampSound = playStampSound.isSelected();
			setting.set("stamp_sound_java", stampSound?1:0);
		});
		soundBox.add(playStampSound);
		soundBox.add(Box.createHorizontalStrut(H_PADDING));
		soundBox.add(new JLabel("最大再生秒数"));
		soundBox.add(Box.createHorizontalStrut(FIELD_LABEL_MARGIN));
		final JSpinner stampSoundLenSpinner = new JSpinner(new SpinnerNumberModel(Setting.DEF_STAMP_SOUND_LEN, 0, 60, 1));
		stampSoundLenSpinner.addChangeListener(e -> {
			// Seconds of stamp sound to play; 0 means no limit because playSound only schedules a
			// stop when this is above 0.
			stampSoundLen = (int) stampSoundLenSpinner.getValue();
			setting.set("stamp_sound_len_java", stampSoundLen);
		});
		stampSoundLenSpinner.setToolTipText("0は制限無し"); 
		Dimension soundLenSpinnerSize = stampSoundLenSpinner.getPreferredSize();
		soundLenSpinnerSize.width *= 1.6;
		stampSoundLenSpinner.setPreferredSize(soundLenSpinnerSize);
		stampSoundLenSpinner.setMaximumSize(soundLenSpinnerSize);
		soundBox.add(stampSoundLenSpinner);
		mainLayout.putConstraint(SpringLayout.NORTH, soundBox, FIELD_V_MARGIN, SpringLayout.SOUTH, imageBox);
		mainLayout.putConstraint(SpringLayout.WEST, soundBox, H_PADDING, SpringLayout.WEST, panel);
		mainLayout.putConstraint(SpringLayout.EAST, soundBox, -H_PADDING, SpringLayout.EAST, panel);
		panel.add(soundBox);
		
		// 音量調整
		final JLabel stampVolLabel = new JLabel("音量（wav形式のみ）");
		mainLayout.putConstraint(SpringLayout.NORTH, stampVolLabel, FIELD_V_MARGIN, SpringLayout.SOUTH, soundBox);
		mainLayout.putConstraint(SpringLayout.WEST, stampVolLabel, H_PADDING, SpringLayout.WEST, panel);
		panel.add(stampVolLabel);
		final JSlider stampVolSlider = new JSlider(0, 100, 100);
		stampVolSlider.setToolTipText("音量: 1");
		stampVolSlider.addChangeListener(e -> {
			// Slider 0 to 100 becomes a volume factor 0.0 to 1.0; playSound changes the clip gain
			// only when the factor is below 1.
			stampSoundVol = stampVolSlider.getValue()/100.0F;
			stampVolSlider.setToolTipText(String.format("音量: %d", stampVolSlider.getValue()));
			setting.set("stamp_sound_vol_java", stampSoundVol);
		});
		mainLayout.putConstraint(SpringLayout.NORTH, stampVolSlider, 0, SpringLayout.NORTH, stampVolLabel);
		mainLayout.putConstraint(SpringLayout.WEST, stampVolSlider, FIELD_LABEL_MARGIN, SpringLayout.EAST, stampVolLabel);
		mainLayout.putConstraint(SpringLayout.EAST, stampVolSlider, -H_PADDING, SpringLayout.EAST, panel);
		panel.add(stampVolSlider);
		
		final JSeparator sep = new JSeparator(JSeparator.HORIZONTAL);
		mainLayout.putConstraint(SpringLayout.NORTH, sep, V_PADDING, SpringLayout.SOUTH, stampVolSlider);
		mainLayout.putConstraint(SpringLayout.WEST, sep, H_PADDING/2, SpringLayout.WEST, panel);
		mainLayout.putConstraint(SpringLayout.EAST, sep, -H_PADDING/2, SpringLayout.EAST, panel);
		panel.add(sep);
		
		final String sndFile = setting.get("sound_file_java");
		// Setting the same text fires the document listener, which only stores the value it was
		// loaded from.
		soundFileField.setText(sndFile);
		if (!sndFile.isEmpty()) {
			notifySoundFile = new File(sndFile);
		}
		volumeSlider.setValue(Integer.valueOf(setting.get("sound_gain_java")));
		timeSpinner.setValue(Double.valueOf(Integer.valueOf(setting.get("stamp_time_java"))/1000.0));
		// A saved "0" selects the first entry; any other saved value selects the matching item,
		// and a value not in the list leaves the selection as it was.
		if ("0".equals(setting.get("stamp_max_java"))) {
			stampLimitCombo.setSelectedIndex(0);
		} else {
			stampLimitCombo.setSelectedItem(setting.get("stamp_max_java"));
		}
		imageSlider.setValue(Integer.valueOf(setting.get("stamp_size_java")));
		opacitySlider.setValue(Integer.valueOf(setting.get("stamp_opacity")));
		playStampSound.setSelected(Integer.valueOf(setting.get("stamp_sound_java")).intValue()==1);
		// setSelected does not fire action listeners, so the shared field is copied by hand.
		stampSound = playStampSound.isSelected();
		stampSoundLenSpinner.setValue(Integer.valueOf(setting.get("stamp_sound_len_java")));
		// The saved factor is turned back into a slider percentage, so 0.75 gives 75.
		stampVolSlider.setValue((int)(100.0*Double.valueOf(setting.get("stamp_sound_vol_java"))));
		
		return sep;
	}
	
	/* ********************************* *
	 * 履歴                              *
	 * ********************************* */
	private JComponent createHistoryComponents(final Container panel, final SpringLayout mainLayout, final JComponent anchor) {
		historyTableModel = new AbstractTableModel() {
			
			private final String[] columns = new String[] {
					"キャッシュ", "URL", "音声", "送信者"
				};
			private final List<String[]> data = history;
			
			@Override
			public String getColumnName(int column) {
				return columns[column];
			}
			
			@Override
			public int getRowCount() {
				return data.size();
			}
			
			@Override
			public int getColumnCount() {
				return columns.length;
			}
			
			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				return data.get(rowIndex)[columnIndex];
			}
		};

		final JPopupMenu historyPopupMenu = new JPopupMenu();
		final JCheckBoxMenuItem imageMenuItem = new JCheckBoxMenuItem("画像をブロック");
		historyPopupMenu.add(imageMenuItem);
		final JCheckBoxMenuItem soundMenuItem = new JCheckBoxMenuItem("音声をブロック");
		historyPopupMenu.add(soundMenuItem);
		final JCheckBoxMenuItem userMenuItem = new JCheckBoxMenuItem("送信者をブロック");
		historyPopupMenu.add(userMenuItem);

		final JTable historyTable = new JTable(historyTableModel) {

			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
				final Component c = super.prepareRenderer(renderer, row, column);
				Color rc = getForeground();
				// Field 5 is the hidden flag written by addHistory; such rows are drawn with their
				// text alpha lowered to 63.
				if (Boolean.valueOf(history.get(row)[5])) {
					c.setForeground(new Color(rc.getRed(), rc.getGreen(), rc.getBlue(), 63));
				} else {
					c.setForeground(rc);
				}
				return c;
			}
			
		};

		historyTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		historyTable.setComponentPopupMenu(historyPopupMenu);
		historyPopupMenu.addPopupMenuListener(new PopupMenuListener() {
			
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Selects the row under the mouse before the menu opens, then sets each check from
				// the block sets. Sound is disabled for rows without a sound, and sender is
				// disabled for board stamps, whose sender is always "bbs".
				final Point mousePosition = historyTable.getMousePosition();
				final int mouseRow = mousePosition == null ? -1 : historyTable.rowAtPoint(mousePosition);
				if (mouseRow != -1) {
					historyTable.setRowSelectionInterval(mouseRow, mouseRow);
				}
				final int selectedRow = historyTable.getSelectedRow();
				if (selectedRow != -1) {
					final String[] data = history.get(selectedRow);
					imageMenuItem.setSelected(stampBlocks.get(BLOCK_CACHE).contains(data[0])
							|| stampBlocks.get(BLOCK_KEY).contains(data[1]));
					soundMenuItem.setSelected(stampBlocks.get(BLOCK_SOUND).contains(data[2]));
					userMenuItem.setSelected(stampBlocks.get(BLOCK_USER).contains(data[3]));
					imageMenuItem.setEnabled(true);
					soundMenuItem.setEnabled(!data[2].isEmpty());
					userMenuItem.setEnabled(!data[3].equals("bbs"));
				} else {
					imageMenuItem.setSelected(false);
					imageMenuItem.setEnabled(false);
					soundMenuItem.setSelected(false);
					soundMenuItem.setEnabled(false);
					userMenuItem.setSelected(false);
					userMenuItem.setEnabled(false);
				}
			}
			
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
			
			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {}
			
		});
		// Change listeners also fire on arming and when the popup sets a check; because each call
		// only adds or removes the row's current values in a set, repeated calls do no harm. Image
		// blocking covers both the file name and the cache title.
		imageMenuItem.addChangeListener(e -> {
			final int selectedRow = historyTable.getSelectedRow(); 
			if (selectedRow != -1) {
				final String[] data = history.get(selectedRow);
				if (imageMenuItem.isSelected()) {
					stampBlocks.get(BLOCK_CACHE).add(data[0]);
					stampBlocks.get(BLOCK_KEY).add(data[1]);
				} else {
					stampBlocks.get(BLOCK_CACHE).remove(data[0]);
					stampBlocks.get(BLOCK_KEY).remove(data[1]);
				}
			}
		});
		soundMenuItem.addChangeListener(e -> {
			final int selectedRow = historyTable.getSelectedRow(); 
			if (selectedRow != -1) {
				final String[] data = history.get(selectedRow);
				if (soundMenuItem.isSelected()) {
					stampBlocks.get(BLOCK_SOUND).add(data[2]);
				} else {
					stampBlocks.get(BLOCK_SOUND).remove(data[2]);
				}
			}
		});
		userMenuItem.addChangeListener(e -> {
			final int selectedRow = historyTable.getSelectedRow(); 
			if (selectedRow != -1) {
				final String[] data = history.get(selectedRow);
				if (userMenuItem.isSelected()) {
					stampBlocks.get(BLOCK_USER).add(data[3]);
				} else {
					stampBlocks.get(BLOCK_USER).remove(data[3]);
				}
			}
		});
		final JScrollPane historyScroll = new JScrollPane(historyTable);
		mainLayout.putConstraint(SpringLayout.NORTH, historyScroll, V_PADDING, SpringLayout.SOUTH, anchor);
		mainLayout.putConstraint(SpringLayout.SOUTH, historyScroll, -V_PADDING, SpringLayout.SOUTH, panel);
		mainLayout.putConstraint(SpringLayout.WEST, historyScroll, H_PADDING, SpringLayout.WEST, panel);
		mainLayout.putConstraint(SpringLayout.EAST, historyScroll, -H_PADDING, SpringLayout.EAST, panel);
		panel.add(historyScroll);
		return historyScroll;
	}

	/* ********************************* *
	 * スタンプ処理                       *
	 * ********************************* */
	/**
	 * 履歴追加
	 * @param invisible 表示されなかった場合 true
	 * @param cache キャッシュファイル名
	 * @param key URLなど
	 * @param sound 音声
	 * @param sender 送信者
	 * @param date 送信日時
	 */
	private void addHistory(boolean invisible, String cache, String key, Path sound, String sender, String date) {
		SwingUtilities.invokeLater(() -> {
			String soundName = sound == null ? "" : sound.getFileName().toString();
			history.add(0, new String[]{cache, key, soundName, sender, date, String.valueOf(invisible)});
			historyTableModel.fireTableRowsInserted(0, 0);
			while (history.size() > logLimit) {
				int s = history.size()-1;
				history.remove(s);
				historyTableModel.fireTableRowsDeleted(s, s);
			}
		});
	}
	
	/**
	 * Plays a file, returning whether playback started. Files javax.sound cannot read go to the
	 * mp3 player on a pool thread; the caller spins until the player reports start or failure and,
	 * after 20 ms, reports whether it is still marked started. Readable files play as a Clip that
	 * sets its gain on OPEN and frees itself on STOP.
	 */
	private boolean playSound(File soundFile, int maxLen, float volume, float gainPercentage) {
		
		AudioInputStream audioInputStream = null;
		try {
			audioInputStream = AudioSystem.getAudioInputStream(soundFile);
		} catch (UnsupportedAudioFileException | IOException e) {
			// 読めない場合はmp3として再生する
		}
		if (audioInputStream == null) {
			try {
				final AtomicInteger playState = new AtomicInteger(0);
				final AdvancedPlayer mp3Player = new AdvancedPlayer(new FileInputStream(soundFile));
				mp3Player.setPlayBackListener(new PlaybackListener() {
					@Override
					public void playbackStarted(PlaybackEvent evt) {
						playState.set(1);
						// With a limit, a Swing timer fires once after maxLen seconds and closes
						// the player; 0 or less plays the whole file.
						if (maxLen > 0) {
							final Timer duraTimer = new Timer(1000, e -> {
								mp3Player.close();
								((Timer)e.getSource()).stop();
							});
							duraTimer.setInitialDelay(maxLen*1000);
							duraTimer.start();
						}
					}
				});
				playerThreadPool.execute(new Runnable() {
					@Override public void run() {
						try {
							mp3Player.play();
						} catch (JavaLayerException e) {
							playState.set(-1);
							e.printStackTrace();
						}
					}
				});
				while (true) {
					if (playState.get() == -1) {
						return false;
					} else
					if (playState.get() == 1) {
						break;
					}
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				return playState.get() == 1;
			} catch (JavaLayerException | IOException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			try {
				final Clip clip = AudioSystem.getClip();
				clip.addLineListener(ev -> {
					if (ev.getType().equals(LineEvent.Type.OPEN)) {
						// A volume factor below 1 becomes decibels by 20·log10: 0.5 gives about
						// -6.02 dB.
						if (volume < 1.0F) {
							FloatControl volumeControl = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
							volumeControl.setValue(20 * (float) Math.log10(volume));
						}
						// Percent of the control's range: 50 sets half the maximum gain and -50
						// half the minimum. This uses the same MASTER_GAIN control as volume, so
						// when both apply this setting is the one that remains.
						if (gainPercentage != 0.0F) {
							FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
							if (gainPercentage > 0.0F) {
								gain.setValue(gainPercentage/100.0F*gain.getMaximum());
							} else if (gainPercentage < 0.0F) {
								gain.setValue(gainPercentage/-100.0F*gain.getMinimum());
							}
						}
						if (maxLen > 0) {
							final Timer duraTimer = new Timer(1000, e -> {
								clip.stop();
								((Timer)e.getSource()).stop();
							});
							duraTimer.setInitialDelay(maxLen*1000);
							duraTimer.start();
						}
						clip.start();
					} else
					if (ev.getType().equals(LineEvent.Type.STOP)) {
						// Flushes and closes the clip once it stops, whether it ended or the
						// length timer stopped it.
						clip.flush();
						clip.close();
					}
				});
				// Opening fires the OPEN event that applies the gain and starts playback, so the
				// stream can be closed right after.
				clip.open(audioInputStream);
				audioInputStream.close();
			} catch (LineUnavailableException | IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
	}
	
	/**
	 * A null path plays only the notification sound, and an empty path plays nothing. When stamp
	 * sounds are on, the stamp's own sound is tried first with the length and volume limits. The
	 * notification sound, at full volume with its gain, plays only if that did not start.
	 */
	private void playNotifySound(Path testSoundFile) {
	
		if ((notifySoundFile == null && testSoundFile == null)
				|| (testSoundFile != null && testSoundFile.toString().isEmpty())
				) {
			return;
		}
		boolean stampPlayed = false;
		if (stampSound && testSoundFile != null) {
			stampPlayed = playSound(testSoundFile.toFile(), stampSoundLen, stampSoundVol, 0.0F);
		}
		if (!stampPlayed && notifySoundFile != null) {
			playSound(notifySoundFile, 0, 1.0F, notifySoundGain);
		}
	}
	
	/**
	 * ウィンドウを表示
	 * @param path 画像ファイル
	 * @param soundFile 音声ファイル
	 * @return 画像として読み込めた場合 true
	 */
	private boolean createStampWindow(Path path, Path soundFile) {
		BufferedImage image;
		try {
			image = ImageIO.read(path.toFile());
			if (image == null) {
				return false;
			}
			showStampWindow(new ImageIcon(path.toString()), image.getColorModel().hasAlpha(), soundFile, stampOpacity, stampTime, stampSize);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * On the event thread, polls the icon's load state every 20 ms. Once it is complete or aborted
	 * it opens a StampWindow at a random spot: x = area x + random × (area width − stamp width),
	 * so a 200 px stamp in an 800 px area lands 0 to 599 px from the left edge. The sound plays
	 * only for a shown stamp.
	 */
	private void showStampWindow(ImageIcon stampIcon, boolean hasAlpha, Path soundFile, int opacity, int time, int size) {
		SwingUtilities.invokeLater(() -> {
			final Timer loadingTimer = new Timer(20, e -> {
				int status = stampIcon.getImageLoadStatus();
				if (status==MediaTracker.COMPLETE || status==MediaTracker.ABORTED) {
					((Timer)e.getSource()).stop();
					StampWindow stampWindow = new StampWindow(stampAreaWindow, stampIcon, hasAlpha, opacity, time, size);
					stampWindow.start();

					final Point p = stampAreaWindow.getAreaLocationOnScreen();
					Dimension stampAreaSize = stampAreaWindow.getAreaSize();
					stampWindow.setLocation(
								p.x + (int)(Math.random()*((int)stampAreaSize.getWidth()-stampWindow.getWidth()))
								, p.y + (int)(Math.random()*((int)stampAreaSize.getHeight()-stampWindow.getHeight()))
								);

					playNotifySound(soundFile);
				} else
				if (status==MediaTracker.ERRORED) {
					((Timer)e.getSource()).stop();
				}
			});
			loadingTimer.setInitialDelay(0);
			loadingTimer.start();
		});
	}

	/* ********************************* *
	 * HTTP処理                          *
	 * ********************************* */
	
	private String createApiUrlStr(String cmd) {
		return createApiUrlStr(cmd, null, null);
	}
	private String createApiUrlStr(String cmd, String page_no) {
		return createApiUrlStr(cmd, page_no, null);
	}
	private String createApiUrlStr(String cmd, Map<String, String> params) {
		return createApiUrlStr(cmd, null, params);
	}
	/**
	 * Builds the API URL from the "url" setting: cmd "list", number "12" and session "abc" give
	 * ?cmd=list&no=12&session=abc after the base. Parameters follow the map's iteration order.
	 */
	private String createApiUrlStr(final String cmd, final String page_no
			, final Map<String, String> params) {
		final StringBuilder sb = new StringBuilder(setting.get("url"));
		sb.append("?cmd=").append(cmd);
		if (page_no != null) {
			sb.append("&no=").append(page_no);
		}
		if (params != null) {
			sb.append(params.entrySet().stream()
			.collect(StringBuilder::new
				, (s, e) -> {
						s.append("&").append(e.getKey()).append("=").append(e.getValue());
					}
				, (s1, s2) -> {
					s1.append("&").append(s2);
				}).toString());
		}
		return sb.toString();
	}
	
	/**
	 * API URLからベースURLを取得
	 * @return ベースURL (末尾: /)
	 */
	private String getBaseUrl() {
		final String url = setting.get("url");
		final String path = "/api/stamp.php";
		int idx = url.indexOf(path);
		if (idx != -1) {
			return url.substring(0, idx+1);
		} else {
			return null;
		}
	}

	private HttpURLConnection getPostConnection(String urlStr) throws IOException {
		return getConnection(urlStr, true, false);
	}
	private HttpURLConnection getPostConnection(String urlStr, boolean doOutput) throws IOException {
		return getConnection(urlStr, true, doOutput);
	}
	private HttpURLConnection getConnection(String urlStr) throws IOException {
		return getConnection(urlStr, false, false);
	}
	/**
	 * Every HTTP request goes through here, with a 3 s connect timeout and the app's User-Agent;
	 * doOutput is needed before writing a POST body.
	 */
	private HttpURLConnection getConnection(String urlStr, boolean post, boolean doOutput) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
		conn.setConnectTimeout(3000);
		conn.setRequestProperty("User-Agent", String.format("%s/%s Java", APP_UA, VERSION));
		if (post) {
			conn.setRequestMethod("POST");
		}
		if (doOutput) {
			conn.setDoOutput(true);
		}
		return conn;
	}
	/**
	 * Reads the whole body and joins its lines without separators, so a multi-line reply comes
	 * back as one string.
	 */
	private String getResponse(HttpURLConnection conn) throws IOException {
		try (final BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
			String line;
			StringBuilder sb = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			return sb.toString();
		}
	}

	/*
	 * ログイン
	 *  ok: セッションID
	 *  err: エラー
	 * ****************************************************** */
	private Map<String, String> login(Container cp, String accountNo, String accountCode, String pageName) {
		try {
			HttpURLConnection conn = getPostConnection(createApiUrlStr("login"
					, accountNo)
					, true);
			try (DataOutputStream dos = new DataOutputStream(conn.getOutputStream())) {
				// writeBytes keeps only the low byte of each character; the page name is sent as
				// UTF-8 bytes.
				dos.writeBytes("code="+accountCode);
				dos.write(("&name="+pageName).getBytes(StandardCharsets.UTF_8));
				dos.flush();
			}
			String res = getResponse(conn);
			conn.disconnect();
			
			String[] parts = res.split(":");
			if (parts.length > 1 && parts[0].equals("ok")) {
				if (parts.length > 2) {
					showNewVersion(cp, parts[2]);
				}
				return Collections.singletonMap("ok", parts[1]);
			} else {
				String err = null;
				switch (res.trim()) {
				case "session error":
					err = "複数のクライアントから同時には受信できません\nそうでない場合は少し時間をおいてから接続してください"; 
					break;
				case "code error":
					err = "コードが一致しません、番号とコードをもう一度ご確認ください\n正しいコードが不明な場合は新規登録をお願いします";
					break;
				case "db error":
					err = "サーバエラー、時間をおくか新規登録をお試しください\n復帰しない場合は管理者まで連絡をお願いします";
					break;
				}
				if (err != null) {
					return Collections.singletonMap("err", err);
				} else {
					return null;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return Collections.singletonMap("err", e.getLocalizedMessage());
		}
	}
	/**
	 * Shows the notice only when a non-empty reported version differs from VERSION and both or
	 * neither start with "test".
	 */
	private void showNewVersion(Container cp, String newVersionStr) {
		/* 新バージョン */
		if (newVersionStr != null && !newVersionStr.isEmpty()
				&& !VERSION.equals(newVersionStr)
				&& ((VERSION.startsWith("test") && newVersionStr.startsWith("test"))
						|| (!VERSION.startsWith("test") && !newVersionStr.startsWith("test"))) 
				&& !VERSION.equals(newVersionStr)) {
			JLabel newVersionLabel = (JLabel) cp.getComponent(0); 
			newVersionLabel.setText("新バージョンが存在します: "+newVersionStr); 
			newVersionLabel.setVisible(true);
		}
	}

	/**
	 * Opens the WebSocket with id and code, waits up to 5 s for the handshake, then waits on this
	 * frame's monitor in 100 ms steps until the listener's first text reply arrives or the socket
	 * closes. On success it sends the page title and returns the socket. On failure it cancels,
	 * shows a message chosen by the error kind and returns null.
	 */
	private WebSocket wsLogin(Container cp, JToggleButton connectButton, final String accountNo, final String accountCode, String pageName) {
		HttpClient client = HttpClient.newHttpClient();
		WebSocket.Builder webSocketBuilder = client.newWebSocketBuilder();
		final String baseUrl;
		if (setting.contains("url2")) {
			baseUrl = setting.get("url2");
		} else {
			baseUrl = "wss://ws-host.example/ws/";
		}
		final String url = String.format("%s?id=%s&code=%s", baseUrl, accountNo, accountCode);
		final WSListener wsBuilderListener = new WSListener(connectButton);
		final CompletableFuture<WebSocket>  wsBuilder = webSocketBuilder.buildAsync(URI.create(url), wsBuilderListener);
		try {
			final WebSocket ws = wsBuilder.get(5000, TimeUnit.MILLISECONDS);
			if (ws != null) {
				if (!ws.isInputClosed() && !ws.isOutputClosed()) {
					synchronized (PetaPeta.this) {
						// WSListener.onText sets connected and notifies on the same monitor, which
						// ends this wait early.
						while (!wsBuilderListener.isConnected() && !ws.isInputClosed() && !ws.isOutputClosed()) {
							PetaPeta.this.wait(100);
						}
					}
					if (!wsBuilderListener.isError()) {
						showNewVersion(cp, wsBuilderListener.getVersion());
						// ページ名
						ws.sendBinary(ByteBuffer.wrap(new byte[] {(byte)WS_CODE_PAGE_TITLE}), false);
						ws.sendBinary(ByteBuffer.wrap(pageName.getBytes(StandardCharsets.UTF_8)), true);
						return ws;
					}
				}
				ws.abort();
			}
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			System.out.println(e);
		}
		wsBuilder.cancel(true);
		showNewVersion(cp, wsBuilderListener.getVersion());
		String err = "接続に失敗しました";
		String error = wsBuilderListener.getError();
		// The error kind is the text after "error:" in the reply; "id" and "code" share one
		// message, and other kinds get only the generic line.
		if (error.equals("id") || error.equals("code")) {
			err += "\n\n番号とコードをご確認ください\n正しいコードが不明な場合は新規登録をお願いします";
		} else
		if (error.equals("session")) {
			err += "\n\n複数のクライアントから同時には受信できません";
		} else
		if (error.equals("version")) {
			err += "\n\nアプリを最新バージョンに更新してください"; 
		}
		JOptionPane.showMessageDialog(this
				, err);
		return null;
	}
	
	/**
	 * Ends any login. wsConnecting is cleared before the abort because WSListener.onClose acts
	 * only while it is set. The API session is released on the server, pageNo and sessionId are
	 * reset, and the update socket is closed. Receiving stops only when asked and the board is
	 * off, since board stamps still need the loop.
	 */
	private void logout(boolean stopStampRecv) {
		wsConnecting.set(false);
		if (webSocket != null) {
			webSocket.abort();
			webSocket = null;
		}
		apiConnecting.set(false);
		if (pageNo != -1 && sessionId != null) {
			try {
				final HttpURLConnection conn = getConnection(createApiUrlStr("logout", String.valueOf(pageNo)
						, Collections.singletonMap("session", sessionId)));
				getResponse(conn);
				conn.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		pageNo = -1;
		sessionId = null;
		
		if (updateWebSocket != null) {
			updateWebSocket.abort();
			updateWebSocket = null;
		}
		wsUpdateEnable.set(false);
		
		if (stopStampRecv && !bbsConnecting.get()) {
			stopStampRecv();
		}
	}
	
	/**
	 * Returns the cached file for a URL, touching its modified time so pruning keeps it longer,
	 * and forgets entries whose file is gone. On a miss, a HEAD request checks the content type,
	 * and only images are downloaded to a temp file and renamed to their MD5 hex. Identical
	 * content from different URLs therefore shares one file. Returns null for non-images.
	 */
	private Path getUrlImage(MessageDigest md, Map<String, String> caches, AtomicBoolean changed, URL url) throws IOException {
		
		final String urlStr = url.toString(); 
		
		Path ret = null;
		if (caches.containsKey(urlStr)) {
			ret = cachePath.resolve(caches.get(urlStr));
			if (Files.isReadable(ret)) {
				if (Files.isWritable(ret)) {
					Files.setLastModifiedTime(ret, FileTime.fromMillis(System.currentTimeMillis()));
				}
			} else {
				ret = null;
				caches.remove(urlStr);
				changed.set(true);
			}
		}
		if (ret == null) {
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("HEAD");
			conn.connect();
			if (conn.getContentType() != null && conn.getContentType().contains("image")) {
				Path tempPath = Files.createTempFile(cachePath, "peta", null);
				try (BufferedInputStream bis = new BufferedInputStream(url.openStream())) {
					Files.copy(bis, tempPath, StandardCopyOption.REPLACE_EXISTING);
					final byte[] md5 = md.digest(Files.readAllBytes(tempPath));
					ret = tempPath.resolveSibling(printHexBinary(md5));
					Files.move(tempPath, ret, StandardCopyOption.REPLACE_EXISTING);
					caches.put(urlStr, ret.getFileName().toString());
					changed.set(true);
				} finally {
					// After a successful move the temp file no longer exists and this does
					// nothing; when the copy or move throws, it removes the partial file.
					Files.deleteIfExists(tempPath);
				}
			}
		}
		return ret;
	}

	/**
	 * Resolves an uploaded file by its cache title. If it is cached, the server is sent rm=1 and
	 * the file's time is refreshed. Otherwise it is downloaded with rm=0; a text/plain reply means
	 * no file and is discarded. The file is stored under the upper-case hash from the line,
	 * matching printHexBinary names, and only when non-empty and inside the cache directory.
	 */
	private Path getUploadFile(String accountNo, String sessionID, Map<String, String> caches, AtomicBoolean changed, String name, String hash, String file) throws IOException {
		final String cmd = "download";
		final HashMap<String, String> map = new HashMap<>();
		map.put("session", sessionID);
		map.put("file", file);
		// 0: ダウンロード, 1: remove
		map.put("rm", "0");
		Path ret = null;
		if (caches.containsKey(name)) {
			ret = cachePath.resolve(caches.get(name));
			if (Files.isReadable(ret)) {
				// ファイルリムーブ要請
				map.put("rm", "1");
				final HttpURLConnection conn = getConnection(createApiUrlStr(cmd, accountNo, map));
				conn.getContent();
				conn.disconnect();
				
				map.put("rm", "0");
				if (Files.isWritable(ret)) {
					Files.setLastModifiedTime(ret, FileTime.fromMillis(System.currentTimeMillis()));
				}
			} else {
				ret = null;
				caches.remove(name);
				changed.set(true);
			}
		}
		if (ret == null) {
			HttpURLConnection conn = getConnection(createApiUrlStr(cmd, accountNo, map));
			if (!conn.getContentType().contains("text/plain")) {
				Path tempPath = Files.createTempFile(cachePath, "peta", null);
				try (BufferedInputStream bis = new BufferedInputStream(conn.getInputStream())) {
					Files.copy(bis, tempPath, StandardCopyOption.REPLACE_EXISTING);
					final Path target = tempPath.resolveSibling(hash.toUpperCase());
					if (Files.size(tempPath) > 0 && isInCacheDir(target)) {
						ret = target;
						Files.move(tempPath, ret, StandardCopyOption.REPLACE_EXISTING);
						caches.put(name, ret.getFileName().toString());
						changed.set(true);
					}
				} finally {
					Files.deleteIfExists(tempPath);
				}
			} else {
				conn.getContent();
				conn.disconnect();
			}
		}
		return ret;
	}
	
	/**
	 * Compares normalized absolute paths, so a name such as "../x" resolves outside and fails; the
	 * directory itself also fails.
	 */
	private boolean isInCacheDir(Path path) {
		final Path base = cachePath.toAbsolutePath().normalize();
		final Path target = path.toAbsolutePath().normalize();
		return !target.equals(base) && target.startsWith(base);
	}
	
	/**
	 * Takes a file that wsStamp wrote into the cache under a temp name and renames it to the
	 * upper-case MD5 of its content, registering it as "upload:" plus the lower-case hash. Names
	 * that resolve outside the cache give null, and unreadable files are deleted and give null.
	 */
	private Path getWSUploadFile(Map<String, String> caches, AtomicBoolean changed, String name) throws IOException, NoSuchAlgorithmException {
		Path ret = cachePath.resolve(name);
		if (!isInCacheDir(ret)) {
			return null;
		}
		if (Files.isReadable(ret)) {
			final String hash = printHexBinary(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(ret)));
			final Path tempPath = ret.resolveSibling(hash);
			Files.move(ret, tempPath, StandardCopyOption.REPLACE_EXISTING);
			ret = tempPath;
			
			String key = "upload:"+hash.toLowerCase();
			if (!caches.containsKey(key)) {
				caches.put(key, tempPath.getFileName().toString());
				changed.set(true);
			}
		} else {
			Files.deleteIfExists(ret);
			ret = null;
		}
		return ret;
	}
	
	/**
	 * Looks a title up without downloading, refreshing the file time on a hit and dropping entries
	 * whose file is gone. A miss also sets changed, so the next update sends the current list and
	 * the server learns the file is not here.
	 */
	private Path getCacheFile(Map<String, String> caches, AtomicBoolean changed, String name) throws IOException {
		Path ret = null;
		if (caches.containsKey(name)) {
			ret = cachePath.resolve(caches.get(name));
			if (Files.isReadable(ret)) {
				if (Files.isWritable(ret)) {
					Files.setLastModifiedTime(ret, FileTime.fromMillis(System.currentTimeMillis()));
				}
			} else {
				ret = null;
				caches.remove(name);
				changed.set(true);
			}
		} else {
			changed.set(true);
		}
		return ret;
	}
	
	/**
	 * Prepares API receiving: builds the list URL, tries the update socket and falls back to timed
	 * polling when it cannot connect. Any pool must be shut down first, because startStampRecv
	 * refuses to start while one is running.
	 */
	private void stampRecv(String accountNo, String sessionID) {
		apiUrl = createApiUrlStr("list", accountNo
				, Collections.singletonMap("session", sessionID));
		
		apiConnecting.set(true);
		wsUpdateEnable.set(true);
		updateWebSocket = connectUpdateWebSocket(accountNo, sessionID);
		if (updateWebSocket == null) {
			wsUpdateEnable.set(false);
		}

		// A pool still running serves the board alone; startStampRecv starts one that serves both.
		if (recvThreadPool != null) {
			recvThreadPool.shutdown();
		}
		startStampRecv();
	}
	
	/**
	 * Does nothing while any source is active. Otherwise it shuts the drain pool down, waits up to
	 * one second for a running tick, and drops the reference.
	 */
	private void stopStampRecv() {
		
		if (apiConnecting.get() || wsConnecting.get() || bbsConnecting.get()) {
			return;
		}
		
		if (recvThreadPool != null && !recvThreadPool.isShutdown()) {
			recvThreadPool.shutdown();
			try {
				recvThreadPool.awaitTermination(1000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {}
		}
		recvThreadPool = null;
	}
	
	/**
	 * Used on window close: clears every source flag and stops both pools with shutdownNow, which
	 * interrupts running tasks, so nothing runs during logout.
	 */
	private void killStampRecv() {
		apiConnecting.set(false);
		wsConnecting.set(false);
		bbsConnecting.set(false);
		if (recvThreadPool != null && !recvThreadPool.isShutdown()) {
			recvThreadPool.shutdownNow();
		}
		recvThreadPool = null;
		if (bbsThreadPool != null && !bbsThreadPool.isShutdown()) {
			bbsThreadPool.shutdownNow();
		}
		bbsThreadPool = null;
	}

	/**
	 * Starts the drain loop for the API and the board. It returns while a WebSocket session owns
	 * receiving, when neither source is on, or when a live pool exists. The cache map is loaded
	 * from cache.json and kept in memory for the loop; changed starts true when it has entries, so
	 * the first tick prunes, reports and rewrites it.
	 */
	private void startStampRecv() {
		
		if (wsConnecting.get()) {
			return;
		}
		if (!apiConnecting.get() && !bbsConnecting.get()) {
			return;
		}
		if (this.recvThreadPool != null && !this.recvThreadPool.isShutdown()) {
			return;
		}
		
		try {
			HashMap<String, String> caches = new HashMap<>();
			final Path cacheFilePath = FileSystems.getDefault().getPath(CACHE_FILE);
			if (Files.isReadable(cacheFilePath)) {
				try {
					final byte[] cacheFileBuf = Files.readAllBytes(cacheFilePath);
					caches.putAll(JsonUtils.parse(new String(cacheFileBuf)));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			final AtomicBoolean changed = new AtomicBoolean(!caches.isEmpty());
			final MessageDigest md = MessageDigest.getInstance("MD5");

			int listInterval;
			// The configured interval is raised to at least 5000 ms only when the API URL equals
			// one built-in value; for any other URL the setting is used as is.
			if (Integer.parseInt(setting.get("interval")) < 5000
					&& setting.get("url").equals("http://api-host.example/peta/api/stamp.php")
					) {
				listInterval = 5000;
			} else {
				listInterval = Integer.parseInt(setting.get("interval"));
			}
			
			// Date objects act as mutable timestamps the lambda can update. Without an update
			// socket, both start at now, so the first reconnect attempt waits 15 minutes.
			final Date wsPingTime = new Date(0L);
			final Date wsRejoinTime = new Date(0L);
			if (apiConnecting.get() && !wsUpdateEnable.get()) {
				wsRejoinTime.setTime(System.currentTimeMillis());
				wsPingTime.setTime(System.currentTimeMillis());
			}

			// Time of the last list fetch; starting at 0 makes the first tick fetch at once.
			final Date updateTime = new Date(0L);

			final List<InputStream> stampList = new LinkedList<>();
			
			recvThreadPool = new ScheduledThreadPoolExecutor(1);
			final ScheduledThreadPoolExecutor finalRecvThreadPool = recvThreadPool;
			// With this policy, shutdown also cancels the pending next run, so the loop stops
			// after the current tick.
			finalRecvThreadPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
			// Ticks run 50 ms after the previous one ends on a single thread, so stamps are
			// processed strictly one after another.
			finalRecvThreadPool.scheduleWithFixedDelay(() -> {
				
				if (!apiConnecting.get() && !bbsConnecting.get()) {
					finalRecvThreadPool.shutdown();
					return;
				}
				
				// These stay null on ticks without a fetch, so cacheUpdate then only prunes and
				// rewrites cache.json without calling the server.
				String accountNo = null;
				String sessionId = null;
				if (apiConnecting.get()) {
					final long now = System.currentTimeMillis();
					boolean updateFlag = false;
					if (wsUpdateEnable.get()) {
						// 強制リロード受信
						if (forceReload.get() || now >= updateTime.getTime()+WS_RECV_INTERVAL) {
							updateFlag = true;
							forceReload.set(false);
						}
						// Ping
						if (now >= wsPingTime.getTime()+WS_PING_INTERVAL && updateWebSocket != null) {
							updateWebSocket.sendPing(ByteBuffer.wrap(new byte[]{}));
							wsPingTime.setTime(now);
						}
					} else {
						// 15分後にWebSocket接続テスト
						if (now >= wsRejoinTime.getTime()+WS_TEST_INTERVAL) {
							if ((updateWebSocket = connectUpdateWebSocket(String.valueOf(PetaPeta.this.pageNo), PetaPeta.this.sessionId)) != null) {
								wsUpdateEnable.set(true);
								wsRejoinTime.setTime(0L);
								wsPingTime.setTime(now);
							} else {
								wsRejoinTime.setTime(now);
							}
						}
						if (now >= updateTime.getTime()+listInterval) {
							updateFlag = true;
						}
					}
					if (updateFlag) {
						updateTime.setTime(now);
						
						accountNo = String.valueOf(PetaPeta.this.pageNo);
						sessionId = PetaPeta.this.sessionId;
						try {
							HttpURLConnection conn = getConnection(apiUrl);
							// Only the stream is kept; the reader below closes it after parsing.
							stampList.add(conn.getInputStream());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				
				if (bbsConnecting.get()) {
					while (!bbsStampQueue.isEmpty()) {
						stampList.add(bbsStampQueue.poll());
					}
				}
				
				String type = null;
				String sender = null;
				
				while (!stampList.isEmpty()) {
					final InputStream is = stampList.remove(0);
					try {
						if (is != null) {
							try (final BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
								// Lines are split on tabs and sorted by field 1 as a number,
								// oldest first. A line whose field 1 is missing or not numeric
								// throws, and the outer catch then skips the whole stream.
								final String[][] stamps = reader
										.lines()
										.filter(s -> !s.trim().isEmpty())
										.map(s -> s.split("\t"))
										.sorted(Comparator.comparingLong(e -> Long.parseLong(e[1])))
										.toArray(String[][]::new);
								// The consecutive-sender counters reset for each stream, so the
								// limit applies within one batch.
								String lastStamper = null;
								int lastStamperCount = 0;
								for (String[] line : stamps) {
									
									try {
										type = line[0];
										
										int priority = 1;
										
										String cacheTitle = null;
										Path sound = null;
										Path stamp = null;
										
										if (type.equals("url")) {
											final URL url = new URL(line[2].trim());
											cacheTitle = url.toString();
											stamp = getUrlImage(md, caches, changed, url);
										} else
										if (type.equals("cache")) {
											cacheTitle = "upload:"+line[2];
											stamp = getCacheFile(caches, changed, cacheTitle);
										} else
										if (type.equals("upload")) {
											if (line.length >= 6) {
												// Priority is the number of times to show the stamp,
												// clamped to 1..10.
												priority = Integer.parseInt(line[5]);
												if (priority > 10) {
													priority = 10;
												} else
												if (priority < 1) {
													priority = 1;
												}
											}
											cacheTitle = "upload:"+line[2];
											stamp = getUploadFile(accountNo, sessionId, caches, changed, cacheTitle, line[2], line[4].trim());
										} else
										if (type.equals("mix")) { // 画像と音声 (スペース区切り)
											// For mix, field 2 holds the image (a URL or a hash)
											// and, in the short form, a space and a cached sound
											// hash.
											String[] params = line[2].trim().split(" ");
											if (params[0].startsWith("http://") || params[0].startsWith("https://")) {
												final URL url = new URL(params[0].trim());
												cacheTitle = url.toString();
												stamp = getUrlImage(md, caches, changed, url);
											} else {
												cacheTitle = "upload:"+params[0];
												// With 7 or 8 fields and a file name in field 4 the
												// image is downloaded; otherwise it must already be
												// cached.
												if ((line.length == 7 || line.length == 8) 
														&& !line[4].isEmpty()) {
													stamp = getUploadFile(accountNo, sessionId, caches, changed, cacheTitle, params[0], line[4]);
												} else {
													stamp = getCacheFile(caches, changed, cacheTitle);
												}
											}
											// A 7-field line takes the sound from the cache; an
											// 8-field line downloads it using field 7 as the file
											// name. Both read the priority from field 5.
											if (line.length == 7 || line.length == 8) {
												priority = Integer.parseInt(line[5]);
												if (priority > 10) {
													priority = 10;
												} else
												if (priority < 1) {
													priority = 1;
												}
												String cacheSndTitle = "upload:"+line[6];
												if (line.length == 7) {
													sound = getCacheFile(caches, changed, cacheSndTitle);
												} else {
													sound = getUploadFile(accountNo, sessionId, caches, changed, cacheSndTitle, line[6], line[7].trim());
												}
											} else {
												if (params.length == 2) {
													sound = getCacheFile(caches, changed,  "upload:"+params[1]);
												}
											}
										}

										// A stamp counts only when its file is readable. It is
										// shown unless its file, title, sender or sound is
										// blocked, or the sender has reached the limit; a refused
										// stamp is logged as hidden.
										if (stamp != null && Files.isReadable(stamp)) {
											sender = line[3];
											String stampName = stamp.getFileName().toString();
											if (!stampBlocks.get(BLOCK_CACHE).contains(stampName)
												&& !stampBlocks.get(BLOCK_KEY).contains(cacheTitle)
												&& !stampBlocks.get(BLOCK_USER).contains(sender)
												&& ((sound == null) 
													|| !stampBlocks.get(BLOCK_SOUND).contains(sound.getFileName().toString()))
												&& (stampMax == 0 
													|| !sender.equals(lastStamper) || lastStamperCount < stampMax)
												) {
												
												addHistory(false, stampName, cacheTitle, sound, sender, line[1]);
												// Repeats are limited by the same counter: with
												// stampMax 3 and priority 4, the stamp shows three
												// times and the fourth repeat is logged as hidden.
												if (createStampWindow(stamp, sound)) {
													if (sender.equals(lastStamper)) {
														lastStamperCount++;
													} else {
														lastStamper = sender;
														lastStamperCount = 1;
													}
													// Waits 200 ms between stamp windows so they do not
													// open at the same instant.
													Thread.sleep(200);
													// 繰り返し
													while (priority > 1) {
														priority--;
														lastStamperCount++;
														if (stampMax == 0 
															|| lastStamperCount <= stampMax) {
															createStampWindow(stamp, sound);
															addHistory(false, stampName, cacheTitle, sound, sender, line[1]);
															Thread.sleep(200);
														} else {
															addHistory(true, stampName, cacheTitle, sound, sender, line[1]);
														}
													}
												} else {
													// A file that fails to decode is deleted and its
													// entry dropped, so the next reference fetches it
													// again.
													Files.deleteIfExists(stamp);
													caches.remove(cacheTitle);
													changed.set(true);
												}
											} else {
												addHistory(true, stampName, cacheTitle, sound, sender, line[1]);
											}
										}
									} catch (IOException | InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// Pruning, the server report and the cache.json write run once per tick at most,
				// and only after something changed.
				if (changed.get()) {
					changed.set(false);
					cacheUpdate(accountNo, sessionId, caches);
				}
				
			}, 0, 50, TimeUnit.MILLISECONDS);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts the drain loop for a WebSocket session and the board. Stamps come only from the two
	 * queues. prevCaches holds the last reported cache so wsCacheUpdate sends differences. A
	 * Stamper per sender limits bursts across ticks rather than per batch.
	 */
	private void startWSStampRecv() {
		
		if (apiConnecting.get()) {
			return;
		}
		if (!wsConnecting.get() && !bbsConnecting.get()) {
			return;
		}
		// A pool still running serves the board alone; this one takes over and serves both.
		if (this.recvThreadPool != null) {
			this.recvThreadPool.shutdown();
		}
		
		try {
			Map<String, String> fileCaches = new HashMap<>();
			final Path cacheFilePath = FileSystems.getDefault().getPath(CACHE_FILE);
			if (Files.isReadable(cacheFilePath)) {
				try {
					final byte[] cacheFileBuf = Files.readAllBytes(cacheFilePath);
					fileCaches.putAll(JsonUtils.parse(new String(cacheFileBuf)));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			HashMap<String, String> prevCaches = new HashMap<>();
			AtomicBoolean cacheChanged = new AtomicBoolean(!fileCaches.isEmpty());
			MessageDigest md = MessageDigest.getInstance("MD5");

			final List<InputStream> stampList = new LinkedList<>();

			final LinkedHashMap<String, Stamper> stamperByUser = new LinkedHashMap<>(8);
			
			// prevCaches starts empty, so this first report lists every cached upload as an
			// addition; the online code follows it.
			if (cacheChanged.get()) {
				cacheChanged.set(false);
				wsCacheUpdate(String.valueOf(pageNo), prevCaches, fileCaches);
			}
			webSocket.sendBinary(ByteBuffer.wrap(new byte[]{(byte)WS_CODE_ONLINE}), true);
			
			recvThreadPool = new ScheduledThreadPoolExecutor(1);
			final ScheduledThreadPoolExecutor finalRecvThreadPool = recvThreadPool;
			finalRecvThreadPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
			finalRecvThreadPool.scheduleWithFixedDelay(() -> {
				
				if (!wsConnecting.get() && !bbsConnecting.get()) {
					finalRecvThreadPool.shutdown();
					return;
				}
				
				String accountNo = null;
				
				// accountNo is set only while the WebSocket session is active, so without it
				// wsCacheUpdate skips the socket and only prunes and writes the file.
				if (wsConnecting.get()) {
					accountNo = String.valueOf(pageNo);
					while (!wsStampQueue.isEmpty()) {
						stampList.add(wsStampQueue.poll());
					}
				}
				
				if (bbsConnecting.get()) {
					while (!bbsStampQueue.isEmpty()) {
						stampList.add(bbsStampQueue.poll());
					}
				}
				
				String type = null;
				String sender = null;
				
				while (!stampList.isEmpty()) {
					final InputStream is = stampList.remove(0);
					try {
						if (is != null) {
							try (final BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
								final String[][] stamps = reader
										.lines()
										.filter(s -> !s.trim().isEmpty())
										.map(s -> s.split("\t"))
										.sorted(Comparator.comparingLong(e -> Long.parseLong(e[1])))
										.toArray(String[][]::new);
								for (final String[] line : stamps) {
									
									try {
										type = line[0];
										
										String cacheTitle = null;
										Path stamp = null;
										Path sound = null;
										
										if (type.equals("url")) {
											final URL url = new URL(line[2].trim());
											cacheTitle = url.toString();
											stamp = getUrlImage(md, fileCaches, cacheChanged, url);
										} else
										if (type.equals("cache")) {
											cacheTitle = "upload:"+line[2];
											stamp = getCacheFile(fileCaches, cacheChanged, cacheTitle);
										} else
										if (type.equals("upload")) {
											stamp = getWSUploadFile(fileCaches, cacheChanged, line[2]);
											if (stamp != null) {
												// The title uses the hash from the renamed file,
												// lower-cased, matching the keys getWSUploadFile
												// registers.
												cacheTitle = "upload:"+stamp.getFileName().toString().toLowerCase();
											}
										} else
										if (type.equals("mix")) {
											// line[2]: 音声種別, 画像種別
											final char soundType = line[2].charAt(0);
											final char imageType = line[2].charAt(1);
											if (soundType == 'c') {
												sound = getCacheFile(fileCaches, cacheChanged, "upload:"+line[4]);
											} else
											if (soundType == 'd') {
												sound = getWSUploadFile(fileCaches, cacheChanged, line[4]);
											}
											if (imageType == 'u') {
												final URL url = new URL(line[5]);
												cacheTitle = url.toString();
												stamp = getUrlImage(md, fileCaches, cacheChanged, url);
											} else
											if (imageType == 'c') {
												cacheTitle = "upload:"+line[5];
												stamp = getCacheFile(fileCaches, cacheChanged, cacheTitle);
											} else
											if (imageType == 'd') {
												stamp = getWSUploadFile(fileCaches, cacheChanged, line[5]);
												if (stamp != null) {
													cacheTitle = "upload:"+ stamp.getFileName().toString().toLowerCase();
												}
											}
										}
								
										if (stamp != null && Files.isReadable(stamp)) {
											// For upload and mix lines built by wsStamp, field 3
											// holds the hex of the message's 16-byte prefix, so
											// that value is what the sender block and Stamper
											// counts use.
											sender = line[3];
											String stampName = stamp.getFileName().toString();
											
											if (!stampBlocks.get(BLOCK_CACHE).contains(stampName)
													&& !stampBlocks.get(BLOCK_KEY).contains(cacheTitle)
													&& !stampBlocks.get(BLOCK_USER).contains(sender)
													&& ((sound == null) 
														|| !stampBlocks.get(BLOCK_SOUND).contains(sound.getFileName().toString()))
													&& (stampMax == 0 
														|| (stamperByUser.getOrDefault(sender, Stamper.EMPTY).interval >= 0))
												) {
												addHistory(false, stampName, cacheTitle, sound, sender, line[1]);
												if (createStampWindow(stamp, sound)) {
													final Stamper stamper;
													// A sender's first stamp starts a 300-tick window.
													// When the count reaches stampMax the interval
													// becomes -300, blocking the sender for about 15 s;
													// with stampMax 2 the second stamp triggers the
													// block. With stampMax 0 the block is set but
													// ignored by the check above.
													if (!stamperByUser.containsKey(sender)) {
														stamper = new Stamper(STAMPS_INTERVAL);
														stamperByUser.put(sender, stamper);
													} else {
														stamper = stamperByUser.get(sender);
													}
													stamper.stamps++;
													if (stamper.stamps >= stampMax) {
														stamper.interval = -STAMPS_INTERVAL;
													}
												
													Thread.sleep(100);
												} else {
													Files.deleteIfExists(stamp);
													fileCaches.remove(cacheTitle);
													cacheChanged.set(true);
												}
											} else {
												addHistory(true, stampName, cacheTitle, sound, sender, line[1]);
											}
										}
									} catch (IOException | InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// Each tick moves every interval one step toward zero and removes entries at 1 or
				// -1, so a sender's count expires 300 ticks after its first stamp, or 300 ticks
				// after it was blocked.
				final Iterator<Stamper> stampsIt = stamperByUser.values().iterator();
				while (stampsIt.hasNext()) {
					Stamper stamper = stampsIt.next();
					if (stamper.interval == 1 || stamper.interval == -1) {
						stampsIt.remove();
					} else if (stamper.interval > 0) {
						stamper.interval--;
					} else
					if (stamper.interval < 0) {
						stamper.interval++;
					}
				}
				
				if (cacheChanged.get()) {
					cacheChanged.set(false);
					wsCacheUpdate(accountNo, prevCaches, fileCaches);
				}
				
			}, 0, 50, TimeUnit.MILLISECONDS);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the board flag first so a running task ends, stops the pool, drops the reader and any
	 * queued batches, then lets stopStampRecv end the drain loop if nothing else needs it.
	 */
	private void stopBbsStampRecv() {
		bbsConnecting.set(false);
		if (bbsThreadPool != null && !bbsThreadPool.isShutdown()) {
			bbsThreadPool.shutdownNow();
		}
		bbsThreadPool = null;
		bbsReader = null;
		bbsStampQueue.clear();
		stopStampRecv();
	}
	
	/**
	 * Restarts board polling with a new period; the first read comes after one full interval. Each
	 * tick reloads the reader and queues every returned URL list as lines of url, now, URL, "bbs".
	 * It sends new replies to showRes, and shows the new thread URL when the reader moved on.
	 */
	private void bbsStampRecv(JTextField threadUrlField, int interval) {
		
		if (!bbsConnecting.get()) {
			return;
		}
		
		if (bbsThreadPool != null && !bbsThreadPool.isShutdown()) {
			bbsThreadPool.shutdownNow();
		}
		
		bbsThreadPool = new ScheduledThreadPoolExecutor(1);
		final ScheduledThreadPoolExecutor finalBbsThreadPool = bbsThreadPool;
		bbsThreadPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		bbsThreadPool.scheduleWithFixedDelay(() -> {
			if (!bbsConnecting.get()) {
				finalBbsThreadPool.shutdown();
				return;
			}
			
			final BbsReader br = bbsReader;
			if (br != null) {
				final int lastRes = br.getThreadRes();
				final Map<Integer, String[]> dat = br.getThreadDat();
				final List<List<String>> urls = br.reload();
				for (List<String> url : urls) {
					final String date = String.valueOf(System.currentTimeMillis()/1000);
					StringBuilder sb = new StringBuilder();
					url.forEach(s -> sb.append(String.join("\t", new String[] {"url", date, s, "bbs"})).append("\n"));
					bbsStampQueue.add(new ByteArrayInputStream(sb.toString().getBytes()));
				}
				
				if (bbsResReading) {
					if (!urls.isEmpty()) {
						
						// Takes as many reply numbers after lastRes as reload returned lists,
						// skipping numbers missing from the data; with lastRes 10 and 3 lists,
						// replies 11 to 13 are looked up.
						final List<String[]> newRes = IntStream.range(lastRes+1, lastRes+urls.size()+1)
								.mapToObj(r -> dat.get(r))
								.filter(e -> e != null)
								.collect(Collectors.toList())
								;
						SwingUtilities.invokeLater(() -> {
							if (showRes != null) {
								// A reply is shown only when no NG word appears in its fields 0
								// and 2; the filter runs on the event thread, where the word list
								// is edited.
								final List<String[]> ngNewRes = newRes.stream().filter(
										res -> bbsNGWords.stream().allMatch(
												ng -> !res[0].contains(ng) && !res[2].contains(ng))
										)
									.collect(Collectors.toList());
								if (!ngNewRes.isEmpty()) {
									showRes.addRes(ngNewRes);
									showRes.show();
								}
							}
						});
					}
				}
				if (br.threadChanged()) {
					String threadUrl = br.getThreadUrl();
					SwingUtilities.invokeLater(() -> threadUrlField.setText(threadUrl));
				}
			}
		}, interval, interval, TimeUnit.MILLISECONDS);
	}

	/**
	 * Prunes the cache directory to cacheLimit files, oldest modified time first, and drops every
	 * map entry pointing at a deleted file. With a limit of 100 and 103 files, the three oldest
	 * go. When logged in, it posts the upload file names one per line; it then rewrites
	 * cache.json.
	 */
	private void cacheUpdate(String accountNo, String sessionId, HashMap<String, String> caches) {
		try {

			final long cached;
			try (final Stream<Path> fs = Files.list(cachePath)) {
				cached = fs.count();
			}
			if (cached > cacheLimit) {
				try (final Stream<Path> fs = Files.list(cachePath)) {
					// A file whose time cannot be read compares as equal, so its place in the
					// order is unspecified.
					final List<Path> flist = fs.sorted((a, b) -> {
								try {
									return Files.getLastModifiedTime(a).compareTo(Files.getLastModifiedTime(b));
								} catch (IOException e) {
									return 0;
								}
							})
							.collect(Collectors.toList());
					while (flist.size() > cacheLimit) {
						final Path f = flist.remove(0);
						if (Files.deleteIfExists(f)) {
							final String fn = f.getFileName().toString();
							final String[] keys = caches.entrySet().stream().filter(e -> e.getValue().equals(fn))
									.map(e -> e.getKey())
									.toArray(String[]::new);
							for (String cache : keys) {
								caches.remove(cache);
							}
						}
					}
				}
			}
			
			if (accountNo != null && sessionId != null) {
				final HttpURLConnection conn = getPostConnection(createApiUrlStr("update"
						, accountNo
						, Collections.singletonMap("session", sessionId))
						, true);
				try (final DataOutputStream dos = new DataOutputStream(conn.getOutputStream())) {
					dos.writeBytes(caches.entrySet()
							.stream()
							.filter(e -> e.getKey().startsWith("upload:"))
							.map(e -> e.getValue())
							.collect(StringBuilder::new
									, (s, e) -> s.append(e).append("\n")
									, (s1, s2) -> s1.append(s2).append("\n"))
									.toString()
									.trim());
					dos.flush();
				}
				getResponse(conn);
			}
			
			try (final BufferedWriter writer = Files.newBufferedWriter(FileSystems.getDefault()
					.getPath(CACHE_FILE), StandardOpenOption.CREATE
					, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
				writer.append(JsonUtils.stringify(caches));
				writer.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 登録
	 * *************************************** */
	private Map<String, String> regist() {
		long time = System.currentTimeMillis();
		if (registTime+REGIST_INTERVAL > time) {
			return null;
		} else {
			registTime = time;
		}
		try {
			HttpURLConnection conn = getConnection(createApiUrlStr("regist"));
			String res = getResponse(conn);
			conn.disconnect();
			String[] parts = res.split(":");
			String sessionId = null;
			if (parts.length == 2 && parts[0].equals("id")) {
				sessionId = parts[1];
			}
			if (sessionId != null) {
				MessageDigest md = MessageDigest.getInstance("MD5");
				conn = getPostConnection(createApiUrlStr("regist",
								 Collections.singletonMap("session", sessionId))
						, true);
				try (DataOutputStream dos = new DataOutputStream(conn.getOutputStream())) {
					LocalDateTime nowUtc = LocalDateTime.now(ZoneOffset.UTC);
					final String hash = printHexBinary(
							md.digest((String.valueOf(nowUtc.getMonthValue())
								+String.valueOf(nowUtc.getDayOfMonth())
								+sessionId
								+String.valueOf(nowUtc.getYear()))
									.getBytes())
					).toLowerCase();
					dos.writeBytes(hash);
					dos.flush();
				}
				res = getResponse(conn);
				conn.disconnect();
				parts = res.split(":");
				if (parts.length == 2) {
					HashMap<String, String> map = new HashMap<String, String>(2);
					map.put("no", parts[0]);
					map.put("code", parts[1]);
					return Collections.unmodifiableMap(map);
				}
			}
		} catch (IOException | NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Opens the update socket with the account number and session, using "ws_url" when set. It
	 * waits up to 5 s and returns null on failure or when the input side is already closed.
	 */
	private WebSocket connectUpdateWebSocket(String accountNo, String sessionId) {
		HttpClient client = HttpClient.newHttpClient();
		WebSocket.Builder webSocketBuilder = client.newWebSocketBuilder();
		final String baseUrl;
		if (setting.contains("ws_url")) {
			baseUrl = setting.get("ws_url");
		} else {
			baseUrl = "ws://update-host.example/stamp/ws";
		}
		final String url = String.format("%s?id=%s&sid=%s", baseUrl, accountNo, sessionId);
		CompletableFuture<WebSocket>  wsBuilder = webSocketBuilder.buildAsync(URI.create(url)
				, new WSUpdateListener());
		try {
			WebSocket ws = wsBuilder.get(5000, TimeUnit.MILLISECONDS);
			if (ws != null && !ws.isInputClosed()) {
				return ws;
			}
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			System.out.println(e);
		}
		return null;
	}
	
	/**
	 * Server pushes for the API session: the text "1" requests a fetch on the next tick, and a
	 * close switches the loop back to timed polling with reconnect attempts. The default listener
	 * methods request the next message.
	 */
	private class WSUpdateListener implements WebSocket.Listener {

		private static final String CODE_UPDATE = "1";
		
		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
			if (CODE_UPDATE.equals(data.toString())) {
				forceReload.set(true);
			}
			return WebSocket.Listener.super.onText(webSocket, data, last);
		}
		
		@Override
		public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
			wsUpdateEnable.set(false);
			return WebSocket.Listener.super.onClose(webSocket, statusCode, reason);
		}
	}
	
	/*
	 * キャッシュファイル更新
	 * *************************** */
	private void wsCacheUpdate(String accountNo, Map<String, String> prevCaches, Map<String, String> curCaches) {
		try {

			final long cached;
			try (final Stream<Path> fs = Files.list(cachePath)) {
				cached = fs.count();
			}
			if (cached > cacheLimit) {
				try (final Stream<Path> fs = Files.list(cachePath)) {
					final List<Path> flist = fs.sorted((a, b) -> {
								try {
									return Files.getLastModifiedTime(a).compareTo(Files.getLastModifiedTime(b));
								} catch (IOException e) {
									return 0;
								}
							})
							.collect(Collectors.toList());
					while (flist.size() > cacheLimit) {
						final Path f = flist.remove(0);
						if (Files.deleteIfExists(f)) {
							final String fn = f.getFileName().toString();
							final String[] keys = curCaches.entrySet().stream().filter(e -> e.getValue().equals(fn))
									.map(e -> e.getKey())
									.toArray(String[]::new);
							for (String cache : keys) {
								curCaches.remove(cache);
							}
						}
					}
				}
			}
			
			if (accountNo != null) {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(WS_CODE_UPDATE_CACHES);
				try (final DataOutputStream dos = new DataOutputStream(baos)) {
					dos.writeBytes(prevCaches.entrySet()
							.stream()
							.filter(e -> e.getKey().startsWith("upload:") && !curCaches.containsKey(e.getKey()))
							.map(e -> e.getValue())
							.collect(StringBuilder::new
									, (s, e) -> s.append('-').append(e).append("\n")
									, (s1, s2) -> s1.append('-').append(s2).append("\n"))
									.toString());
					dos.writeBytes(curCaches.entrySet()
							.stream()
							.filter(e -> e.getKey().startsWith("upload:") && !prevCaches.containsKey(e.getKey()))
							.map(e -> e.getValue())
							.collect(StringBuilder::new
									, (s, e) -> s.append('+').append(e).append("\n")
									, (s1, s2) -> s1.append('+').append(s2).append("\n"))
									.toString()
									.trim());
				}
				webSocket.sendBinary(ByteBuffer.wrap(baos.toByteArray()), true);
			}
			
			try (final BufferedWriter writer = Files.newBufferedWriter(FileSystems.getDefault()
					.getPath(CACHE_FILE), StandardOpenOption.CREATE
					, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
				writer.append(JsonUtils.stringify(curCaches));
				writer.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		prevCaches.clear();
		prevCaches.putAll(curCaches);
	}
	
	/**
	 * Registers through the WebSocket host: the ws or wss base becomes http or https plus
	 * "/regist". The first GET must return 200 and a Time header. A second GET to regist/ plus the
	 * lower-case MD5 of time and body must return digits, a colon and letters or digits, which
	 * become the number and code. Any other outcome gives null.
	 */
	private Map<String, String> wsRegist() {
		try {
			final String baseUrl;
			if (setting.contains("url2")) {
				baseUrl = setting.get("url2");
			} else {
				baseUrl = "wss://ws-host.example/ws/";
			}
			String wsRegistUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl+"/";
			wsRegistUrl += "regist";
			if (wsRegistUrl.startsWith("ws://")) {
				wsRegistUrl = wsRegistUrl.replace("ws://", "http://");
			} else
			if (wsRegistUrl.startsWith("wss://")) {
				wsRegistUrl = wsRegistUrl.replace("wss://", "https://");
			}
			HttpURLConnection conn = getConnection(wsRegistUrl);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			final String time = conn.getHeaderField("Time");
			if (time == null) {
				return null;
			}
			final String hashBase = getResponse(conn);
			conn = getConnection(wsRegistUrl+"/"+printHexBinary(MessageDigest.getInstance("MD5").digest((time+hashBase).getBytes())).toLowerCase());
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			final String res = getResponse(conn);
			if (!res.matches("^\\d+:[0-9a-zA-Z]+$")) {
				return null;
			}
			final String[] parts = res.split(":");
			if (parts.length != 2) {
				return null;
			}
			HashMap<String, String> map = new HashMap<String, String>(2);
			map.put("no", parts[0]);
			map.put("code", parts[1]);
			return Collections.unmodifiableMap(map);
		} catch (IOException | NoSuchAlgorithmException e) {
			System.out.println(e);
			return null;
		}
	}
	
	/**
	 * Turns a binary stamp payload into one tab line for the receive loop, stamped with the
	 * receive time in seconds. For URL and cache codes the payload text follows the date and
	 * supplies the remaining fields. For uploads and sound messages, the body is written to temp
	 * files in the cache so getWSUploadFile can rename them later.
	 */
	private void wsStamp(short code, byte[] chunk) {
		try {
			final String date = String.valueOf(System.currentTimeMillis()/1000);
			final StringBuilder sb = new StringBuilder();
			if (code == WS_CODE_STAMP_URL) {
				sb.append("url").append("\t")
				.append(date).append("\t")
				.append(new String(chunk));
			} else
			if (code == WS_CODE_STAMP_CACHE) {
				sb.append("cache").append("\t")
				.append(date).append("\t")
				.append(new String(chunk));
			} else
			if (code == WS_CODE_STAMP_UP) {
				// 先頭: ハッシュ(MD5), 以降: ファイル内容
				String hashStr = printHexBinary(Arrays.copyOf(chunk, HASH_BYTES)).toLowerCase();
				// The bytes after the 16-byte hash are the file content; the line records the temp
				// name and the lower-case hash.
				byte[] fileBytes = Arrays.copyOfRange(chunk, HASH_BYTES, chunk.length);
				Path tempFile = Files.createTempFile(cachePath, "peta", null);
				Files.write(tempFile, fileBytes);
				sb.append(String.join("\t", "upload", date, tempFile.getFileName().toString(), hashStr));
			} else
			if (code == WS_CODE_STAMP_SOUND) {
				// ハッシュ(MD5), 音声種別, 音声長, 音声, 画像種別, 画像長, 画像
				String hashStr = printHexBinary(Arrays.copyOf(chunk, HASH_BYTES)).toLowerCase();
				
				// After the hash come a sound type byte, a 4-byte little-endian length and the
				// sound, then the same for the image; length bytes 10 00 00 00 mean 16 bytes.
				ByteBuffer mixBuffer = ByteBuffer.wrap(chunk, HASH_BYTES, chunk.length-HASH_BYTES);
				
				char soundType = (char)mixBuffer.get();
				
				byte[] soundBytes = new byte[mixBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt()];
				if (soundBytes.length == 0) {
					// A zero-length sound drops the whole message without queuing anything.
					return;
				}
				mixBuffer.get(soundBytes);
				
				char imageType = (char)mixBuffer.get();
				byte[] imageBytes = new byte[mixBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt()];
				mixBuffer.get(imageBytes);

				sb.append("mix").append("\t")
				.append(date).append("\t")
				.append(soundType).append(imageType).append("\t")
				.append(hashStr).append("\t");
				
				if (soundType == 'c') {
					sb.append(new String(soundBytes)).append("\t");
				} else
				if (soundType == 'd') {
					Path soundFile = Files.createTempFile(cachePath, "peta_snd", null);
					Files.write(soundFile, soundBytes);
					sb.append(soundFile.getFileName().toString()).append("\t");
				}

				if (imageType == 'c' || imageType == 'u') {
					sb.append(new String(imageBytes));
				} else
				if (imageType == 'd') {
					Path stampFile = Files.createTempFile(cachePath, "peta_img", null);
					Files.write(stampFile, imageBytes);
					sb.append(stampFile.getFileName().toString());
				}
			}
			wsStampQueue.add(new ByteArrayInputStream(sb.toString().getBytes()));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Collects the login reply text and tells the waiting wsLogin when it is complete. It
	 * reassembles binary messages from their parts and hands stamp codes to wsStamp. On close
	 * during a session it runs the disconnect path.
	 */
	private class WSListener implements WebSocket.Listener {

		private final JToggleButton connectButton;
		
		public WSListener(JToggleButton connectButton) {
			this.connectButton = connectButton;
		}
		
		/**
		 * Returned for partial messages; it is never completed, so the WebSocket does not reclaim
		 * the buffers held in dataParts.
		 */
		private final CompletableFuture<?> accumulated = new CompletableFuture<>();
		private final List<ByteBuffer> dataParts = new LinkedList<>();
		
		private final static String ERROR_LINE = "error:";
		/**
		 * All text messages joined. getError returns the text between "error:" and the first
		 * newline, and getVersion returns what follows the last newline: "error:code" plus a
		 * newline and a version gives "code" and that version.
		 */
		private String loginReply = "";
		public boolean isError() {
			return loginReply.startsWith(ERROR_LINE); 
		}
		public String getError() {
			if (!isError()) {
				return "";
			} else {
				int nl = loginReply.indexOf("\n");
				if (nl == -1) {
					return loginReply.substring(ERROR_LINE.length());
				} else {
					return loginReply.substring(ERROR_LINE.length(), nl);
				}
			}
		}
		public String getVersion() {
			int nl = loginReply.lastIndexOf("\n");
			if (nl == -1) {
				return "";
			} else {
				return loginReply.substring(nl+1);
			}
		}
		
		private boolean connected = false;
		
		public boolean isConnected() {
			return connected;
		}
		
		@Override
		public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {

			dataParts.add(data);
			webSocket.request(1);
			
			if (last) {
				short code = (short) Byte.toUnsignedInt(dataParts.get(0).get());
				int size = dataParts.stream().collect(Collectors.summingInt(buf -> buf.capacity()));
				byte[] chunk = null;
				if (size > 1) {
					chunk = new byte[size-1];
					int i = 0;
					for (ByteBuffer bb : dataParts) {
						int len = bb.capacity()-bb.position();  
						bb.get(chunk, i, len);
						i += len;
					}
				}
				switch (code) {
				case WS_CODE_STAMP_URL:
				case WS_CODE_STAMP_CACHE:
				case WS_CODE_STAMP_UP:
				case WS_CODE_STAMP_SOUND:
					wsStamp(code, chunk);
					break;
				}
				dataParts.clear();
				return null;
			} else {
				return accumulated;
			}
		}

		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
			webSocket.request(1);
			
			loginReply += data;
			
			if (last) {
				if (!connected) {
					connected = true;
					try {
						synchronized (PetaPeta.this) {
							PetaPeta.this.notify();
						}
					} catch (Exception e) {
					}
				}
				return null;
			} else {
				return accumulated;
			}

		}
		
		@Override
		public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
			wsEnable.set(false);
			if (wsConnecting.get()) {
				SwingUtilities.invokeLater(() -> {
					if (connectButton.isSelected()) {
						connectButton.doClick();
						JOptionPane.showMessageDialog(PetaPeta.this
								, "接続が切断されました");
					}
				});
			}
			return WebSocket.Listener.super.onClose(webSocket, statusCode, reason);
		}
	}

	/**
	 * Per-sender burst state for the WebSocket loop: stamps counts shown stamps, and interval
	 * counts ticks, positive while the count window runs and negative while the sender is blocked.
	 * EMPTY, with interval 0, stands for senders not yet seen.
	 */
	private static class Stamper {
		private final static Stamper EMPTY = new Stamper(0);
		int interval;
		int stamps; 
		
		Stamper(int interval) {
			this.interval = interval;
		}
	}
}
