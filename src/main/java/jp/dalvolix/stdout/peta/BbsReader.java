/*
 * Follows a bulletin-board thread given by a URL. It finds the board by probing for subject.txt up
 * the URL path, picks the thread from the board's subject list, and checks whether the thread's
 * DAT file can be fetched directly or through a rawmode.cgi found by probing common script
 * directories. reload is then called repeatedly: it fetches only the responses after thread.res,
 * stores them in the Thread's dat map, and returns the URLs found in each new response. When the
 * response count reaches the configured limit, findNextThread picks a successor thread, and
 * threadChanged reports that switch once. Progress messages go to the supplied consumer.
 */
package jp.dalvolix.stdout.peta;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jp.dalvolix.stdout.peta.bbs.Utils;

import org.mozilla.universalchardet.UniversalDetector;

public class BbsReader {

    /**
     * Indexes into the String[] values returned by getThreadDat, in the order setDatLines fills
     * them: name, date, message.
     */
    public static final int DAT_NAME = 0;
    public static final int DAT_DATE = 1;
    public static final int DAT_RES = 2;
    
    private static final String READ_CGI = "read.cgi";
    private static final String RAWMODE_CGI = "rawmode.cgi";
    private static final String SUBJECT_TXT = "subject.txt";
    /**
     * Matches a subject line such as "1234.dat<>Title (12)": group 1 is the file name, group 2 the
     * numeric id, group 3 the title and group 4 the response count. Either "," or "<>" may
     * separate the file name from the title.
     */
    private static final Pattern SUBJECT_LINE = Pattern.compile("((\\d+)\\.\\w+)(?:,|<>)(.*?)\\((\\d+)\\)");
    private static final Pattern URL_PATTERN = Pattern.compile("h?ttps?://[\\w:@\\-\\.]+[\\w/%#\\$&\\?\\(\\)~\\.\\+\\-=]*");

    private final Consumer<String> logged;

    private String cgiDirUrl;
    private URL rawmodeCgiUrl;
    private URL bbsUrl;
    private Thread thread;
    /**
     * Response limit; once it is positive and thread.res reaches it, reload looks for a next
     * thread.
     */
    private int responses;
    private boolean threadChanged = false;

    BbsReader(String urlstr, int responses, Consumer<String> logged) throws Exception {
        // parseUrl makes network probes and sets bbsUrl, thread and the CGI URLs; if it cannot
        // resolve a board and thread, construction fails.
        if(!parseUrl(urlstr)) throw new Exception("URLエラー");

        this.logged = logged;
        this.responses = responses;
    
        startedLog();
    }

    private String strDecode(byte[] buffer) {
        // Detects the charset with juniversalchardet and falls back to UTF-8 when nothing is
        // detected; returns null if the JVM does not support the detected charset.
        UniversalDetector det = new UniversalDetector(null);
        det.handleData(buffer, 0, buffer.length);
        det.dataEnd();
        String charset = det.getDetectedCharset();

        if(charset == null) charset = "UTF-8";

        String s = null;
        try {
            s = new String(buffer, charset);
        }
        catch(UnsupportedEncodingException ex) {
        }
        return s;
    }

    /**
     * Reads the whole body first, then returns null unless the Content-Type header contains
     * text/plain; callers treat null as "not a text resource".
     */
    private String getPlainText(URL url) throws IOException {
        String plainText = null;

        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        
        String contentType = conn.getContentType();

        try(BufferedInputStream in = new BufferedInputStream(conn.getInputStream())) {
            int i;
            byte[] b = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while((i = in.read(b)) != -1) out.write(b, 0, i);

            if(contentType == null || !contentType.contains("text/plain")) return null;

            plainText = strDecode(out.toByteArray());
        }

        return plainText;
    }

    /**
     * Accepts the body as a subject list only if every non-blank line matches the whole-line
     * pattern; otherwise returns null, which parseUrl uses to skip non-board URLs. A text body
     * with no non-blank lines yields an empty map, not null.
     */
    private Map<String, String> readSubjectTxt(URL url) throws IOException {
        String plainText = getPlainText(url);

        Map<String, String> subjects = null;
        if(plainText != null) {
            List<String> lines = Stream.of(plainText.split("\n"))
                                    .map(s -> s.trim())
                                    .filter(s -> !s.isEmpty())
                                    .collect(Collectors.toList());

            Pattern WHOLE_SUBJECT_LINE = Pattern.compile("^\\d+\\.\\w+(,|<>).*?\\(\\d+\\)$");
            boolean isSubject = lines.stream()
                                    .allMatch(
                                        s -> WHOLE_SUBJECT_LINE.matcher(s).matches()
                                    );
            if(isSubject) {
                subjects = new LinkedHashMap<>();
                for(String line : lines) {
                    // The key is the text before the first dot, so "1234.dat<>Title (5)" is stored
                    // under "1234". The first line per key wins, and insertion order follows the
                    // file.
                    subjects.putIfAbsent(line.substring(0, line.indexOf(".")), line);
                }
                subjects = Collections.unmodifiableMap(subjects);
            }
        }

        return subjects;
    }

    private List<String> readThreadDat(Thread thread) throws IOException {
        return readThreadDat(thread, 0);
    }

    /**
     * 指定されたレスから最後までDATを取得する
     * @param thread スレッド
     * @param startRes レス開始(0スタート)
     * @return レスリストを返す
     * @throws IOException 読み込みエラー
     */
    private List<String> readThreadDat(Thread thread, int startRes) throws IOException {
        return readThreadDat(thread, startRes, -1);
    }

    /**
     * 指定されたレスの範囲でDATを取得する
     * @param thread スレッド
     * @param startRes レス開始(0スタート)
     * @param endRes レス終了
     */
    private List<String> readThreadDat(Thread thread, int startRes, int endRes) throws IOException {
        List<String> lines = null;

        // Direct mode downloads the whole DAT and slices it locally; rawmode asks the server for
        // responses from startRes+1 onward.
        if(rawmodeCgiUrl == null) {  // DAT直接取得
            lines = readThreadDat(new URL(bbsUrl.toString() + "dat/" + thread.file));
            if(lines != null && startRes < lines.size()) {
                // endRes is exclusive, and any value not above startRes means "to the end".
                // Example: 30 lines with startRes 25 keep indexes 25 to 29, stored as response
                // numbers 26 to 30.
                lines = Collections.unmodifiableList(lines.subList(startRes, endRes > startRes ? endRes : lines.size()));
                thread.setDatLines(startRes+1, lines);
            }
            else if(lines != null) lines = Collections.emptyList();
        }
        else {  // rawmode使用
            // Builds the rawmode URL from the CGI URL, the board path, the thread id and an open
            // range such as "26-".
            lines = readThreadDat(new URL(rawmodeCgiUrl.toString() + bbsUrl.getPath()
                                        + thread.id + "/" + (startRes+1) + "-"));
            if(lines != null)
                thread.setDatLines(startRes+1, lines);
        }

        return lines;
    }

    private List<String> readThreadDat(URL url) throws IOException {
        String plainText = getPlainText(url);

        List<String> lines = null;
        if(plainText != null) {
            // The appended space lets a line that ends in <> still yield its last, otherwise
            // empty, field when split.
            lines = Stream.of(plainText.split("\n"))
                        .map(s -> s.trim())
                        .filter(s -> !s.isEmpty())
                        .map(s -> s + " ")
                        .collect(Collectors.toList());
            // A body with only blank lines is reported as null, the same as a non-text response.
            if(lines.isEmpty()) return null;

            lines = Collections.unmodifiableList(lines);
        }

        return lines;
    }

    /**
     * Returns false when no board or thread can be resolved. On success it sets thread, cgiDirUrl
     * and bbsUrl, and sets rawmodeCgiUrl only when DAT files cannot be fetched directly.
     */
    private boolean parseUrl(String urlstr) throws IOException {
        URL url = new URL(urlstr);
        
        URL cgiDir = null;
        Path threadPath = null;
        
        // With read.cgi in the path, the part before it becomes the CGI directory and the part
        // after it the board/thread path. For example, /test/read.cgi/board/1234/ gives cgiDir
        // .../test/ and threadPath /board/1234.
        int cgiPos = url.getPath().indexOf(READ_CGI);
        if(cgiPos == -1) {
            //URLにread.cgiが含まれない
            threadPath = Paths.get(url.getPath());
        }
        else {
            cgiDir = new URL(url.getProtocol() + "://"
                    + url.getAuthority()
                    + url.getPath().substring(0, cgiPos));
            threadPath = Paths.get(url.getPath().substring(cgiPos + READ_CGI.length()));
        }

        URL bbsUrl = null;

        Map<String, String> subjects = null;

        // Probes subject.txt from the deepest path prefix up to the host root. For /board/1234 it
        // tries /board/1234/subject.txt, then /board/subject.txt, then /subject.txt, and stops at
        // the first one that parses.
        int nc = threadPath.getNameCount();
        while(bbsUrl == null && nc >= 0) {
            URL subjectUrl = 0 == nc ?
              new URL(url.getProtocol() + "://"
                    + url.getAuthority() + "/" 
                    + SUBJECT_TXT)
            : new URL(url.getProtocol() + "://"
                    + url.getAuthority() + "/"
                    + threadPath.subpath(0, nc) + "/"
                    + SUBJECT_TXT);

            // Network errors are ignored, so the search moves on to the next shorter prefix.
            try {
                subjects = readSubjectTxt(subjectUrl);
            }
            catch(IOException e) {
            }
            if(subjects != null) {
                // The board URL is the subject.txt URL cut after its last slash, so it ends with
                // "/".
                bbsUrl = new URL(subjectUrl.toString().substring(0, subjectUrl.toString().lastIndexOf("/") + 1));
            }
            nc--;
        }
        if(bbsUrl == null) return false;

        String threadFile = null;
        // The thread is the first path segment that is a key in the subject list, e.g. "1234" in
        // /board/1234.
        for(int i=0; threadFile == null && i<threadPath.getNameCount(); i++) {
            if(subjects.containsKey(threadPath.getName(i).toString())) {
                threadFile = threadPath.getName(i).toString();
            }
        }

        // Without a matching segment, the first entry is used; because the map keeps insertion
        // order, this is the first line of subject.txt.
        if(threadFile == null && !subjects.isEmpty()) {
            threadFile = subjects.keySet().toArray(new String[0])[0];
        }

        if(threadFile == null || !subjects.containsKey(threadFile)) return false;

        Matcher m = SUBJECT_LINE.matcher(subjects.get(threadFile));
        if(!m.matches()) return false;
        
        String datFile = m.group(1);
        URL threadFileUrl = new URL(bbsUrl.toString() + "dat/" + datFile);

        // DATを直接取得できるかチェックする
        boolean datGettable;
        // A HEAD probe on the DAT file chooses the mode. If it succeeds and no read.cgi directory
        // is known yet, /test/ then /bbs/ read.cgi are probed from the board's parent upward. For
        // board path /a/b/ the order is /a/test/, /a/bbs/, /test/, /bbs/.
        if(datGettable = isHttpConnect(threadFileUrl)) {
            if(cgiDir == null) {
                Path bbsPath = Paths.get(bbsUrl.getPath());
                nc = bbsPath.getNameCount() - 1;
                String[] dirs = {"/test/", "/bbs/"};
                while(cgiDir == null && nc >= 0) {
                    String dirPath = nc == 0 ? "" : ("/" + bbsPath.subpath(0, nc));
                    for(String dir : dirs) {
                        String cgi = bbsUrl.getProtocol() + "://" + bbsUrl.getAuthority()
                                        + dirPath + dir + READ_CGI;
                        if(isHttpConnect(new URL(cgi + bbsUrl.getPath() + threadFile + "/"))) {
                            cgiDir = new URL(cgi);
                            break;
                        }
                    }
                    nc--;
                }
            }
        }
        else {
            // DATを直接取得できないのでrawmode.cgiを探す
            if(cgiDir == null) {
                // Same upward search, but for rawmode.cgi, trying /bbs/ before /test/ and probing
                // the thread path without a trailing slash.
                Path bbsPath = Paths.get(bbsUrl.getPath());
                nc = bbsPath.getNameCount() - 1;
                String[] cgiDirs = {"/bbs/", "/test/"};
                while(cgiDir == null && nc >= 0) {
                    String dirPath = nc == 0 ? "" : ("/" + bbsPath.subpath(0, nc));
                    for(String cgiDirStr : cgiDirs) {
                        String cgi = bbsUrl.getProtocol() + "://" + bbsUrl.getAuthority()
                                        + dirPath + cgiDirStr + RAWMODE_CGI;
                        if(isHttpConnect(new URL(cgi + bbsUrl.getPath() + threadFile))) {
                            cgiDir = new URL(cgi);
                            break;
                        }
                    }
                    nc--;
                }
            }
            else {
                // A CGI directory taken from the given URL is reused for rawmode.cgi in that same
                // directory.
                cgiDir = new URL(cgiDir.toString() + RAWMODE_CGI);
            }
        }
        if(cgiDir == null) {
            return false;
        }
        else {
            thread = new Thread(datFile, m.group(2), m.group(3), Integer.parseInt(m.group(4)));
            // Keeps only the directory part ending in "/" (for example .../test/read.cgi becomes
            // .../test/), so getThreadUrl can append read.cgi to it.
            this.cgiDirUrl = cgiDir.getProtocol() + "://" + cgiDir.getAuthority()
                            + cgiDir.getPath().substring(0, cgiDir.getPath().lastIndexOf("/") + 1);
            // rawmodeCgiUrl stays null in direct mode, and readThreadDat and reload branch on
            // that.
            if(!datGettable)
                rawmodeCgiUrl = cgiDir;
            this.bbsUrl = bbsUrl;
            return true;
        }
    }

    /**
     * Sends a HEAD request and treats 200, or 405 (method not allowed), as "the resource exists";
     * any other status or an IOException gives false.
     */
    private boolean isHttpConnect(URL url) {
        boolean connect = false;
        try {
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("HEAD");
            conn.connect();
            int status = conn.getResponseCode(); 
            if(status == HttpURLConnection.HTTP_OK) {
                getResponse(conn);
                connect = true;
            }
            else if(status == HttpURLConnection.HTTP_BAD_METHOD) {
                // Method not allowed
                connect = true;
            }
        }
        catch(IOException e) {
            // 何もしない
        }

        return connect;
    }

    private String getResponse(HttpURLConnection conn) throws IOException {
        return getResponse(conn.getInputStream());
    }

    /**
     * Returns an empty string when the error stream cannot be read.
     */
    private String getErrorResponse(HttpURLConnection conn) {
        String rtn = "";
        try {
            rtn = getResponse(conn.getErrorStream());
        }
        catch(IOException e) {
        }
        return rtn;
    }
    
    /**
     * Joins the lines without separators, decoding with the platform default charset; a null
     * stream gives an empty string.
     */
    private String getResponse(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        String s;
        if(in != null) {
            try(BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                while((s = reader.readLine()) != null) {
                    sb.append(s);
                }
            }
        }
        return sb.toString();
    }

    private void logged(String msg) {
        logged.accept(msg);
    }

    private void startedLog() {
        logged(String.format("[%s]の取得を開始しました", getThreadTitle()));
    }

    // -- GETTER & SETTER --
    public void setRes(int res) {
        responses = res;
    }

    public String getBbsUrl() {
        return bbsUrl.toString();
    }

    public String getThreadTitle() {
        if(thread != null)
            return thread.title;
        else
            return "";
    }

    public String getThreadUrl() {
        if(thread != null)
            return String.format("%s%s%s%s/", cgiDirUrl, READ_CGI, bbsUrl.getPath(), thread.id);
        else
            return bbsUrl.toString();
    }

    public Map<Integer, String[]> getThreadDat() {
        // A read-only view of the live map, so responses added by later reloads show through it.
        if(thread != null)
            return Collections.unmodifiableMap(thread.dat);
        else
            return null;
    }

    public int getThreadRes() {
        if(thread != null)
            return thread.res;
        else
            return -1;
    }

    /**
     * Returns one list of URLs per newly fetched response, in order. It returns an empty list when
     * nothing new arrived or an IOException occurred.
     */
    public List<List<String>> reload() {
        try {
            Map<String, String> subjects = null;

            //--- Threadリロード & 次スレ検出 ---
            List<String> datLines = null;
            // In direct mode, the DAT is downloaded only when subject.txt reports more responses
            // than were already read. For example, "(120)" with thread.res 100 fetches from
            // response 101. Rawmode always requests the tail.
            if(rawmodeCgiUrl == null) {  // dat直接取得
                URL subjectTxt = new URL(bbsUrl.toString() + SUBJECT_TXT);
                subjects = readSubjectTxt(subjectTxt);
                // If the thread id is missing from subject.txt, the empty string does not match
                // and nothing is fetched.
                Matcher m = SUBJECT_LINE.matcher(subjects == null ? "" : subjects.getOrDefault(thread.id, ""));
                if(m.matches()) {
                    if(Integer.parseInt(m.group(4)) > thread.res) {
                        datLines = readThreadDat(thread, thread.res);
                    }
                }
            }
            else {
                datLines = readThreadDat(thread, thread.res);
            }

            List<List<String>> urlsPerRes = null;
            if(datLines != null && !datLines.isEmpty()) {
                // thread.res counts the responses read so far and is the start index for the next
                // fetch.
                thread.res += datLines.size();
                urlsPerRes = new LinkedList<>();
                for(String line : datLines) {
                    List<String> urls = new LinkedList<>();
                    Matcher urlFinder = URL_PATTERN.matcher(line);
                    while(urlFinder.find()) {
                        String url = urlFinder.group(0);
                        if(url.startsWith("h")) {
                            urls.add(url);
                        }
                        else {
                            //先頭のhが省略されたURLを補完する
                            urls.add("h" + url);
                        }
                    }
                    urlsPerRes.add(Collections.unmodifiableList(urls));
                }
            }

            //--- Thread次スレ候補検出 ---
            if(responses > 0 && thread.res >= responses) {
                if(subjects == null) {
                    URL subjectTxt = new URL(bbsUrl.toString() + SUBJECT_TXT);
                    subjects = readSubjectTxt(subjectTxt);
                }
                
                Thread t = subjects == null ? null : findNextThread(subjects, datLines);
                if(t == null) {
                    logged("新スレッド候補が見つかりませんでした、手動で設定してください");
                }
                else {
                    thread = t;
                    // The new thread starts at the response count that findNextThread estimated,
                    // so the next reload continues from there.
                    threadChanged = true;
                    startedLog();
                }
            }

            if(urlsPerRes != null && !urlsPerRes.isEmpty())
                return urlsPerRes;
        }
        catch(IOException e) {
            //Reload ERROR!
        }

        return Collections.emptyList();
    }

    /**
     * Reports a thread switch once: reading the flag clears it, so a second call returns false
     * until reload switches again.
     */
    public boolean threadChanged() {
        if(threadChanged) {
            threadChanged = false;
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Candidates are threads with a larger id and fewer responses than the limit, sorted by id. If
     * the current title contains numbers, the first candidate with the same count of numbers, each
     * at least the current one, wins: "Part 12" accepts "Part 13" but not "Part 11". Otherwise the
     * smallest candidate id is used.
     */
    private Thread findNextThread(Map<String, String> subjects, List<String> datLines) {
        String newThread = null;
        Pattern NUMBERS = Pattern.compile("\\d+");

        SortedMap<Integer, List<Integer>> candidates = new TreeMap<>();
        subjects.entrySet().forEach(e -> {
            if(Integer.parseInt(e.getKey()) > Integer.parseInt(thread.id)) {    // ThreadIDより大きいIDを持つスレッド
                Matcher n = SUBJECT_LINE.matcher(e.getValue());
                if(n.matches() && Integer.parseInt(n.group(4)) < responses) {   //レス数が上限未満のものに絞る
                    Matcher numberFinder = NUMBERS.matcher(n.group(3));
                    List<Integer> titleNumbers = new LinkedList<>();
                    while(numberFinder.find()) {
                        titleNumbers.add(Integer.parseInt(numberFinder.group(0)));
                    }
                    candidates.putIfAbsent(Integer.parseInt(e.getKey()), titleNumbers);
                }
            }
        });

        if(candidates.isEmpty()) return null;

        Matcher m = NUMBERS.matcher(thread.title);
        if(m.find()) {
            // 数字が含まれるタイトルの場合
            m.reset();
            List<Integer> titleNumbers = new LinkedList<>();
            while(m.find()) titleNumbers.add(Integer.parseInt(m.group(0)));
            
            for(Map.Entry<Integer, List<Integer>> e : candidates.entrySet()){
                if(titleNumbers.size() == e.getValue().size()) {
                    int hits = 0;
                    for(int i=0; i<titleNumbers.size(); i++) {
                        if(e.getValue().get(i) < titleNumbers.get(i)) break;
                        hits++;
                    }
                    if(titleNumbers.size() == hits) {
                        newThread = String.valueOf(e.getKey());
                        break;
                    }
                }
            }
        }

        String threadStr;
        if(newThread == null) {
            threadStr = subjects.get(String.valueOf(candidates.firstKey()));
        }
        else threadStr = subjects.get(newThread);
        m = SUBJECT_LINE.matcher(threadStr);
        Thread t = null;
        if(m.matches()) {
            t = new Thread(m.group(1), m.group(2), m.group(3), 0);
            // 次スレの開始レス番号を日付から推定
            int nextThreadResponseCount = Integer.parseInt(m.group(4));
            if(datLines != null && !datLines.isEmpty()) {
                String[] resFields = datLines.get(datLines.size() - 1).split("<>");
                String nextResDate = null;
                // Lines with more than five fields start with a response number, which moves the
                // date from index 2 to index 3, as in setDatLines.
                if(resFields.length > 5) nextResDate = resFields[3];
                else if(resFields.length == 5) nextResDate = resFields[2];
                if(nextResDate != null) {
                    try {
                        List<String> threadDatLines = readThreadDat(t);
                        for(int i=0; threadDatLines != null && i<threadDatLines.size(); i++) {
                            String line = threadDatLines.get(i);
                            String[] threadDatLine = line.split("<>");
                            if(threadDatLine.length > 5) {
                                if(threadDatLine[3].compareTo(nextResDate) >= 0) {
                                    nextThreadResponseCount = i;
                                    break;
                                }
                            }
                            else if(threadDatLine.length == 5) {
                                if(threadDatLine[2].compareTo(nextResDate) >= 0) {
                                    nextThreadResponseCount = i;
                                    break;
                                }
                            }
                        }
                    }
                    catch(IOException e)
                    {}
                }
            }
            t.res = nextThreadResponseCount;
        }

        return t;
    }

    /**
     * Holds a thread's file name, id and title, the count of responses read, and the parsed
     * responses keyed by response number.
     */
    static class Thread {
        private final static Pattern BR_TAG = Pattern.compile("(?i:<br>)");  // Case insensitive
        private final static Pattern RTRIM = Pattern.compile("\\s+$");
        
        final String file;
        final String id;
        final String title;
        final LinkedHashMap<Integer, String[]> dat = new LinkedHashMap<>();
        int res;
        
        Thread(String file, String id, String title, int res) {
            this.file = file.trim();
            this.id = id.trim();
            this.title = title.trim();
            this.res = res;
        }

        /**
         * Lines with more than five <> fields carry their own response number, which becomes the
         * key. Five-field lines are numbered from start upward. Other lines are skipped but still
         * advance the number. Messages have <br> (any case) turned into newlines and trailing
         * whitespace removed, and are passed through Utils.unescape.
         */
        public void setDatLines(int start, List<String> datLines) {
            int no = start;
            for(String line : datLines) {
                String[] resFields = line.split("<>");
                if(resFields.length > 5) {
                    dat.put(Integer.parseInt(resFields[0]), 
                            new String[] {resFields[1],  //Name
                                            resFields[3],    //Date
                                            Utils.unescape(  //Message
                                                RTRIM.matcher(BR_TAG.matcher(resFields[4]).replaceAll("\n")).replaceFirst("")
                                            )
                            });
                }
                else if(resFields.length == 5) {
                    // With start 26, successive five-field lines get keys 26, 27 and so on.
                    dat.put(no,
                            new String[] {resFields[0],  //Name
                                            resFields[2],    //Date
                                            Utils.unescape(  //Message
                                                RTRIM.matcher(BR_TAG.matcher(resFields[3]).replaceAll("\n")).replaceFirst("")
                                            )
                            });
                }
                no++;
            }
        }
    }
}
