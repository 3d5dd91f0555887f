// Stand-in for the camera P2P SDK: one simulated camera or NVR in memory (users, network, settings, the XML
// documents of its HTTP-like interface, its SD card recordings and snapshots).
package com.welteren.gcd10000.core.global;

import android.os.SystemClock;
import android.util.Base64;

import com.welteren.gcd10000.core.entity.APListVO;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SimCamera {

    /** Recording slots of each day: hour, minute, length in minutes (channel n starts 7n minutes later). */
    private static final int[][] SLOTS = {{7, 30, 4}, {12, 10, 6}, {18, 45, 5}, {21, 20, 3}};
    static final int BYTES_PER_SECOND = 2048;
    static final long TOTAL_KB = 31166976;
    /** How long a firmware upgrade takes to write. */
    static final long UPGRADE_MS = 20000;
    private static final Map<String, String> TEMPLATES = templates();

    final String did, type;
    final int channels;
    private final String firstUser, firstPwd;
    final String mac, wifiMac;
    final Map<String, String[]> users = new LinkedHashMap<>(); // id -> name, password, level
    final Map<String, String> docs = new HashMap<>();
    final Map<String, String> presets = new HashMap<>();
    volatile boolean online = true;
    volatile long offlineUntil;
    String version = "V3.1.2", serverVersion = "V3.1.3", upgradeRandom;
    /** When the firmware upgrade began (uptime; 0 = none). */
    long upgradeStart;
    String ip, mask, gw, dns1, dns2, ssid, wifiRandom, soundId;
    boolean dhcp, apMode;
    /** False for a camera away from the phone's LAN (the demo center's), which LAN search does not find. */
    boolean onLan = true;
    long sdSince, clockOffset;
    String mirror, ircut, venc, recSwitch, recStream, dateFormat, timeFormat;
    HashMap<Integer, String> recSchedule;
    final String[] quality;
    int pan, tilt;
    /** What /System/DeviceCap answers: the camera's functions, kept over a factory reset. */
    String deviceCap;

    SimCamera(String did, String type, int channels, String user, String pwd) {
        this.did = did;
        this.type = type;
        this.channels = channels;
        this.firstUser = user;
        this.firstPwd = pwd;
        this.quality = new String[channels];
        int n = Math.abs(did.hashCode());
        mac = String.format(Locale.US, "00:1A:2B:%02X:%02X:%02X", n >> 16 & 0xff, n >> 8 & 0xff, n & 0xfe);
        wifiMac = mac.substring(0, 15) + String.format(Locale.US, "%02X", (n & 0xfe) + 1);
        upgradeRandom = String.valueOf(10000 + n % 90000);
        sdSince = startOfDay(System.currentTimeMillis()) - 6 * 86400000L;
        String channel = "Channel(ID=%d,SmartEvent(PeopleDetect=true),Audio=true,FaceTemperatureDetect=false,MaskDetect(Support=false))";
        deviceCap = xml("Device(FunctionList(WIFI=" + !isNvr() + ",RecordPlanV2(Support=true),DetectRegion(PolygonRegion(Support=false)),"
                + "FTP=true,Email=true,WiredNetwork=" + isNvr() + ",TimeSnapshot=true,SD=true,ShakingHead=" + !isNvr()
                + ",AudioAlarm=true,FaceFunction(FaceReco=false),SleepControl=" + !isNvr()
                + "),FunctionListAboutChannel(ChannelList(" + rep(channel, channels, 1) + ")))");
        factoryReset(pwd);
    }

    /** Settings and documents back to their defaults; the first user keeps its name and gets password pwd. */
    synchronized void factoryReset(String pwd) {
        users.clear();
        users.put("1", new String[]{firstUser, pwd, "Administrator"});
        docs.clear();
        presets.clear();
        int n = Math.abs(did.hashCode());
        ip = "192.168.1." + (100 + n % 100);
        mask = "255.255.255.0";
        gw = "192.168.1.1";
        dns1 = "192.168.1.1";
        dns2 = "8.8.8.8";
        dhcp = true;
        apMode = false;
        ssid = isNvr() ? "" : "HomeNet";
        wifiRandom = String.valueOf(100000 + (n + 7) % 900000);
        clockOffset = 0;
        mirror = "disable";
        ircut = "auto";
        venc = "on";
        recSwitch = "on";
        recStream = "mainstream";
        dateFormat = "YYYY-MM-DD";
        timeFormat = "24hour";
        recSchedule = new HashMap<>();
        for (int d = 0; d < 7; d++) {
            recSchedule.put(d, "1".repeat(48));
        }
        java.util.Arrays.fill(quality, "1");
        pan = tilt = 0;
    }

    boolean isNvr() {
        return "NVR".equals(type) || "DVR".equals(type) || "HVR".equals(type);
    }

    boolean isOnline() {
        return online && System.currentTimeMillis() >= offlineUntil;
    }

    int upgradeProgress() {
        return upgradeStart == 0 ? 0 : (int) Math.min(100, (SystemClock.uptimeMillis() - upgradeStart) * 100 / UPGRADE_MS);
    }

    void goOffline(long millis) {
        offlineUntil = System.currentTimeMillis() + millis;
        SimMedia.stopAll(did);
    }

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    synchronized boolean sleeping() {
        String info = docs.get("/System/DeviceSleepInfo");
        return info != null && "0".equals(tag(info, "SleepStatus"));
    }

    /** "ok", or "usr" for an unknown user, "pwd" for a wrong password. */
    synchronized String auth(String user, String pwd) {
        for (String[] u : users.values()) {
            if (u[0].equals(user)) {
                return u[1].equals(pwd == null ? "" : pwd) ? "ok" : "pwd";
            }
        }
        return "usr";
    }

    synchronized String modifyPwd(String user, String oldPwd, String newPwd) {
        String r = auth(user, oldPwd);
        if ("ok".equals(r)) {
            for (String[] u : users.values()) {
                if (u[0].equals(user)) {
                    u[1] = newPwd;
                }
            }
        }
        return r;
    }

    /** Joins the Wi-Fi ssid; password is Base64 of "random:password" with the camera's current random. */
    synchronized String setWifi(String ssid, String random, String password) {
        String plain;
        try {
            plain = new String(Base64.decode(password, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "failed";
        }
        if (isNvr() || ssid == null || ssid.isEmpty() || !wifiRandom.equals(random) || !plain.startsWith(random + ":")) {
            return "failed";
        }
        this.ssid = ssid;
        apMode = false;
        wifiRandom = String.valueOf(100000 + (int) (Math.random() * 900000));
        return "ok";
    }

    /** Access points the camera sees, signal 0..100. */
    ArrayList<APListVO> accessPoints() {
        ArrayList<APListVO> list = new ArrayList<>();
        String[] names = {"HomeNet", "HomeNet-5G", "Office-2G", "Guest"};
        for (int i = 0; i < names.length; i++) {
            list.add(new APListVO(names[i], String.valueOf(88 - i * 13 - Math.abs(did.hashCode() + i) % 9)));
        }
        if (!ssid.isEmpty() && !java.util.Arrays.asList(names).contains(ssid)) {
            list.add(new APListVO(ssid, "60"));
        }
        return list;
    }

    // ---- HTTP-like interface (cmd902) ----

    /** Answers "GET|PUT|POST|Delete path[ HTTP/1.x][separator body]" like the camera's CGI. */
    synchronized String http(String request) {
        String req = request.trim();
        int sp = req.indexOf(' ');
        String method = (sp < 0 ? req : req.substring(0, sp)).toUpperCase(Locale.US);
        String rest = sp < 0 ? "" : req.substring(sp + 1);
        int lt = rest.indexOf('<');
        String head = (lt < 0 ? rest : rest.substring(0, lt)).trim();
        String body = lt < 0 ? "" : rest.substring(lt).trim();
        if (body.startsWith("<?")) {
            body = body.substring(body.indexOf("?>") + 2).trim();
        }
        String path = head.isEmpty() ? "/" : head.split("\\s+")[0];
        if (path.indexOf('?') >= 0) {
            path = path.substring(0, path.indexOf('?'));
        }
        if ("GET".equals(method)) {
            String doc = get(path);
            return doc == null ? reply("404 Not Found", status(path, 4)) : reply("200 OK", doc);
        }
        return reply("200 OK", status(path, put(method, path, body)));
    }

    private static String reply(String code, String doc) {
        return "HTTP/1.1 " + code + "\r\nContent-Type: application/xml\r\n\r\n<?xml version=\"1.0\" encoding=\"utf-8\"?>" + doc;
    }

    private static String status(String path, int code) {
        return "<ResponseStatus Version=\"1.0\">" + el("requestURL", path) + el("statusCode", String.valueOf(code))
                + el("statusString", code == 0 ? "OK" : "Invalid Operation") + "</ResponseStatus>";
    }

    private String get(String path) {
        Matcher m;
        if (path.equals("/System/Time")) {
            return "<Time>" + el("DateTimeFormat", dateFormat) + el("TimeFormat", timeFormat)
                    + el("SystemTime", fmt("yyyyMMdd'T'HHmmss", now())) + "</Time>";
        } else if (path.equals("/System/Users")) {
            StringBuilder sb = new StringBuilder("<UserList Version=\"1.0\">");
            users.forEach((id, u) -> sb.append("<User>").append(el("ID", id)).append(el("UserName", u[0]))
                    .append(el("UserLevel", u[2])).append(el("IPAddress", "0.0.0.0"))
                    .append(el("MACAddress", "00:00:00:00:00:00")).append("</User>"));
            return sb.append("</UserList>").toString();
        } else if (path.equals("/System/DeviceCap")) {
            return deviceCap;
        } else if ((m = Pattern.compile("/Network/Interfaces/(\\d+)/IPAddress").matcher(path)).matches()) {
            boolean active = m.group(1).equals(isNvr() ? "1" : "2") && !apMode;
            return "<IPAddress Version=\"1.0\">" + el("ipVersion", "v4") + el("ipAddress", active ? ip : "0.0.0.0")
                    + el("SubnetMask", mask) + el("Gateway", gw) + el("MacAddress", "1".equals(m.group(1)) ? mac : wifiMac)
                    + "<DHCP>" + el("Enable", String.valueOf(dhcp)) + el("Status", "obtained") + "</DHCP><DNS>"
                    + el("Enable", "true") + el("PrimaryDNS", dns1) + el("SecondaryDNS", dns2) + "</DNS></IPAddress>";
        } else if ((m = Pattern.compile("/(Record|Snapshot)FileList/(Attribute|Pages/(\\d+))").matcher(path)).matches()) {
            return fileList(m.group(1), m.group(3) == null ? -1 : Integer.parseInt(m.group(3)));
        }
        String doc = docs.get(path);
        if (doc == null) {
            String t = TEMPLATES.get(path.replaceAll("/\\d+(?=/|$)", "/*"));
            if (t != null) {
                int last = 1;
                for (Matcher d = Pattern.compile("/(\\d+)(?=/|$)").matcher(path); d.find(); ) {
                    last = Integer.parseInt(d.group(1));
                }
                int[][] res = {{1920, 1080, 2048}, {640, 360, 512}, {320, 180, 256}};
                int[] r = res[Math.max(0, Math.min(2, last - 1))];
                doc = xml(t.replace("$did", did).replace("$n", String.valueOf(last)).replace("$w", String.valueOf(r[0]))
                        .replace("$h", String.valueOf(r[1])).replace("$br", String.valueOf(r[2])).replace("$ip", ip)
                        .replace("$tz", timeZoneText()).replace("$subkey", "SK" + Integer.toHexString(did.hashCode())));
                docs.put(path, doc);
            }
        }
        return doc;
    }

    private int put(String method, String path, String body) {
        Matcher m;
        if ((m = Pattern.compile("/System/Users/(\\d+)").matcher(path)).matches()) {
            String id = m.group(1);
            if ("DELETE".equals(method)) {
                return users.size() > 1 && !"1".equals(id) && users.remove(id) != null ? 0 : 4;
            }
            String[] old = users.get(id);
            String name = tag(body, "UserName"), pwd = tag(body, "Password"), level = tag(body, "UserLevel");
            if (name == null || name.isEmpty() || ("POST".equals(method) && old != null)) {
                return 4;
            }
            users.put(id, new String[]{name, pwd != null ? pwd : old != null ? old[1] : "",
                    level != null ? level : old != null ? old[2] : "User"});
            return 0;
        } else if (path.equals("/System/DeviceSleepControl")) {
            String v = tag(body, "SleepControl");
            if (v == null) {
                return 4;
            }
            docs.put("/System/DeviceSleepInfo", get("/System/DeviceSleepInfo").replaceAll("<SleepStatus>[^<]*<", "<SleepStatus>" + v + "<"));
            if ("0".equals(v)) {
                SimMedia.stopAll(did);
            }
            return 0;
        } else if (path.equals("/System/Time")) {
            try {
                clockOffset = parse("yyyyMMdd'T'HHmmss", tag(body, "SystemTime")) - System.currentTimeMillis();
            } catch (Exception e) {
                return 4;
            }
            dateFormat = orElse(tag(body, "DateTimeFormat"), dateFormat);
            timeFormat = orElse(tag(body, "TimeFormat"), timeFormat);
            return 0;
        } else if (path.startsWith("/System/FactoryDefault")) {
            factoryReset("");
            goOffline(5000);
            return 0;
        } else if (path.matches("/Network/Interfaces/\\d+/IPAddress")) {
            dhcp = Boolean.parseBoolean(orElse(tag(body, "Enable"), String.valueOf(dhcp)));
            if (!dhcp) {
                ip = orElse(tag(body, "ipAddress"), ip);
                mask = orElse(tag(body, "SubnetMask"), mask);
                gw = orElse(tag(body, "Gateway"), gw);
            }
            dns1 = orElse(tag(body, "PrimaryDNS"), dns1);
            dns2 = orElse(tag(body, "SecondaryDNS"), dns2);
            return 0;
        } else if ((m = Pattern.compile("/System/(\\d+)/RemoteForceIFrame").matcher(path)).matches()) {
            SimMedia.forceKeyFrame(did, Integer.parseInt(m.group(1)) - 1);
            return 0;
        }
        if (!body.isEmpty()) {
            docs.put(path, body);
        }
        return 0;
    }

    private String timeZoneText() {
        int h = TimeZone.getDefault().getRawOffset() / 3600000;
        return String.format(Locale.US, "CST%s%02d:00:00", h >= 0 ? "-" : "+", Math.abs(h));
    }

    // ---- SD card ----

    /** Recordings of a channel overlapping [from, to): {start, end, 1 for alarm}. */
    List<long[]> recordings(int ch, long from, long to) {
        List<long[]> list = new ArrayList<>();
        long end = Math.min(to, now());
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(startOfDay(Math.max(from, sdSince)));
        for (; day.getTimeInMillis() < end; day.add(Calendar.DATE, 1)) {
            for (int i = 0; i < SLOTS.length; i++) {
                long s = day.getTimeInMillis() + (SLOTS[i][0] * 60L + SLOTS[i][1] + ch * 7L) * 60000L;
                long e = s + SLOTS[i][2] * 60000L;
                if (s >= sdSince && e <= now() && e > from && s < end) {
                    list.add(new long[]{s, e, i % 2});
                }
            }
        }
        return list;
    }

    /** All files of the card between from and to: {channel, start, end} for recordings (snapshots at start). */
    private List<long[]> files(long from, long to) {
        List<long[]> all = new ArrayList<>();
        for (int ch = 0; ch < channels; ch++) {
            for (long[] r : recordings(ch, from, to)) {
                all.add(new long[]{ch, r[0], r[1]});
            }
        }
        all.sort((a, b) -> Long.compare(a[1], b[1]));
        return all;
    }

    long usedKb() {
        long used = 0;
        for (long[] f : files(sdSince, now())) {
            used += (f[2] - f[1]) / 1000 * BYTES_PER_SECOND / 1024;
        }
        return used;
    }

    private String fileList(String kind, int page) {
        String attr = docs.get("/" + kind + "FileList/Attribute");
        long from = sdSince, to = now();
        int perPage = 15;
        if (attr != null) {
            try {
                from = parse("yyyyMMdd HHmmss", tag(attr, "begin_time"));
                to = parse("yyyyMMdd HHmmss", tag(attr, "end_time")) + 1000;
                perPage = Math.max(1, Integer.parseInt(tag(attr, kind + "FileCountPerPage")));
            } catch (Exception ignored) {
            }
        }
        List<long[]> files = files(from, to);
        StringBuilder sb = new StringBuilder("<" + kind + "FileList" + (page < 0 ? "Attribute>" : ">"));
        if (page < 0) {
            sb.append(el(kind + "FileSumCount", String.valueOf(files.size()))).append(el(kind + "FileCountPerPage", String.valueOf(perPage)));
        } else {
            for (int i = Math.max(0, page - 1) * perPage; i < Math.min(files.size(), Math.max(1, page) * perPage); i++) {
                long[] f = files.get(i);
                String name = fileName((int) f[0], f[1], kind.equals("Snapshot"));
                sb.append("<").append(kind).append("File>").append(el("PathName", "/mnt/sd/" + kind.toLowerCase(Locale.US) + "/" + fmt("yyyyMMdd", f[1])))
                        .append(el("FileName", name)).append(el(kind.equals("Snapshot") ? "SnapshotTime" : "StartTime", fmt("yyyyMMdd HH:mm:ss", f[1])))
                        .append(el("StopTime", fmt("yyyyMMdd HH:mm:ss", f[2])))
                        .append(el("FileSize", String.valueOf(kind.equals("Snapshot") ? SimMedia.snapshot(this, (int) f[0], f[1]).length
                                : SimMedia.header(did, (int) f[0], f[1], (f[2] - f[1]) / 1000).length + (f[2] - f[1]) / 1000 * BYTES_PER_SECOND)))
                        .append("</").append(kind).append("File>");
            }
        }
        return sb.append("</").append(kind).append(page < 0 ? "FileListAttribute>" : "FileList>").toString();
    }

    static String fileName(int ch, long start, boolean snapshot) {
        return String.format(Locale.US, "ch%02d_%s.%s", ch + 1, fmt("yyyyMMdd_HHmmss", start), snapshot ? "jpg" : "mp4");
    }

    /** The content of a card file named by fileName, or null. */
    byte[] fileContent(String remotePath) {
        Matcher m = Pattern.compile("ch(\\d+)_(\\d{8}_\\d{6})\\.(jpg|mp4)$").matcher(remotePath);
        if (!m.find()) {
            return null;
        }
        int ch = Integer.parseInt(m.group(1)) - 1;
        long start;
        try {
            start = parse("yyyyMMdd_HHmmss", m.group(2));
        } catch (ParseException e) {
            return null;
        }
        for (long[] r : recordings(ch, start, start + 1000)) {
            if (r[0] == start) {
                if (m.group(3).equals("jpg")) {
                    return SimMedia.snapshot(this, ch, start);
                }
                long secs = (r[1] - r[0]) / 1000;
                byte[] head = SimMedia.header(did, ch, start, secs);
                byte[] data = new byte[head.length + (int) secs * BYTES_PER_SECOND];
                System.arraycopy(head, 0, data, 0, head.length);
                for (int i = head.length; i < data.length; i++) {
                    data[i] = (byte) (i * 31 + (i >> 11));
                }
                return data;
            }
        }
        return null;
    }

    // ---- helpers ----

    static long startOfDay(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static String fmt(String pattern, long t) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(t));
    }

    static long parse(String pattern, String text) throws ParseException {
        if (text == null) {
            throw new ParseException("no time", 0);
        }
        return new SimpleDateFormat(pattern, Locale.US).parse(text.trim()).getTime();
    }

    private static String orElse(String v, String fallback) {
        return v == null || v.isEmpty() ? fallback : v;
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String el(String name, String value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    /** Text of the first element called name (entities decoded), or null. */
    static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + "(\\s[^>]*)?>([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(2).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&") : null;
    }

    /** String.format(item, i) for i = first..first+n-1, joined by commas. */
    static String rep(String item, int n, int first) {
        StringBuilder sb = new StringBuilder();
        for (int i = first; i < first + n; i++) {
            sb.append(i > first ? "," : "").append(String.format(Locale.US, item, i));
        }
        return sb.toString();
    }

    /** Short notation to XML: "Root(A=1,B(C=2),D())" gives <Root><A>1</A><B><C>2</C></B><D></D></Root>. */
    static String xml(String s) {
        StringBuilder sb = new StringBuilder();
        node(s, new int[]{0}, sb);
        return sb.toString();
    }

    private static void node(String s, int[] p, StringBuilder sb) {
        int start = p[0];
        while (p[0] < s.length() && "=(),".indexOf(s.charAt(p[0])) < 0) {
            p[0]++;
        }
        String name = s.substring(start, p[0]).trim();
        sb.append('<').append(name).append('>');
        if (p[0] < s.length() && s.charAt(p[0]) == '=') {
            int v = ++p[0];
            while (p[0] < s.length() && ",)".indexOf(s.charAt(p[0])) < 0) {
                p[0]++;
            }
            sb.append(esc(s.substring(v, p[0])));
        } else if (p[0] < s.length() && s.charAt(p[0]) == '(') {
            p[0]++;
            while (s.charAt(p[0]) != ')') {
                node(s, p, sb);
                if (s.charAt(p[0]) == ',') {
                    p[0]++;
                }
            }
            p[0]++;
        }
        sb.append("</").append(name).append('>');
    }

    /** Default document of each GET path (numbers in a path are written *). */
    private static Map<String, String> templates() {
        String on = "1".repeat(48);
        String week = rep("TimeBlock_%d=" + on, 7, 0);
        String sched = "Schedule(AllDay=true,TimeBlockList(" + week + "))";
        String trig = "Trigger(NotifyAMS(Enable=false),BeepAlert(Enable=false),FullScreen(Enable=false),Mail(Enable=false),"
                + "Ftp(Enable=false),Push(Enable=true),AlarmOut(Enable=false,AlarmOutMask=0),Snapshot(Enable=true,SnapshotMask=1),"
                + "Record(Enable=true,RecordMask=1),PTZ(Enable=false,PTZActionList(PTZAction(ChannelID=1,ActionName=patrol,ActionNum=0))))";
        String sub = "StreamCapability(ID=%d,ResolutionWidth=640,ResolutionHeigth=360,MaxFrameRate=25)";
        String third = "StreamCapability(ID=%d,ResolutionWidth=320,ResolutionHeigth=180,MaxFrameRate=15)";
        Map<String, String> t = new HashMap<>();
        t.put("/Network/P2PV2", "P2PList(P2P(ID=1,UUID=$did,SubKey=$subkey))");
        t.put("/System/DeviceSleepInfo", "DeviceSleepInfo(Enable=false,SleepStatus=1,Schedule(AllDay=false,TimeBlockList("
                + rep("TimeBlock_%d=" + "0".repeat(48), 7, 0) + ")))");
        t.put("/Pictures/*/Motion", "Motion(Enable=true,Senstive=middle," + trig + "," + sched + ",MotionRegionList())");
        t.put("/Pictures/*/Motion/RegionsV2", "MotionRegionListV2(" + rep("RegionX_%d=" + "1".repeat(16), 12, 0) + ")");
        t.put("/Pictures/*/PeopleDetect", "PeopleDetect(Enable=true,Senstive=middle,Track=false,AIH265Plus=false,AIFace=false,"
                + trig + "," + sched + ",PeopleDetectRegionList(Region(ID=1,TopLeftX=0,TopLeftY=0,BottomRightX=703,BottomRightY=575)))");
        t.put("/Pictures/*/PeopleDetectV1", "PeopleDetectV1(Enable=true,SenstiveV1=25,Track=false," + trig + ")");
        t.put("/Alarm/*/PolygonConfig", "PolygonConfig(Enable=true,PolygonLineNum=4,Point(PosX=100,PosY=100),Point(PosX=600,PosY=100),"
                + "Point(PosX=600,PosY=480),Point(PosX=100,PosY=480)," + trig + ")");
        t.put("/Alarm/*/PolygonSchedule", "PolygonDetectPlan(AllDay=true,TimeBlockList(" + week + "))");
        t.put("/Pictures/*/OSD", "OSD(DisplayTime(Enable=true,PosX=10,PosY=10),DisplayName(Enable=true,PosX=10,PosY=540,Name=$did))");
        t.put("/Pictures/*/Mosaic", "Mosaic(Enable=false,MosaicRegionList())");
        t.put("/Images/*/Color", "Color(Mode=auto,Brightness=50,Contrast=50,Saturation=50,Hue=50,Sharpness=50)");
        t.put("/Streams/*/CapabilityV2", "StreamCapability(MainStreamCapabilityList("
                + "MainStreamCapability(ID=1,ResolutionWidth=1920,ResolutionHeigth=1080,MaxFrameRate=25,SubStreamCapabilityList("
                + rep(sub, 1, 1) + "),SecondStreamCapabilityList(" + rep(third, 1, 1) + ")),"
                + "MainStreamCapability(ID=2,ResolutionWidth=1280,ResolutionHeigth=720,MaxFrameRate=25,SubStreamCapabilityList("
                + rep(sub, 1, 1) + "),SecondStreamCapabilityList(" + rep(third, 1, 1) + "))),"
                + "CodecCapabilityList(streamCodecCapability(ID=1,Codec=H.264),streamCodecCapability(ID=2,Codec=H.265)))");
        t.put("/Streams/*/*", "StreamConfig(ID=$n,StreamType=VideoAndAudio,VideoCodecType=H.264,ResolutionWidth=$w,ResolutionHeigth=$h,"
                + "FrameRate=2500,BitrateType=VBR,Bitrate=$br,FixedQuality=3,keyFrameInterval=50,Transport(RTSPURI=rtsp://$ip:554/stream$n))");
        t.put("/Streams/AudioStream", "AudioStream(AudioInMethod=microphone,AudioInCodec=G711A,AudioInVolume=80,AudioOutVolume=80)");
        t.put("/System/AudioAlarmConfig", "AudioAlarm(Enable=false,Type=alarm,Delay=10,Volume=80)");
        t.put("/Record/*/RecordScheduleV2", "RecordScheduleV2(ChannelID=$n,Enable=true,RecordType=SequenceRecord,StreamType=main,TimeBlock_0=00:00-23:59)");
        t.put("/Snapshot/Config", "SnapshotConfig(StreamType=main,ResolutionWidth=1920,ResolutionHeight=1080,Quality=high,SnapshotCount=1,SnapshotIntervalTime=1)");
        t.put("/Snapshot/TimedCaptureCfg", "TimedCaptureConfig(TimedCaptureFTP(Enable=false,TimeInterval=60),TimedCaptureSD(Enable=false,TimeInterval=60))");
        t.put("/Network/Email", "EMail(Enable=false,SMTPServer=smtp.mail.example,SMTPPort=465,SMTPAuthMethod=true,SenderEmailAddress=camera@mail.example,"
                + "SenderEmailPassword=,AttachedSnapshot=true,ConfigMode=manual,RefreshIntervals=300,Topic=Camera alarm,Message=Motion detected,"
                + "SMTPTLSConfig(SMTPTLS=on),ReceiverList(Receiver(ID=1,EmailAddress=owner@mail.example),Receiver(ID=2,EmailAddress=),"
                + "Receiver(ID=3,EmailAddress=))," + sched + ")");
        t.put("/Network/FTP", "FTP(Enable=false,UserName=ftpuser,Password=ftp12345,IPAddress=192.168.1.20,Port=21,TransferContentTypeMask=1,"
                + "FTPMode=PASV,StorageDirectory=/camera,Status=idle)");
        t.put("/System/NTP", "NTP(Enable=true,ServerName=pool.ntp.org,TimeZone=$tz,TimeSyncInterval=1)");
        t.put("/System/DST", "DST(Enable=false,Mode=week,TimeDifference=3600,DateModeStart=20240331T020000,DateModeStop=20241027T030000,"
                + "WeekModeStart=3-0-0-2-0-0,WeekModeStop=10-0-0-3-0-0)");
        t.put("/System/DeviceAutoMaintenance", "AutoMaintenance(Enable=false,Mode=everyweek,WeekDayMask=1000000,MaintemanceTime=20240101T030000)");
        t.put("/PTZ/Config", "PTZConfig(PTZConfigChannel(ChannelID=1,Speed=5))");
        t.put("/FaceReco/*/BaseConfig", "FaceBaseConfig(EnableRecognition=false,OpenDoorMode=0,OverlayHumanBox=1)");
        t.put("/FaceReco/*/RecoRuleList", "RecoRuleList(" + rep("RecoRule(ID=%d,Trigger(AlarmOut(Enable=false,AlarmOutMask=00),Push(Enable=true)),"
                + "RecoThresholdScheduleList(RecoThresholdSchedule(RecoThreshold=80)),Schedule(AllDay=true,TimeBlockList(" + week + ")))", 3, 1) + ")");
        t.put("/FaceMaskDetect/AlarmConfig", "FaceDetectMaskAlarm(AlarmConfig=NoAlarm)");
        t.put("/FaceMaskDetect/AlarmLinkage", "FaceMaskAlarmLinkage(VoiceAlert=false,AlarmOut1=false,EmailAlert=false)");
        t.put("/FaceTemperatureDetect/*/FaceTemperatureDetectConfig", "FaceTemperatureDetectConfig(ChannelID=1,Enable=false,TemperatureType=Centigrade,"
                + "NormalTemperatureDownLimit=35.0,NormalTemperatureUpLimit=37.3,TemperatureReviseEnable=false,TemperatureReviseValue=0.0)");
        t.put("/FaceTemperatureDetect/*/OverlayFaceTemperatureOnOSD", "OverlayTemperatureOnOSDConfig(ChannelID=1,Enable=false)");
        t.put("/FaceTemperatureDetect/*/FaceTemperatureAbnormalAlarmConfig", "FaceTemperatureAbnormalAlarmConfig(ChannelID=1,VoiceAlert=Disable,"
                + "DisableWhiteListLinkage=false,PushToPhone=Enable,AlarmOut1=Disable,AlarmOut2=Disable,Email=Disable)");
        return t;
    }
}
