// Stand-in for the camera P2P SDK's facade. Requests go to the simulated cameras (SimCameras); answers come back
// asynchronously as broadcasts "com.welteren.gcd10000.<NAME>" (extras as the app's receivers read them), through
// the listeners handed in, or as frames to the registered IAVListeners. A camera that is off or unknown does not
// answer, except to checkStatus.
package com.welteren.gcd10000.core.global;

import android.os.SystemClock;

import com.welteren.gcd10000.core.DevRetCallback;
import com.welteren.gcd10000.core.P2PInterface;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.entity.RecordListVO;

import org.json.JSONArray;
import org.json.JSONException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Most public calls first look the camera up through cam(), which yields null for an unknown or
 * offline camera, and then do nothing; checkStatus still answers, while calls that only drive
 * SimMedia skip that check (listener registrations, recording, stopDownload, local-file playback).
 * Camera state such as Wi-Fi, AP mode, per-channel quality, record schedule, pan, tilt, presets,
 * clock offset and card start time lives in fields of the SimCamera and is changed in place,
 * whereas streams, recordings, downloads and listeners go to SimMedia, and the OSD, DST, codec,
 * email and cmd902 calls read or write XML documents through the camera's http method. Text
 * channel arguments pass through channels(), so "mask0110" gives channels 1 and 2 and an
 * unparsable number gives none. setDeviceUpdate succeeds only in station mode and with the random
 * from an earlier GET_DEVICE_VERSION answer, and download and stopDownload take the task_id that
 * startDownload reported.
 */
public class DevicesManage {

    private static final DevicesManage instance = new DevicesManage();
    private static final String FMT = "yyyyMMdd HH:mm:ss";

    public static DevicesManage getInstance() {
        return instance;
    }

    /** The camera if it is known and on, else null. */
    private static SimCamera cam(String did) {
        SimCamera c = SimCameras.find(did);
        return c != null && c.isOnline() ? c : null;
    }

    private static void ok(String action, String did) {
        Replies.send(action, "DID", did, "result", "ok");
    }

    /** Channel numbers of "3" or of a mask "mask0110" (a 1 for each channel). */
    private static List<Integer> channels(String channel) {
        List<Integer> list = new ArrayList<>();
        if (channel != null && channel.startsWith("mask")) {
            for (int i = 4; i < channel.length(); i++) {
                if (channel.charAt(i) == '1') {
                    list.add(i - 4);
                }
            }
        } else {
            try {
                list.add(Integer.parseInt(channel.trim()));
            } catch (RuntimeException ignored) {
            }
        }
        return list;
    }

    // ---- connection ----

    public void breakConnect() {
        SimMedia.stopAll(null);
    }

    public void deinitAll() {
        SimMedia.stopAll(null);
    }

    public void disconnectDevice(String... dids) {
        for (String did : dids) {
            SimMedia.stopAll(did);
        }
    }

    /** GET_DEVICES_STATE status 1 online, 2 offline. */
    public void checkStatus(String did) {
        Replies.send("GET_DEVICES_STATE", "DID", did, "status", cam(did) != null ? 1 : 2);
    }

    public void verification(String did, String username, String password) {
        SimCamera c = cam(did);
        String result = c == null ? "failed" : c.auth(username, password);
        Replies.send("RET_AUTH", "DID", did, "result", result);
        if ("ok".equals(result)) {
            SimMedia.thumbnails(did, c);
        }
    }

    public void modifyPwd(String did, String username, String oldPwd, String newPwd) {
        SimCamera c = cam(did);
        if (c != null) {
            Replies.send("RET_MODIFY_PWD", "DID", did, "result", c.modifyPwd(username, oldPwd, newPwd));
        }
    }

    public void pushNotify(String did, String action) {
    }

    // ---- device information ----

    public void getDeviceInfo(String did) {
        SimCamera c = cam(did);
        if (c != null) {
            boolean update = !c.version.equals(c.serverVersion);
            Replies.send("RET_DEVICEINFO", "DID", did, "result", "ok", "channel", String.valueOf(c.channels),
                    "dev_type", c.type, "model", c.type + "-SIM" + c.channels, "version", c.version);
            Replies.send("GET_DEVICE_VERSION", "DID", did, "isSTAmode", String.valueOf(!c.apMode), "isUpdate", String.valueOf(update),
                    "random", c.upgradeRandom, "boardVersion", c.version, "serverVersion", c.serverVersion);
        }
    }

    public void getDeviceCap(String did) {
        SimCamera c = cam(did);
        if (c != null) {
            String nvr = c.isNvr() ? "yes" : "no", ipc = c.isNvr() ? "no" : "yes";
            Replies.send("RET_DEVICECAP", "DID", did, "sd", "yes", "audio", "yes", "ptz", ipc, "push", "yes", "alarmin", nvr,
                    "alarmout", "yes", "hdd", nvr, "other", "no", "two_way_audio", ipc, "wifi", ipc, "support_mask_for_realstream", nvr);
        }
    }

    public void getDeviceSysTime(String did) {
        SimCamera c = cam(did);
        if (c != null) {
            Calendar time = Calendar.getInstance(TimeZone.getDefault());
            time.setTimeInMillis(c.now());
            Replies.send("RET_GET_DEVICETIME", "DID", did, "result", "ok", "time", time);
        }
    }

    public void setDeviceSysTime(String did, Calendar time) {
        SimCamera c = cam(did);
        if (c != null) {
            c.clockOffset = time.getTimeInMillis() - System.currentTimeMillis();
            ok("RET_SET_DEVICETIME", did);
        }
    }

    public void remoteReboot(String did) {
        SimCamera c = cam(did);
        if (c != null) {
            ok("RET_REMOTE_REBOOT", did);
            c.goOffline(5000);
        }
    }

    /** Installs the newer firmware (random from GET_DEVICE_VERSION); the camera restarts for it. */
    public void setDeviceUpdate(String did, String random) {
        SimCamera c = cam(did);
        if (c != null) {
            boolean update = !c.version.equals(c.serverVersion);
            boolean go = update && !c.apMode && c.upgradeRandom.equals(random);
            Replies.send("SET_DEVICE_UPDATE", "DID", did, "result", go ? "ok" : "failed", "isSTAmode", String.valueOf(!c.apMode),
                    "isUpdate", String.valueOf(update));
            if (go) {
                c.upgradeStart = SystemClock.uptimeMillis();
                // Once all is written the camera still reports 100 for 5 s, then restarts on the new version.
                Replies.post(() -> {
                    c.version = c.serverVersion;
                    c.goOffline(15000);
                }, SimCamera.UPGRADE_MS + 5000);
            }
        }
    }

    /** GET_DEVICE_UPDATE_STATUS progress: percent written of the upgrade that setDeviceUpdate started. */
    public void getDeviceUpdateStatus(String did) {
        SimCamera c = cam(did);
        if (c != null) {
            Replies.send("GET_DEVICE_UPDATE_STATUS", "DID", did, "progress", c.upgradeProgress());
        }
    }

    // ---- network ----

    public void getNetcfg(String did) {
        SimCamera c = cam(did);
        if (c != null) {
            ArrayList<NetworkVO> list = new ArrayList<>();
            String ip = c.apMode ? "192.168.10.1" : c.ip;
            list.add(new NetworkVO(c.isNvr() ? "wire" : "wireless", ip, c.mask, c.gw, c.isNvr() ? c.mac : c.wifiMac,
                    String.valueOf(c.dhcp), c.dns1, c.dns2));
            Replies.send("RET_GET_NETCFG", "DID", did, "result", "ok", "network", list);
        }
    }

    public void getNetcardInfo(String did) {
        SimCamera c = cam(did);
        if (c != null) {
            Replies.send("RET_GET_NETWORK_INFO", "DID", did, "result", "ok", "netcardType", c.isNvr() ? "wired1" : "wifi",
                    "apMode", c.apMode ? "AP" : "STA");
        }
    }

    public void getWifiInfo(String did, String mac) {
        SimCamera c = cam(did);
        if (c != null) {
            Replies.send("RET_GET_WIFI_INFO", "DID", did, "result", c.isNvr() ? "failed" : "ok", "ssid", c.ssid,
                    "random", c.wifiRandom, "mac", c.wifiMac);
        }
    }

    /** password is Base64 of "random:password". */
    public void setWifiInfo(String did, String mac, String ssid, String random, String password) {
        SimCamera c = cam(did);
        if (c != null) {
            String result = c.setWifi(ssid, random, password);
            Replies.send("RET_SET_WIFI_INFO", "DID", did, "result", result, "mac", c.wifiMac, "ssid", c.ssid, "random", c.wifiRandom);
        }
    }

    public void getAPList(String did) {
        SimCamera c = cam(did);
        if (c != null) {
            Replies.send("RET_GET_AP_LIST", "DID", did, "result", c.isNvr() ? "failed" : "ok", "apList", c.accessPoints());
        }
    }

    public void enterAPMode(String did) {
        SimCamera c = cam(did);
        if (c != null) {
            c.apMode = !c.isNvr();
            Replies.send("RET_ENTER_AP_MODE", "DID", did, "result", c.apMode ? "ok" : "failed");
        }
    }

    // ---- settings ----

    public void getSDcardInfo(String did) {
        SimCamera c = cam(did);
        if (c != null) {
            Replies.send("RET_GET_SDCARD_INFO", "DID", did, "result", "ok", "status", "rw", "total", String.valueOf(SimCamera.TOTAL_KB),
                    "available", String.valueOf(SimCamera.TOTAL_KB - c.usedKb()), "sdcard_name", "SD1",
                    "sdcard_token", Integer.toHexString(c.did.hashCode() ^ (int) c.sdSince));
        }
    }

    /** Empties the card: recordings and snapshots start again from now. */
    public void formatSDcard(String did) {
        SimCamera c = cam(did);
        if (c != null) {
            c.sdSince = c.now();
            ok("RET_FORMAT_SDCARD", did);
        }
    }

    public void getMirrorMode(String did, String channel) {
        SimCamera c = cam(did);
        if (c != null) {
            Replies.send("RET_GET_MIRROR_MODE", "DID", did, "result", "ok", "channel", channel, "mode", c.mirror);
        }
    }

    /** mode disable, up-down, left-right or center. */
    public void setMirrorMode(String did, String channel, String mode) {
        SimCamera c = cam(did);
        if (c != null) {
            c.mirror = mode;
            ok("RET_SET_MIRROR_MODE", did);
        }
    }

    public void getIRcutSetting(String did, String channel) {
        SimCamera c = cam(did);
        if (c != null) {
            Replies.send("RET_GET_IRCUT_SETTING", "DID", did, "result", "ok", "mode", c.ircut);
        }
    }

    /** mode auto, day, night or time. */
    public void setIRcutSetting(String did, String channel, String mode) {
        SimCamera c = cam(did);
        if (c != null) {
            boolean valid = java.util.Arrays.asList("auto", "day", "night", "time").contains(mode);
            if (valid) {
                c.ircut = mode;
            }
            Replies.send("RET_SET_IRCUT_SETTING", "DID", did, "result", valid ? "ok" : "failed");
        }
    }

    public void getDeviceImageQuality(String did, String channel) {
        SimCamera c = cam(did);
        List<Integer> ch = channels(channel);
        if (c != null && !ch.isEmpty() && ch.get(0) < c.channels) {
            Replies.send("RET_GET_DEVICEQUALITY", "DID", did, "result", "ok", "channel", channel, "quality", c.quality[ch.get(0)]);
        }
    }

    public void setDeviceImageQuality(String did, int channel, String quality) {
        SimCamera c = cam(did);
        if (c != null) {
            boolean valid = channel >= 0 && channel < c.channels;
            if (valid) {
                c.quality[channel] = quality;
            }
            Replies.send("RET_SET_DEVICEQUALITY", "DID", did, "result", valid ? "ok" : "failed", "channel", String.valueOf(channel));
        }
    }

    public void getVencPrompt(String did) {
        SimCamera c = cam(did);
        if (c != null) {
            Replies.send("RET_GET_VENC_PROMPT", "DID", did, "result", "ok", "switch", c.venc);
        }
    }

    /** Read from the stream's configuration (/Streams/<channel+1>/<1 main, 2 sub, 3 second sub>). */
    public void getCodecCfg(String did, String channel, String which_stream) {
        SimCamera c = cam(did);
        if (c != null) {
            String w0 = which_stream == null ? "main" : which_stream;
            String id = w0.matches("\\d+") ? w0 : w0.startsWith("main") ? "1" : w0.contains("second") || w0.contains("third") ? "3" : "2";
            String xml = c.http("GET /Streams/" + (channels(channel).isEmpty() ? 1 : channels(channel).get(0) + 1) + "/" + id);
            String w = SimCamera.tag(xml, "ResolutionWidth"), h = SimCamera.tag(xml, "ResolutionHeigth"), fps = SimCamera.tag(xml, "FrameRate");
            String[] levels = {"lowest", "lower", "low", "middle", "higher", "highest"};
            String q = SimCamera.tag(xml, "FixedQuality");
            Replies.send("RET_GET_CODEC_CFG", "DID", did, "result", w == null ? "failed" : "ok", "which_stream", which_stream,
                    "resolution", w + "*" + h, "fps", fps == null ? "25" : String.valueOf(Integer.parseInt(fps) / 100),
                    "bitrate_type", SimCamera.tag(xml, "BitrateType"), "bitrate_when_cbr", SimCamera.tag(xml, "Bitrate"),
                    "picture_quality_when_vbr", levels[q == null ? 3 : Math.max(0, Math.min(5, Integer.parseInt(q)))],
                    "only_video", String.valueOf("Video".equals(SimCamera.tag(xml, "StreamType"))));
        }
    }

    /** streamformat "motion" when some half hour records on motion (type 3), else "all_day". */
    public void getRecordSchedule(String did, String currentChannel) {
        SimCamera c = cam(did);
        if (c != null) {
            String format = c.recSchedule.values().stream().anyMatch(t -> t.contains("3")) ? "motion" : "all_day";
            Replies.send("RET_GET_RECORD_SCHEDULE", "DID", did, "result", "ok", "channel", currentChannel, "streamtype", c.recStream,
                    "streamformat", format, "switch", c.recSwitch, "schedule", new HashMap<>(c.recSchedule));
        }
    }

    /** schedule: JSON array of {"day": 0..6, "time": 48 characters, one per half hour}. */
    public void setRecordSchedule(String did, String currentChannel, String stream, String schedule) {
        SimCamera c = cam(did);
        if (c != null) {
            try {
                JSONArray days = new JSONArray(schedule);
                HashMap<Integer, String> map = new HashMap<>();
                for (int i = 0; i < days.length(); i++) {
                    map.put(days.getJSONObject(i).getInt("day"), days.getJSONObject(i).getString("time"));
                }
                c.recSchedule = map;
                c.recStream = stream;
                c.recSwitch = map.values().stream().anyMatch(t -> t.matches(".*[1-9].*")) ? "on" : "off";
                ok("RET_SET_RECORD_SCHEDULE", did);
            } catch (JSONException e) {
                Replies.send("RET_SET_RECORD_SCHEDULE", "DID", did, "result", "failed");
            }
        }
    }

    /** Read from the channel's /Pictures/<channel+1>/OSD document. */
    public void getOSD(String did, String channel) {
        SimCamera c = cam(did);
        if (c != null) {
            String xml = c.http("GET /Pictures/" + (Integer.parseInt(channel) + 1) + "/OSD");
            String time = xml.substring(Math.max(0, xml.indexOf("<DisplayTime"))), name = xml.substring(Math.max(0, xml.indexOf("<DisplayName")));
            Replies.send("RET_GET_OSD", "DID", did, "result", "ok", "switch", "on",
                    "osd_name_show", onOff(SimCamera.tag(name, "Enable")), "osd_name_text", SimCamera.tag(name, "Name"),
                    "osd_name_x", SimCamera.tag(name, "PosX"), "osd_name_y", SimCamera.tag(name, "PosY"),
                    "osd_time_show", onOff(SimCamera.tag(time, "Enable")), "osd_time_x", SimCamera.tag(time, "PosX"),
                    "osd_time_y", SimCamera.tag(time, "PosY"));
        }
    }

    private static String onOff(String bool) {
        return Boolean.parseBoolean(bool) ? "on" : "off";
    }

    public void setOSD(String did, String channel, String name_show, String name, String name_x, String name_y,
                       String time_show, String time_x, String time_y) {
        SimCamera c = cam(did);
        if (c != null) {
            c.http("PUT /Pictures/" + (Integer.parseInt(channel) + 1) + "/OSD \r\n\r\n" + SimCamera.xml("OSD(DisplayTime(Enable="
                    + "on".equals(time_show) + ",PosX=" + time_x + ",PosY=" + time_y + "),DisplayName(Enable=" + "on".equals(name_show)
                    + ",PosX=" + name_x + ",PosY=" + name_y + ",Name=x))").replace("<Name>x<", "<Name>" + SimCamera.esc(name) + "<"));
            ok("RET_SET_OSD", did);
        }
    }

    /** Read from the /System/DST document (WeekModeStart/Stop "month-week-weekday-hour-minute-second"). */
    public void getDST(String did) {
        SimCamera c = cam(did);
        if (c != null) {
            String xml = c.http("GET /System/DST");
            String[] b = SimCamera.tag(xml, "WeekModeStart").split("-"), e = SimCamera.tag(xml, "WeekModeStop").split("-");
            Replies.send("RET_GET_DST", "DID", did, "result", "ok",
                    "adjust_minutes", String.valueOf(Integer.parseInt(SimCamera.tag(xml, "TimeDifference")) / 60),
                    "begin_month", b[0], "begin_week", b[1], "begin_week_day", b[2], "begin_hour", b[3], "begin_minute", b[4],
                    "end_month", e[0], "end_week", e[1], "end_week_day", e[2], "end_hour", e[3], "end_minute", e[4]);
        }
    }

    public void setDST(String did, String startMonth, String startWeek, String startWeekDay, String startHour, String startMinute,
                       String startSecond, String endMonth, String endWeek, String endWeekDay, String endHour, String endMinute,
                       String endSecond, String timeDiff) {
        SimCamera c = cam(did);
        if (c != null) {
            String xml = c.http("GET /System/DST");
            xml = xml.substring(xml.indexOf("<DST"))
                    .replaceAll("<WeekModeStart>[^<]*<", "<WeekModeStart>" + String.join("-", startMonth, startWeek, startWeekDay, startHour, startMinute, startSecond) + "<")
                    .replaceAll("<WeekModeStop>[^<]*<", "<WeekModeStop>" + String.join("-", endMonth, endWeek, endWeekDay, endHour, endMinute, endSecond) + "<")
                    .replaceAll("<TimeDifference>[^<]*<", "<TimeDifference>" + Integer.parseInt(timeDiff.trim()) * 60 + "<");
            c.http("PUT /System/DST \r\n\r\n" + xml);
            ok("RET_SET_DST", did);
        }
    }

    public void getEmailSetting(String did) {
        SimCamera c = cam(did);
        if (c != null) {
            String xml = c.http("GET /Network/Email");
            Replies.send("RET_GET_EMAIL_SETTING", "DID", did, "result", "ok", "enable", SimCamera.tag(xml, "Enable"),
                    "host", SimCamera.tag(xml, "SMTPServer"), "port", SimCamera.tag(xml, "SMTPPort"));
        }
    }

    /** HTTP-like request "GET|PUT|POST|Delete <path>[ HTTP/1.x][separator XML]"; answer GET_SET_CONFIG_BY_HTTP. */
    public void cmd902(String did, String request, String p3) {
        SimCamera c = cam(did);
        if (c != null && request != null) {
            Replies.send("GET_SET_CONFIG_BY_HTTP", "DID", did, "deviceId", did, "result", "ok", "http", c.http(request));
        }
    }

    // ---- PTZ ----

    /** direction up/down/left/right; action start moves by speed steps, stop ends the move. */
    public void ptzControl(String did, String channel, String direction, String speed, String p5, String action) {
        SimCamera c = cam(did);
        if (c != null && "start".equals(action)) {
            move(c, direction, speed);
        }
    }

    private static void move(SimCamera c, String direction, String speed) {
        int step;
        try {
            step = Integer.parseInt(speed.trim());
        } catch (RuntimeException e) {
            step = 1;
        }
        synchronized (c) {
            if ("left".equals(direction) || "right".equals(direction)) {
                c.pan += "left".equals(direction) ? -step : step;
            } else if ("up".equals(direction) || "down".equals(direction)) {
                c.tilt += "down".equals(direction) ? -step : step;
            }
        }
    }

    public void ptzNormal(String did, String channel, String direction, String speed, String durationMs, String p6) {
        SimCamera c = cam(did);
        if (c != null) {
            move(c, direction, speed);
            ok("RET_PTZ_NORMAL", did);
        }
    }

    /** action "set" stores the current position as preset presetNo, "goto" returns to it. */
    public void ptzPreset(String did, String channel, String action, String presetNo) {
        SimCamera c = cam(did);
        if (c != null) {
            boolean done;
            synchronized (c) {
                String pos = c.presets.get(presetNo);
                done = "set".equals(action) || pos != null;
                if ("set".equals(action)) {
                    c.presets.put(presetNo, c.pan + "," + c.tilt);
                } else if (pos != null) {
                    c.pan = Integer.parseInt(pos.split(",")[0]);
                    c.tilt = Integer.parseInt(pos.split(",")[1]);
                }
            }
            Replies.send("RET_PTZ_PRESET", "DID", did, "result", done ? "ok" : "failed");
        }
    }

    public void ptzCruise(String did, String channel, String cmd, String line, String p5, String p6, String p7) {
        if (cam(did) != null) {
            ok("RET_PTZ_CRUISE", did);
        }
    }

    public void ptzTrack(String did, String channel, String indexLine, String p4) {
        if (cam(did) != null) {
            ok("RET_PTZ_TRACK", did);
        }
    }

    // ---- live view, audio, talk ----

    public void regAVListener(String did, int channel, P2PInterface.IAVListener listener) {
        SimMedia.register(false, did, channel, listener);
    }

    public void unregAVListener(String did, int channel, P2PInterface.IAVListener listener) {
        SimMedia.unregister(false, did, channel, listener);
    }

    /** channel "n" or "mask0110"; a sleeping camera refuses. */
    public void openVideoStream(String did, String channel, String quality, Object p4) {
        SimCamera c = cam(did);
        if (c == null) {
            return;
        }
        for (int ch : channels(channel)) {
            boolean open = ch >= 0 && ch < c.channels && !c.sleeping();
            if (open) {
                if (quality != null && !quality.isEmpty()) {
                    c.quality[ch] = quality;
                }
                SimMedia.openLive(did, c, ch);
            }
            Replies.send("RET_OPENSTREAM", "DID", did, "channel", String.valueOf(ch), "result", open ? "ok" : "failed");
        }
    }

    public void closeVideoStream(String did, String channel) {
        SimCamera c = cam(did);
        if (c != null) {
            for (int ch : channels(channel)) {
                SimMedia.closeLive(c, ch);
                Replies.send("RET_CLOSESTREAM", "DID", did, "channel", String.valueOf(ch), "result", "ok");
            }
        }
    }

    public void openAudioStream(String did, String channel) {
        if (cam(did) != null) {
            ok("RET_AUDIOSTART", did);
        }
    }

    public void closeAudioStream(String did, String channel) {
        if (cam(did) != null) {
            ok("RET_AUDIOSTOP", did);
        }
    }

    public void openAudioDecode(String did) {
    }

    public void closeAudioDecode(String did) {
    }

    public void startTalk(String did) {
        if (cam(did) != null) {
            ok("RET_START_TALK", did);
        }
    }

    public void speak(String did, String data) {
        if (cam(did) != null) {
            ok("RET_SPEAK", did);
        }
    }

    public void stopTalk(String did) {
        if (cam(did) != null) {
            ok("RET_STOP_TALK", did);
        }
    }

    /** Records the live stream of the channel; the .mp4 path reaches listener.onSuccess after stopRecord. */
    public void startRecord(String did, int channel, String filePath, boolean b, P2PInterface.OnMp4ConvertOver listener) {
        SimMedia.startRecord(did, channel, filePath, listener);
    }

    public void stopRecord(String did) {
        SimMedia.stopRecord(did);
    }

    // ---- SD card recordings and playback ----

    /** queryResult: one character per day of the month, 1 when the day has recordings. */
    public void getRecordinfoByMonth(String did, int channel, int channelCount, String recordType, String year, String month) {
        SimCamera c = cam(did);
        if (c != null) {
            Calendar day = Calendar.getInstance();
            day.clear();
            day.set(Integer.parseInt(year.trim()), Integer.parseInt(month.trim()) - 1, 1);
            StringBuilder days = new StringBuilder();
            for (int m = day.get(Calendar.MONTH); day.get(Calendar.MONTH) == m; day.add(Calendar.DATE, 1)) {
                long start = day.getTimeInMillis();
                days.append(c.recordings(channel, start, start + 86400000L).isEmpty() ? '0' : '1');
            }
            Replies.send("RET_GET_RECORDINFO_BY_MONTH", "DID", did, "result", "ok", "queryResult", days.toString());
        }
    }

    public void getRecordInfoByDay(String did, int channel, int channelCount, String recordType, String year, String month,
                                   String day, DevRetCallback.GetRecordInfoByDayListener listener) {
        SimCamera c = cam(did);
        List<RecordListVO> list = new ArrayList<>();
        try {
            long start = SimCamera.parse("yyyy-M-d", year.trim() + "-" + month.trim() + "-" + day.trim());
            if (c != null) {
                for (long[] r : c.recordings(channel, start, start + 86400000L)) {
                    list.add(new RecordListVO(SimCamera.fmt(FMT, r[0]), SimCamera.fmt(FMT, r[1]), r[2] == 1 ? "alarm" : "normal"));
                }
                ok("RET_GET_RECORDINFO_BY_DAY", did);
            }
        } catch (ParseException | RuntimeException e) {
            c = null;
        }
        boolean found = c != null;
        if (listener != null) {
            Replies.post(() -> {
                if (found) {
                    listener.onSuccess(list);
                } else {
                    listener.onFail();
                }
            }, Replies.DELAY);
        }
    }

    /** Plays the channel's recordings from startTime (gaps are skipped) until endTime, "yyyyMMdd HH:mm:ss". */
    public void playbackStart(String did, int channel, int channelCount, String recordType, String startTime, String endTime, Object p7) {
        SimCamera c = cam(did);
        if (c != null) {
            boolean ok;
            try {
                ok = SimMedia.startPlayback(did, c, channel, SimCamera.parse(FMT, startTime), SimCamera.parse(FMT, endTime) + 1000);
            } catch (ParseException e) {
                ok = false;
            }
            Replies.send("RET_PLAYBACK_START", "DID", did, "channel", String.valueOf(channel), "result", ok ? "ok" : "failed");
        }
    }

    public void playbackSeek(String did, String seekTime) {
        if (cam(did) != null) {
            try {
                SimMedia.control(SimCameras.key(did), SimMedia.PLAYBACK, SimCamera.parse(FMT, seekTime), null);
                ok("RET_PLAYBACK_SEEK", did);
            } catch (ParseException e) {
                Replies.send("RET_PLAYBACK_SEEK", "DID", did, "result", "failed");
            }
        }
    }

    /** pause "true" or "false". */
    public void playbackPause(String did, String pause) {
        if (cam(did) != null) {
            SimMedia.control(SimCameras.key(did), SimMedia.PLAYBACK, -1, Boolean.parseBoolean(pause));
            ok("RET_PLAYBACK_PAUSE", did);
        }
    }

    public void myPlaybackPause(String did, boolean pause) {
        SimMedia.control(SimCameras.key(did), SimMedia.PLAYBACK, -1, pause);
    }

    public void playAudioClose(String did, String channel, boolean close) {
        if (cam(did) != null) {
            ok(close ? "RET_AUDIOSTOP" : "RET_AUDIOSTART", did);
        }
    }

    public void playbackClose(String did, int channel) {
        SimCamera c = cam(did);
        if (c != null) {
            SimMedia.closePlayback(c);
            ok("RET_PLAYBACK_CLOSE", did);
        }
    }

    // ---- downloads of card files ----

    public void regFileDownloadListener(String did, P2PInterface.IFileDownloadListener listener) {
        SimMedia.downloadListeners.put(SimCameras.key(did), listener);
    }

    public void unregFileDownloadListener(String did, P2PInterface.IFileDownloadListener listener) {
        SimMedia.downloadListeners.remove(SimCameras.key(did), listener);
    }

    /** filePath on the card (PathName/FileName of the file lists); START_DOWNLOAD carries the task_id. */
    public void startDownload(String did, String filePath, String fileName, String p4, String localPath) {
        SimCamera c = cam(did);
        if (c != null) {
            String task = SimMedia.startDownload(did, c, filePath, localPath);
            Replies.send("START_DOWNLOAD", "DID", did, "result", task != null ? "ok" : "failed", "task_id", task);
        }
    }

    /** action "start" begins writing the file; progress goes to the download listener. */
    public void download(String did, String curTaskId, String action) {
        if (cam(did) != null) {
            Replies.send("DOWNLOAD", "DID", did, "task_id", curTaskId,
                    "result", "start".equals(action) && SimMedia.download(curTaskId) ? "ok" : "failed");
        }
    }

    public void stopDownload(String did, String curTaskId) {
        Replies.send("STOP_DOWNLOAD", "DID", did, "task_id", curTaskId, "result", SimMedia.stopDownload(curTaskId) ? "ok" : "failed");
    }

    // ---- local recording files ----

    public void regAVListenerPlayBack(String did, int channel, P2PInterface.IAVListener listener) {
        SimMedia.register(true, did, channel, listener);
    }

    public void unregAVListenerPlayBack(String did, int channel, P2PInterface.IAVListener listener) {
        SimMedia.unregister(true, did, channel, listener);
    }

    /** Length in seconds of a recording file (0 when it is not one). */
    public int getLocalPlayTotolTime(String did, String filePath) {
        long[] head = SimMedia.readHeader(filePath);
        return head == null ? 0 : (int) head[2];
    }

    public void startLocalPalyBack(String did, String currentPath) {
        if (!SimMedia.startLocal(did, currentPath)) {
            Replies.send("LOCAL_PLAYBACK_FINISH", "DID", did, "result", "failed");
        }
    }

    public void stopLocalPalyBack(String did) {
        SimMedia.stopLocal(did);
    }

    public void setLocalPause(String did, boolean pause) {
        SimMedia.control(SimCameras.key(did), SimMedia.LOCAL, -1, pause);
    }

    public void setLocalPlayAudio(String did, boolean isOpenAudio) {
    }

    /** progress in seconds from the start of the file. */
    public void localPlaySeekToTime(String did, int progress) {
        SimMedia.control(SimCameras.key(did), SimMedia.LOCAL, progress * 1000L, null);
    }
}
