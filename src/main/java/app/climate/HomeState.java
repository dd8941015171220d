/*
 * Keeps the app's process-wide cached picture of one heating controller (modes, schedules, rooms,
 * on/off devices, alarms, system info, API versions, clock offset) and answers questions about it.
 * Controller replies reach it through the static responseListener, which holds them until
 * CommHandler is idle and then posts the batch to applyResponses on the main thread.
 * applyResponses routes each reply through handleResponse, recomputes the override state and posts
 * update events to registered listeners. Changing the peer through setPeerId wipes the cache on
 * the main thread. SyncScheduler calls onRefresh, which enqueues one world request, or separate
 * requests in demo mode.
 */
package app.climate;

import app.comm.RefreshTarget;

import app.comm.PeerController;
import app.comm.CommHandler;
import app.comm.DeviceApi;
import app.comm.ControllerRequest;
import app.comm.ControllerResponse;
import app.comm.SyncScheduler;
import app.comm.TimingLog;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.comm.req.DeleteNotificationResponse;
import com.obronex.cumulus.comm.req.GetAlarmsRequest;
import com.obronex.cumulus.comm.req.GetAlarmsResponse;
import com.obronex.cumulus.comm.req.GetModesRequest;
import com.obronex.cumulus.comm.req.GetModesResponse;
import com.obronex.cumulus.comm.req.GetOnOffDevicesRequest;
import com.obronex.cumulus.comm.req.GetOnOffDevicesResponse;
import com.obronex.cumulus.comm.req.GetRoomsRequest;
import com.obronex.cumulus.comm.req.GetRoomsResponse;
import com.obronex.cumulus.comm.req.GetSettingsTemperatureResponse;
import com.obronex.cumulus.comm.req.GetSystemApiVersionsRequest;
import com.obronex.cumulus.comm.req.GetSystemApiVersionsResponse;
import com.obronex.cumulus.comm.req.GetSystemInfoRequest;
import com.obronex.cumulus.comm.req.GetSystemInfoResponse;
import com.obronex.cumulus.comm.req.GetSystemStatusRequest;
import com.obronex.cumulus.comm.req.GetSystemStatusResponse;
import com.obronex.cumulus.comm.req.GetTemperatureSettingsRequest;
import com.obronex.cumulus.comm.req.GetWorldRequest;
import com.obronex.cumulus.comm.req.GetWorldResponse;
import com.obronex.cumulus.comm.req.PutNotificationRegisterResponse;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements RefreshTarget so the scheduler task registered in the constructor can trigger
 * refresh.
 */
public class HomeState implements RefreshTarget {
    public static final String TAG = "Y.d";
    /**
     * Created eagerly when the class loads, so loading the class already registers with
     * SyncScheduler and creates a main-looper Handler.
     */
    private static HomeState instance = new HomeState();
    /**
     * Assigned in the static block at the end of the class; it collects controller replies and
     * forwards them to the singleton in batches.
     */
    public static ControllerRequest.Callback responseListener;
    /**
     * Number of unacknowledged alarms; recomputed by setAlarms and zeroed by reset, while
     * updateAlarm leaves it as it was.
     */
    private int alertCount;
    private GetSettingsTemperatureResponse temperatureSettings;
    private String peerId;
    private GetSystemInfoResponse systemInfo;
    /**
     * ScheduleEntry list from the modes reply; isAtHome and hasVacation read it.
     */
    private List overrides;
    /**
     * Derived from rawSchedule by setRawSchedule, holding one QuarterHourSlot per AtHome entry.
     */
    private List atHomeIntervals;
    /**
     * ModeSchedule entries with start and end in minutes of the day, from the status reply's
     * schedule.
     */
    private List rawSchedule;
    /**
     * ModeSchedule entries from the status reply's normal schedule; getModeAt and
     * getNextAtHomeInterval compare them against rawSchedule index by index.
     */
    private List scheduleSlots;
    private List rooms;
    private List onOffDevices;
    private List alarms;
    /**
     * Schedules from single-room replies, keyed by room id; reset clears them.
     */
    private SparseArray roomSchedules;
    /**
     * Schedules from single-device replies, keyed by device id; reset clears them.
     */
    private SparseArray deviceSchedules;
    private boolean demoMode;
    /**
     * elapsedRealtime stamps, one slot per kind of data; markUpdated indexes it directly, and
     * isDataFresh requires every slot to be recent. One slot in normal mode, four in demo mode.
     */
    private long[] updateTimes;
    private List listeners;
    private Handler mainHandler;
    /**
     * -500.0 means no reading yet; setOutdoorTemperature keeps this value until a non-null,
     * non-NaN reading arrives.
     */
    private Double outdoorTemperature;
    /**
     * Empty means the versions are not known yet; refresh does nothing until they are.
     */
    private int[] apiVersions;
    private boolean worldLoaded;
    /**
     * Controller time minus local wall-clock time, in milliseconds; getCorrectedTime adds it back.
     */
    private long ccTimeOffsetMillis;
    private TimeZone timeZone;
    private OperatingMode mode;
    private ThermostatMode overrideState;
    /**
     * Integer.MAX_VALUE means no offset computed yet, so the first computed offset always differs
     * and gets logged.
     */
    private int timeOffsetMinutes;

    /**
     * Callbacks registered through addListener; notifyListeners delivers every event on the main
     * looper.
     */
    public interface Listener {
        public enum UpdateType {
            OutdoorTemperature,
            Notifications,
            OverrideModes,
            ApiVersions,
            Rooms,
            SystemInfo,
            NO_CONNECTION,
            OnOffDevices,
            SystemSchedule
        }

        void onUpdate(UpdateType updateType);
    }

    /**
     * Every list starts as the shared immutable empty list, so getters never return null before
     * the first reply, though callers cannot modify what they get.
     */
    public HomeState() {
        List emptyList = Collections.emptyList();
        this.overrides = emptyList;
        this.atHomeIntervals = emptyList;
        this.rawSchedule = emptyList;
        this.scheduleSlots = emptyList;
        this.rooms = emptyList;
        this.onOffDevices = emptyList;
        this.alarms = emptyList;
        this.roomSchedules = new SparseArray();
        this.deviceSchedules = new SparseArray();
        this.demoMode = false;
        // One slot, because in normal mode the world reply stamps index 0.
        this.updateTimes = new long[1];
        this.listeners = new ArrayList();
        // Bound to the main looper so notifications run on the UI thread whatever thread posts
        // them.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.outdoorTemperature = Double.valueOf(-500.0d);
        this.apiVersions = new int[0];
        this.worldLoaded = false;
        this.ccTimeOffsetMillis = 0;
        this.timeZone = TimeZone.getTimeZone("GMT-08:00");
        this.mode = OperatingMode.Off;
        this.overrideState = ThermostatMode.UNKNOWN;
        this.timeOffsetMinutes = Integer.MAX_VALUE;
        // Once registered, the scheduler calls onRefresh, which always works on the singleton.
        SyncScheduler.INSTANCE.addTask(this);
    }

    /**
     * elapsedRealtime is monotonic, so freshness checks are not affected by changes to the wall
     * clock.
     */
    private void markUpdated(int idx) {
        this.updateTimes[idx] = SystemClock.elapsedRealtime();
    }

    /**
     * Any reply whose status is not 200 changes nothing and stamps nothing, so isDataFresh
     * eventually reports stale data. Other replies are dispatched on their runtime type.
     */
    private void handleResponse(ControllerResponse response) {
        if (response.getStatusCode() == 200) {
            // The world reply bundles every kind of data and applies it in the same order as the
            // separate branches below.
            if (response instanceof GetWorldResponse) {
                GetWorldResponse gwr = (GetWorldResponse) response;
                setModes(gwr.getModes().getModes());
                GetSystemInfoResponse systemInfo = gwr.getSystemInfo();
                applySystemInfo(systemInfo);
                // Without a peer id there is no key for the serial-number mapping, so that step is
                // skipped.
                if (this.peerId != null) {
                    saveSystemInfo(systemInfo, this.peerId);
                }
                GetSystemStatusResponse systemStatus = gwr.getSystemStatus();
                setRawSchedule(systemStatus.getSchedule());
                setScheduleSlots(systemStatus.getNormalSchedule());
                setOutdoorTemperature(systemStatus.getOutdoorTemperature());
                setMode(ControllerResponse.parseSystemState(systemStatus.getCurrentState()));
                setRooms(gwr.getRooms());
                setOnOffDevices(gwr.getOnOffDevices());
                setAlarms(gwr.getAlarms());
                setApiVersions(gwr.getSystemApiVersions().getVersions());
                setTemperatureSettings(gwr.getSettingsTemperature());
                // reset clears worldLoaded, so the push token is registered only on the first
                // world reply after each reset.
                if (!this.worldLoaded) {
                    registerPushToken();
                }
                this.worldLoaded = true;
                // Index 0 is the only slot in normal mode; in demo mode the modes reply uses the
                // same slot.
                markUpdated(0);
            } else if (response instanceof GetModesResponse) {
                setModes(((GetModesResponse) response).getModes());
                markUpdated(0);
            } else if (response instanceof GetSystemInfoResponse) {
                GetSystemInfoResponse systemInfoResponse = (GetSystemInfoResponse) response;
                applySystemInfo(systemInfoResponse);
                if (this.peerId != null) {
                    saveSystemInfo(systemInfoResponse, this.peerId);
                }
                markUpdated(1);
            } else if (response instanceof GetSystemStatusResponse) {
                GetSystemStatusResponse systemStatusResponse = (GetSystemStatusResponse) response;
                setRawSchedule(systemStatusResponse.getSchedule());
                setScheduleSlots(systemStatusResponse.getNormalSchedule());
                setOutdoorTemperature(systemStatusResponse.getOutdoorTemperature());
                setMode(ControllerResponse.parseSystemState(systemStatusResponse.getCurrentState()));
                markUpdated(2);
            } else if (response instanceof GetRoomsResponse) {
                GetRoomsResponse roomsResponse = (GetRoomsResponse) response;
                // A single-room reply replaces only the matching room and stores its schedules.
                // Nothing is stamped, so it does not count toward freshness.
                if (roomsResponse.isSingle()) {
                    Room room = (Room) roomsResponse.getRooms().get(0);
                    updateRoom(room);
                    this.roomSchedules.put(room.getId(), roomsResponse.getSchedules());
                } else {
                    setRooms(roomsResponse);
                    markUpdated(3);
                    // Demo mode has no world reply: its state is loaded once the rooms are in.
                    this.worldLoaded |= this.demoMode;
                }
            } else if (response instanceof GetOnOffDevicesResponse) {
                GetOnOffDevicesResponse devicesResponse = (GetOnOffDevicesResponse) response;
                // A single-device reply replaces only the matching device and stores that device's
                // own schedule under its id.
                if (devicesResponse.isSingle()) {
                    Zone onOff = (Zone) devicesResponse.getDevices().get(0);
                    updateOnOffDevice(onOff);
                    this.deviceSchedules.put(onOff.getId(), onOff.getSchedule());
                } else {
                    setOnOffDevices(devicesResponse);
                }
            } else if (response instanceof GetAlarmsResponse) {
                GetAlarmsResponse alarmsResponse = (GetAlarmsResponse) response;
                // A single alarm replaces the existing alarm with the same code and is dropped if
                // there is no such alarm.
                if (alarmsResponse.isSingle()) {
                    updateAlarm((Alert) alarmsResponse.getAlarms().get(0));
                } else {
                    setAlarms(alarmsResponse);
                }
            } else if (response instanceof GetSettingsTemperatureResponse) {
                setTemperatureSettings((GetSettingsTemperatureResponse) response);
            } else if (response instanceof GetSystemApiVersionsResponse) {
                setApiVersions(((GetSystemApiVersionsResponse) response).getVersions());
                // In demo mode versions arrive on their own, so the push token is registered here
                // each time they do.
                registerPushToken();
            } else if ((response instanceof PutNotificationRegisterResponse) || (response instanceof DeleteNotificationResponse)) {
            }
        }
    }

    /**
     * Maps the peer id to the controller's serial number through PeerRegistry; a missing serial
     * number is only logged.
     */
    private void saveSystemInfo(GetSystemInfoResponse sir, String peerId) {
        String serialNumber = sir.getSerialNo();
        if (serialNumber != null) {
            PeerRegistry.mapPeerToSerial(peerId, serialNumber);
        } else {
            Log.w(TAG, "saveSystemInfoForPeerId: serialNo is null");
        }
    }

    /**
     * Stores the info and, when the controller reports its time, derives the clock offset and
     * zone. If the controller reads 12:00:05 while the phone reads 12:00:00, ccTimeOffsetMillis
     * becomes 5000. Without a system time the previous offset and zone remain.
     */
    private void applySystemInfo(GetSystemInfoResponse systemInfo) {
        this.systemInfo = systemInfo;
        Date date = systemInfo.getSystemTime();
        if (date != null) {
            this.ccTimeOffsetMillis = date.getTime() - System.currentTimeMillis();
            this.timeZone = systemInfo.getTimeZone();
            // TimeZone.getOffset returns milliseconds, so a UTC+1 zone yields 60 here.
            int offset = this.timeZone.getOffset(date.getTime()) / 60000;
            // Logs and sends only when the minute offset changes. For GMT-08:00, getOffset gives
            // -28,800,000 ms, which is -480 minutes.
            if (offset != this.timeOffsetMinutes) {
                this.timeOffsetMinutes = offset;
                Diagnostics.logAndSend("Got ccTimeOffsetMillis=" + this.ccTimeOffsetMillis + " and timeZone=" + this.timeZone.getDisplayName() + " (" + offset + " minutes)");
            }
        }
    }

    /**
     * Walks rawSchedule and scheduleSlots in parallel by index and returns the first AtHome span
     * it can match, with length in minutes. Example: raw [{0,420,AtHome}] against normal
     * [{0,360,AtHome},{360,420,Away},{420,1440,AtHome}] reaches the forward scan at i=0, skips
     * index 1 (Away), stops at index 2 and returns slot(0, 420).
     */
    public QuarterHourSlot getNextAtHomeInterval() {
        for (int i = 0; i < this.rawSchedule.size(); i++) {
            ModeSchedule raw = (ModeSchedule) this.rawSchedule.get(i);
            ModeSchedule sys = null;
            if (i < this.scheduleSlots.size()) {
                sys = (ModeSchedule) this.scheduleSlots.get(i);
            }
            int loopStart;
            // Once the normal list runs out, only the raw entry at this index decides: an AtHome
            // entry is returned as it is, anything else ends the search with null.
            if (sys == null) {
                if (raw.getMode() == OperatingMode.AtHome) {
                    return new QuarterHourSlot(raw.getStart(), raw.getEnd() - raw.getStart());
                }
                return null;
            } else if (sys.getStart() == raw.getEnd() && raw.getMode() == OperatingMode.AtHome) {
                return new QuarterHourSlot(raw.getStart(), raw.getEnd() - raw.getStart());
            } else {
                // If both start together and the raw AtHome entry covers a normal slot that is not
                // AtHome, the span is that normal slot.
                if (sys.getStart() == raw.getStart() && raw.getEnd() >= sys.getEnd() && raw.getMode() == OperatingMode.AtHome && sys.getMode() != OperatingMode.AtHome) {
                    return new QuarterHourSlot(sys.getStart(), sys.getEnd() - sys.getStart());
                }
                // Reached only when the normal slot is AtHome, because a non-AtHome slot with a
                // longer raw entry has already returned above.
                if (sys.getStart() == raw.getStart() && raw.getEnd() > sys.getEnd() && raw.getMode() == OperatingMode.AtHome) {
                    loopStart = sys.getStart();
                    // the interval runs to the next at-home slot, or to the end of the day
                    while (true) {
                        // Advances the outer index as well; this is harmless because the loop
                        // always ends in a return.
                        i++;
                        int end;
                        if (i < this.scheduleSlots.size()) {
                            ModeSchedule sch = (ModeSchedule) this.scheduleSlots.get(i);
                            if (sch.getMode() != OperatingMode.AtHome) {
                                continue;
                            }
                            end = sch.getStart();
                        } else {
                            // 1440 minutes is the end of the day.
                            end = 1440;
                        }
                        return new QuarterHourSlot(loopStart, end - loopStart);
                    }
                }
            }
        }
        // Also returned for an empty raw schedule, or when no index matched any case.
        return null;
    }

    /**
     * Must run on the main thread because it replaces collections that listeners and posted
     * runnables read. Mode, time zone, clock offset and temperature settings keep their previous
     * values.
     */
    private void reset() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Only from ui thread");
        }
        // Demo mode is chosen only from the literal peer id; every other id, or null, gives normal
        // mode.
        boolean demo = this.peerId != null && this.peerId.equals("DEMO_PEER_ID");
        // The new stamps are all zero, so isDataFresh reports stale data once uptime exceeds two
        // minutes, until fresh replies arrive.
        this.updateTimes = new long[(demo ? 4 : 1)];
        this.demoMode = demo;
        this.timeOffsetMinutes = Integer.MAX_VALUE;
        this.systemInfo = null;
        this.apiVersions = new int[0];
        this.overrides = Collections.emptyList();
        this.atHomeIntervals = Collections.emptyList();
        this.rawSchedule = Collections.emptyList();
        this.scheduleSlots = Collections.emptyList();
        this.rooms = Collections.emptyList();
        this.alarms = Collections.emptyList();
        this.onOffDevices = Collections.emptyList();
        this.alertCount = 0;
        this.outdoorTemperature = Double.valueOf(-500.0d);
        this.overrideState = ThermostatMode.UNKNOWN;
        this.roomSchedules.clear();
        this.deviceSchedules.clear();
        this.worldLoaded = false;
        // Posted to the main looper, so listeners hear of the wipe after this method returns.
        notifyListeners(Listener.UpdateType.NO_CONNECTION);
    }

    public void setTemperatureSettings(GetSettingsTemperatureResponse temperatureSettings) {
        this.temperatureSettings = temperatureSettings;
    }

    /**
     * Finds the alarm by code. The list is copied, changed and wrapped again rather than changed
     * in place, so lists already handed out by getAlarms keep their old contents. An alarm with an
     * unknown code is logged and dropped.
     */
    private void updateAlarm(Alert alert) {
        int index = -1;
        for (int x = 0; x < this.alarms.size(); x++) {
            if (((Alert) this.alarms.get(x)).getCode() == alert.getCode()) {
                index = x;
                break;
            }
        }
        if (index != -1) {
            List<Alert> alarms = new ArrayList(this.alarms);
            alarms.set(index, alert);
            this.alarms = Collections.unmodifiableList(alarms);
            return;
        }
        Log.e(TAG, "no existing alarm item " + alert.getCode());
    }

    /**
     * Same copy-on-write replacement as updateAlarm, matched by room id; an unknown id is logged
     * and not added.
     */
    private void updateRoom(Room room) {
        int index = -1;
        for (int x = 0; x < this.rooms.size(); x++) {
            if (((Room) this.rooms.get(x)).getId() == room.getId()) {
                index = x;
                break;
            }
        }
        if (index != -1) {
            List<Room> rooms = new ArrayList(this.rooms);
            rooms.set(index, room);
            this.rooms = Collections.unmodifiableList(rooms);
            return;
        }
        Log.e(TAG, "no existing room " + room.getId());
    }

    /**
     * Same copy-on-write replacement, matched by device id; an unknown device is logged and not
     * added.
     */
    private void updateOnOffDevice(Zone onOff) {
        int index = -1;
        for (int x = 0; x < this.onOffDevices.size(); x++) {
            if (((Zone) this.onOffDevices.get(x)).getId() == onOff.getId()) {
                index = x;
                break;
            }
        }
        if (index != -1) {
            List<Zone> devices = new ArrayList(this.onOffDevices);
            devices.set(index, onOff);
            this.onOffDevices = Collections.unmodifiableList(devices);
            return;
        }
        Log.e(TAG, "no existing device " + onOff.getId());
    }

    /**
     * new Handler() binds to the calling thread's looper, which is the main looper when called
     * from applyResponses. The five-second delay runs the registration after the current batch. It
     * is skipped for the offline client or when no token is stored; the alarm level defaults to
     * "all".
     */
    private void registerPushToken() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String token = CumulusApplication.getPreferences().getString("notification_gcm_token", "");
                String level = CumulusApplication.getPreferences().getString("notification_alarm_level", "all");
                if (!PeerController.isUsingOfflineClient() && !token.equals("")) {
                    DeviceApi.registerNotifications(token, PeerController.getClientName(), level);
                }
            }
        }, 5000);
    }

    /**
     * Non-null replies are collected in pending. Only a reply that arrives while CommHandler
     * reports idle flushes the whole buffer to the main thread, so replies received while busy
     * wait for that point. Null replies neither get stored nor cause a flush.
     */
    private static ControllerRequest.Callback createResponseListener() {
        return new ControllerRequest.Callback() {
            private List pending = new ArrayList();

            @Override
            public void onResult(ControllerRequest request, ControllerResponse response) {
                if (response != null) {
                    pending.add(response);
                    if (CommHandler.instance.isIdle()) {
                        // The buffer is copied before it is cleared, so the posted runnable owns
                        // its batch while pending starts filling again.
                        final List batch = new ArrayList(pending);
                        pending.clear();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                HomeState.getInstance().applyResponses(batch);
                            }
                        });
                    }
                }
            }
        };
    }

    public static HomeState getInstance() {
        return instance;
    }

    public List getRooms() {
        return this.rooms;
    }

    /**
     * Posted to the main thread so these fields change on the same thread as reset and
     * applyResponses. The four-slot stamp array matches the separate demo requests.
     */
    public void enableDemoMode() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                HomeState.this.demoMode = true;
                HomeState.this.updateTimes = new long[4];
                HomeState.this.requestRefresh();
            }
        });
    }

    /**
     * Same main-thread requirement as reset, which throws IllegalStateException otherwise.
     */
    public void resetState() {
        reset();
    }

    public void setMode(OperatingMode mode) {
        this.mode = mode;
    }

    public OperatingMode getMode() {
        return this.mode;
    }

    public GetSystemInfoResponse getSystemInfo() {
        return this.systemInfo;
    }

    public void setOnOffDevices(GetOnOffDevicesResponse devices) {
        // Stores a read-only view over the reply's device list.
        this.onOffDevices = Collections.unmodifiableList(devices.getDevices());
    }

    public void setAlarms(GetAlarmsResponse alarms) {
        // Stores the reply's list unwrapped, then recounts unacknowledged alarms from it.
        this.alarms = alarms.getAlarms();
        this.alertCount = countUnackedAlarms();
    }

    public void setRooms(GetRoomsResponse rooms) {
        this.rooms = Collections.unmodifiableList(rooms.getRooms());
    }

    /**
     * Linear scan that keeps the last room whose id matches. When none matches it logs an error
     * and returns null, which hasLivingRoom checks for.
     */
    public Room getRoom(int id) {
        Room target = null;
        for (Room room : (List<Room>) this.rooms) {
            if (room.getId() == id) {
                target = room;
            }
        }
        if (target == null) {
            Log.e(TAG, "getRoom: no room for id " + id);
        }
        return target;
    }

    public List getAlarms() {
        return this.alarms == null ? Collections.emptyList() : this.alarms;
    }

    public List getScheduleSlots() {
        return this.scheduleSlots;
    }

    public void setScheduleSlots(List slots) {
        this.scheduleSlots = slots;
    }

    public void setModes(List overrides) {
        this.overrides = overrides;
    }

    /**
     * quarterHour is converted to minutes: 30 becomes minute 450 (07:30). The first slot with
     * start <= minute < end wins. Away is returned if no slot covers the minute or the list is
     * null.
     */
    public OperatingMode getModeAt(int quarterHour) {
        if (this.scheduleSlots != null) {
            int minute = quarterHour * 15;
            for (int i = 0; i < this.scheduleSlots.size(); i++) {
                ModeSchedule slot = (ModeSchedule) this.scheduleSlots.get(i);
                if (slot.getStart() <= minute && minute < slot.getEnd()) {
                    return slot.getMode();
                }
            }
        }
        return OperatingMode.Away;
    }

    /**
     * Uses the vacation setpoint with at most one fractional digit in the default locale, so 18.0
     * shows as "18 ºC" and 17.5 as "17.5 ºC". Missing settings or setpoint give "? ºC".
     */
    public String getSetpointText() {
        GetSettingsTemperatureResponse settings = this.temperatureSettings;
        if (settings != null) {
            GetSettingsTemperatureResponse.SetpointInfo setpointInfo = settings.vacationTemperature;
            if (setpointInfo != null) {
                double value = setpointInfo.setpoint;
                NumberFormat numberInstance = NumberFormat.getNumberInstance();
                numberInstance.setMaximumFractionDigits(1);
                return numberInstance.format(value) + " \u00baC";
            }
        }
        return "? \u00baC";
    }

    /**
     * Recomputes the AtHome intervals at once, so getAtHomeIntervals and getAtHomeBitmap always
     * match the stored schedule.
     */
    public void setRawSchedule(List raw) {
        this.rawSchedule = raw;
        this.atHomeIntervals = toAtHomeIntervals(raw);
    }

    /**
     * Each AtHome entry becomes start plus length; for example {420, 510, AtHome} becomes
     * slot(420, 90).
     */
    public List toAtHomeIntervals(List schedule) {
        List intervals = new ArrayList();
        for (int i = 0; i < schedule.size(); i++) {
            ModeSchedule slot = (ModeSchedule) schedule.get(i);
            if (slot.getMode() == OperatingMode.AtHome) {
                intervals.add(new QuarterHourSlot(slot.getStart(), slot.getEnd() - slot.getStart()));
            }
        }
        return intervals;
    }

    public void setOutdoorTemperature(Double outdoorTemperature) {
        // Double.compare treats NaN as equal to NaN, unlike ==, so this rejects NaN readings; null
        // and NaN leave the previous value.
        if (outdoorTemperature != null && Double.compare(Double.NaN, outdoorTemperature.doubleValue()) != 0) {
            this.outdoorTemperature = outdoorTemperature;
        }
    }

    public Double getOutdoorTemperature() {
        return this.outdoorTemperature;
    }

    public void setApiVersions(int[] versions) {
        this.apiVersions = versions;
    }

    public boolean hasApiVersions() {
        return this.apiVersions.length > 0;
    }

    /**
     * Once any versions are known, level 1 is always reported as supported; other levels need an
     * exact entry.
     */
    public boolean supportsApiVersion(int level) {
        if (!hasApiVersions()) {
            return false;
        }
        if (level == 1) {
            return true;
        }
        for (int i : this.apiVersions) {
            if (i == level) {
                return true;
            }
        }
        return false;
    }

    /**
     * An active at-home override makes every quarter count as at home; otherwise the scheduled
     * mode counts when it is AtHome or Boost.
     */
    public boolean isAtHomeAt(int quarterHour) {
        if (getOverrideState() == ThermostatMode.AT_HOME_OVERRIDE) {
            return true;
        }
        OperatingMode mode = getModeAt(quarterHour);
        if (mode == OperatingMode.AtHome) {
            return true;
        }
        return mode == OperatingMode.Boost;
    }

    /**
     * True if any active at-home entry matches. With livingRoomsOnly set, only entries whose
     * room ids include a living room count.
     */
    public boolean isAtHome(boolean livingRoomsOnly) {
        boolean atHome = false;
        if (this.overrides != null) {
            for (int i = 0; i < this.overrides.size(); i++) {
                ScheduleEntry schedule = (ScheduleEntry) this.overrides.get(i);
                // The scan continues after a match, and each room-id check goes through getRoom,
                // which logs unknown ids.
                if ((!livingRoomsOnly || hasLivingRoom(schedule.getRoomIds())) && schedule.getStatus() == ScheduleStatus.Active && schedule.getMode() == OperatingMode.AtHome) {
                    atHome = true;
                }
            }
        }
        return atHome;
    }

    /**
     * True when at least one living room has the description "Manual".
     */
    public boolean isManualOverrideActive() {
        for (Room r : (List<Room>) getRooms()) {
            if (r.isLiving() && isManualRoom(r)) {
                return true;
            }
        }
        return false;
    }

    /**
     * False for an empty room list. Otherwise true unless some living room is not manual, so a
     * list with no living rooms gives true.
     */
    public boolean allRoomsManual() {
        List rooms = getRooms();
        boolean result = !rooms.isEmpty();
        for (Room r : (List<Room>) rooms) {
            if (r.isLiving() && !isManualRoom(r)) {
                result = false;
                break;
            }
        }
        return result;
    }

    public static boolean isManualRoom(Room room) {
        return "Manual".equals(room.getDescription());
    }

    /**
     * True exactly when no room reports isLiving, including when there are no rooms.
     */
    public boolean allRoomsAuto() {
        for (Room r : (List<Room>) getRooms()) {
            if (r.isLiving()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts the selection to room ids through DeviceApi.toIdArray, then checks them with
     * hasLivingRoom.
     */
    public boolean isLivingInRooms(List selected) {
        return hasLivingRoom(DeviceApi.toIdArray(selected));
    }

    /**
     * A Vacation entry counts only when it has both a start and an end.
     */
    public boolean hasVacation() {
        for (ScheduleEntry se : (List<ScheduleEntry>) getOverrides()) {
            if (se.getMode() == OperatingMode.Vacation && se.getStart() != null && se.getEnd() != null) {
                return true;
            }
        }
        return false;
    }

    public boolean isWorldLoaded() {
        return this.worldLoaded;
    }

    public boolean hasRooms() {
        return !this.rooms.isEmpty();
    }

    public List<ScheduleEntry> getOverrides() {
        return this.overrides;
    }

    public List getAtHomeIntervals() {
        return this.atHomeIntervals;
    }

    /**
     * Null until a single-room reply for that id has arrived since the last reset.
     */
    public List getRoomSchedules(int roomId) {
        return (List) this.roomSchedules.get(roomId);
    }

    public List getDeviceSchedules(int deviceId) {
        return (List) this.deviceSchedules.get(deviceId);
    }

    public GetSettingsTemperatureResponse getTemperatureSettings() {
        return this.temperatureSettings;
    }

    public Zone getOnOffDevice(int zoneId) {
        for (Zone device : (List<Zone>) this.onOffDevices) {
            if (device.getId() == zoneId) {
                return device;
            }
        }
        Log.e(TAG, "getOnOffDevice: no device for id " + zoneId);
        return null;
    }

    public List getOnOffDevices() {
        return this.onOffDevices;
    }

    public void removeListener(Listener l) {
        this.listeners.remove(l);
    }

    public String getPeerId() {
        return this.peerId;
    }

    /**
     * A changed id, or any null (even when the current id is already null), triggers reset, so the
     * call must come from the main thread.
     */
    public void setPeerId(String peerId) {
        if (peerId == null || !peerId.equals(this.peerId)) {
            this.peerId = peerId;
            reset();
        }
    }

    public int getAlertCount() {
        return this.alertCount;
    }

    public int countUnackedAlarms() {
        int count = 0;
        for (Alert alert : (List<Alert>) getAlarms()) {
            if (!alert.isAcknowledged()) {
                count++;
            }
        }
        return count;
    }

    /**
     * One byte per quarter hour, with 1 marking at home. slot(420, 90) sets indices 28 to 33. The
     * end is capped at 95, the start is not checked, and a slot shorter than 15 minutes sets
     * nothing.
     */
    public byte[] getAtHomeBitmap() {
        byte[] buffer = new byte[96];
        for (QuarterHourSlot slot : (List<QuarterHourSlot>) getAtHomeIntervals()) {
            int start = slot.startMinute / 15;
            int end = start + (slot.lengthMinutes / 15) - 1;
            if (end >= 96) {
                end = 95;
            }
            for (int i = start; i <= end; i++) {
                buffer[i] = (byte) 1;
            }
        }
        return buffer;
    }

    /**
     * Fresh only when every slot was stamped within the last 120000 ms (two minutes).
     */
    public boolean isDataFresh() {
        long now = SystemClock.elapsedRealtime();
        for (int u = 0; u < this.updateTimes.length; u++) {
            if (now - this.updateTimes[u] > 120000) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps the operating mode to the thermostat state shown to the user; modes with no case, such
     * as Invalid, leave the previous state.
     */
    public void updateOverrideState() {
        switch (this.mode) {
            case AtHome:
            case Away:
            case Normal:
            case Asleep:
                this.overrideState = ThermostatMode.AUTO;
                // An active at-home entry that covers a living room turns automatic operation into
                // the at-home override.
                if (isAtHome(true)) {
                    this.overrideState = ThermostatMode.AT_HOME_OVERRIDE;
                    return;
                }
                return;
            case Manual:
                this.overrideState = ThermostatMode.MANUAL;
                return;
            case Pause:
                this.overrideState = ThermostatMode.PAUSE;
                return;
            case Vacation:
                this.overrideState = ThermostatMode.VACATION;
                return;
            case Boost:
                this.overrideState = ThermostatMode.BOOST;
                return;
            case Off:
                this.overrideState = ThermostatMode.UNKNOWN;
                return;
            default:
                return;
        }
    }

    /**
     * Looks up each id and returns true at the first room whose type is "Living"; null ids or
     * unknown rooms give false.
     */
    public boolean hasLivingRoom(int[] roomIds) {
        if (roomIds != null) {
            for (int i = 0; i < roomIds.length; i++) {
                Room room = getRoom(roomIds[i]);
                if (room != null && "Living".equals(room.getType())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when there is at least one room, at least one room reports isLiving, the mode is
     * not Invalid, and the data is fresh.
     */
    public boolean isRefreshNeeded() {
        return (this.rooms == null || this.rooms.isEmpty() || allRoomsAuto() || getMode() == OperatingMode.Invalid || !isDataFresh()) ? false : true;
    }

    /**
     * Posts to the main looper, and the listener list is read when the runnable runs, so a
     * listener added before then still gets the event.
     */
    private void notifyListeners(final Listener.UpdateType updateType) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < HomeState.this.listeners.size(); i++) {
                    ((Listener) HomeState.this.listeners.get(i)).onUpdate(updateType);
                }
            }
        });
    }

    /**
     * isRefreshNeeded is evaluated before the batch is applied, so the final branch reflects the
     * earlier state. On the first demo batch the room list is still empty, so the check is false
     * and the room, temperature, alarm and device requests go out.
     */
    public void applyResponses(List responses) {
        boolean refreshNeeded = isRefreshNeeded();
        for (ControllerResponse response : (List<ControllerResponse>) responses) {
            if (response != null) {
                // Each reply is handled on its own, so one failing reply does not stop the rest of
                // the batch.
                handleResponseSafely(response);
            }
        }
        TimingLog.finish();
        // Recomputed after the whole batch, so it sees both the newest mode and the newest
        // override entries.
        updateOverrideState();
        notifyListeners(Listener.UpdateType.ApiVersions);
        notifyListeners(Listener.UpdateType.OverrideModes);
        notifyListeners(Listener.UpdateType.SystemInfo);
        notifyListeners(Listener.UpdateType.SystemSchedule);
        notifyListeners(Listener.UpdateType.Notifications);
        if (!refreshNeeded) {
            if (this.demoMode) {
                requestInitialData();
            }
        } else {
            notifyListeners(Listener.UpdateType.OutdoorTemperature);
            notifyListeners(Listener.UpdateType.Rooms);
            notifyListeners(Listener.UpdateType.OnOffDevices);
        }
    }

    /**
     * Catches every Exception from handling, logs it and returns, which keeps the batch loop in
     * applyResponses running.
     */
    public void handleResponseSafely(ControllerResponse response) {
        if (response == null) {
            return;
        }
        try {
            handleResponse(response);
        } catch (Exception e) {
            Log.e(TAG, "updateFromSingleResponse", e);
        }
    }

    /**
     * Local wall-clock time shifted by the offset from the last system info reply that carried a
     * time.
     */
    public long getCorrectedTime() {
        return System.currentTimeMillis() + this.ccTimeOffsetMillis;
    }

    public TimeZone getTimeZone() {
        return this.timeZone;
    }

    public ThermostatMode getOverrideState() {
        return this.overrideState;
    }

    @Override
    public void onRefresh() {
        // Goes through the singleton rather than this, because the scheduler holds the reference
        // registered in the constructor.
        getInstance().refresh();
    }

    public void refresh() {
        // Does nothing until a peer is connected and the API versions are known.
        if (PeerController.isPeerConnected() && hasApiVersions()) {
            requestRefresh();
            if (this.demoMode) {
                requestInitialData();
            }
        }
    }

    /**
     * Demo mode asks for each part separately and asks for versions only while they are unknown;
     * normal mode sends a single world request that carries everything.
     */
    public void requestRefresh() {
        if (this.demoMode) {
            if (!hasApiVersions()) {
                CommHandler.instance.enqueue(new GetSystemApiVersionsRequest());
            }
            CommHandler commHandler = CommHandler.instance;
            commHandler.enqueue(new GetSystemInfoRequest());
            commHandler.enqueue(new GetSystemStatusRequest());
            commHandler.enqueue(new GetModesRequest());
            return;
        }
        CommHandler.instance.enqueue(new GetWorldRequest());
    }

    /**
     * Requests the rooms, temperature settings, alarms and on/off devices, which the world reply
     * otherwise includes.
     */
    private void requestInitialData() {
        CommHandler commHandler = CommHandler.instance;
        commHandler.enqueue(new GetRoomsRequest());
        commHandler.enqueue(new GetTemperatureSettingsRequest());
        commHandler.enqueue(new GetAlarmsRequest());
        commHandler.enqueue(new GetOnOffDevicesRequest());
    }

    public static void requestSystemInfo() {
        CommHandler.instance.enqueue(new GetSystemInfoRequest());
    }

    public void addListener(Listener l) {
        this.listeners.add(l);
    }

    static {
        // Static initializers run in textual order, so the singleton already exists when this
        // callback is created.
        responseListener = createResponseListener();
    }
}
