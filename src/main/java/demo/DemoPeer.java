/*
 * Simulates a heating controller in memory, so the app can run against a demo home without a real
 * peer. handleMessage parses each incoming packet on its own thread, buildResponse unwraps the
 * request envelope, and dispatch routes it by method and URI to the GET, PUT or PATCH handler. The
 * result is wrapped in a matching envelope and passed back through the packet handler. The
 * handlers share nine rooms, three on/off devices, a map of named modes, an alarm list and two
 * static per-id schedule tables. Room temperatures drift toward their targets whenever rooms are
 * read or changed, while the pairing and connection methods return fixed demo values or pause
 * briefly.
 */
package demo;

import app.api.MdgClientApi;
import app.climate.Alert;
import app.climate.ModeSchedule;
import app.climate.OperatingMode;
import app.climate.Room;
import app.climate.ScheduleStatus;
import app.climate.HeatingAction;
import app.climate.SetpointMode;
import app.climate.Zone;
import app.comm.PeerController;
import app.comm.ControllerRequest;
import app.comm.ControllerResponse;
import app.mdg.PacketHandler;

import android.util.SparseArray;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.comm.req.GetAlarmsResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DemoPeer implements MdgClientApi {

    private static boolean closed;
    public static final int ZERO = 0;

    /**
     * Returned as the same object by getClientStatus; connect sets its encrypted and relayed
     * flags, and the constructor gives it an empty pairings list.
     */
    private ClientStatus state = new ClientStatus();
    /**
     * Mode JSON objects keyed by the last URI segment of PUT /api/modes/<name>; handlePut keeps at
     * most one of them Active, and currentMode reports the type of that one.
     */
    private Map modes = new HashMap();
    /**
     * Reported as the vacation setpoint by GET /api/settings/temperature and replaced by a PATCH
     * to that path; the pause setpoint reported beside it is fixed.
     */
    private double vacationSetpoint = 15.0;

    /**
     * Moves each room's temperature toward its target at a fixed rate, timed from the room's last
     * recorded change, and sets the heating action from the distance that remains.
     */
    public class TemperatureRegulator {

        /**
         * Maps room id to the time of its last change; regulate only reads it and markChanged
         * alone writes it, so the elapsed time keeps growing between changes.
         */
        Map<Integer, ChangeTime> lastChanges = new HashMap();
        /**
         * In degrees per minute: a room 3 degrees off target needs 6 minutes after its last change
         * to reach it.
         */
        final double changeRatePerMinute = 0.5;

        class ChangeTime {
            long timestamp;
        }

        public TemperatureRegulator() {
        }

        /**
         * Regulates first, so drift up to now is applied against the target the room holds at call
         * time, and then restarts the clock. A new room has no recorded time yet, so its first
         * call only sets the action.
         */
        public void markChanged(Room room) {
            regulate (room, false);
            ChangeTime change = new ChangeTime();
            change.timestamp = System.currentTimeMillis();
            lastChanges.put(room.getId(), change);
        }

        /**
         * Moves the temperature by at most changeRatePerMinute times the minutes since markChanged
         * last ran for the room. Example: target 21, temperature 18, last change 2 minutes ago
         * gives a step of min(3, 1.0) = 1, so 19 and Heating. Returns whether the room was off
         * target on entry, even when no time was recorded and nothing moved.
         */
        public boolean regulate(Room room, boolean pause) {
            // On each call a Living room's schedule entry is overwritten with getDefaultSchedule's
            // list. While the entry holds that list, updateRoomSchedule edits it in place, and
            // currentMode and the status reply read the same list.
            if ("Living".equals(room.getType())) {
                getRoomSchedules().put(room.getId(), getDefaultSchedule());
            }

            double desired = room.getOffset();
            // Pause replaces the room's own target with a fixed 6 degrees.
            if (pause) {
                desired = 6;
            }
            double delta = desired - room.getTemperature();
            boolean changed = false;
            if (delta != 0) {
                changed = true;
                ChangeTime change = lastChanges.get(room.getId());
                // Without a recorded change the temperature stays where it is, and only the action
                // below is updated.
                if (change != null) {
                    double deltaMinutes = (System.currentTimeMillis() - change.timestamp)/60000d;
                    // Capping the step at |delta| keeps it from passing the target, however long
                    // the wait.
                    double deltaDegrees = Math.min(Math.abs(delta), Math.abs(changeRatePerMinute*deltaMinutes));
                    double signum = Math.signum(delta);
                    room.setTemperature(room.getTemperature() + signum*deltaDegrees);
                }
            }
            delta = desired - room.getTemperature();
            // Within 0.1 degrees counts as reached: 20.95 against a target of 21 gives Deadband,
            // while 20.8 gives Heating.
            if (Math.abs(delta) < 0.1) {
                room.setAction(HeatingAction.Deadband);
            } else {
                if (delta< 0) {
                    room.setAction(HeatingAction.Cooling);
                } else {
                    room.setAction(HeatingAction.Heating);
                }
            }
            return changed;
        }
    }

    /**
     * Declared before rooms because createRoom, which runs while rooms is initialised, calls
     * markChanged on it.
     */
    private TemperatureRegulator regulator = new TemperatureRegulator();
    /**
     * Read under a lock by the alarm GET and PATCH, and swapped for a new empty list by
     * scheduleAlarmReset.
     */
    private List alarms = createEmptyList();

    /**
     * Room ids 1 to 9 sit at index id - 1, which the handlers rely on when they fetch a room by
     * the id in the URI.
     */
    private final List rooms = createRooms();
    /**
     * Holds seven day lists indexed Monday = 0 through Sunday = 6, matching the day index that
     * currentMode and the status reply compute.
     */
    private final List defaultSchedule = createRoomSchedule();
    /**
     * Must stay above devices, which createDevices builds with this schedule.
     */
    private final List defaultDeviceSchedule = createDeviceSchedule();
    /**
     * Device ids 1 to 3 sit at index id - 1, as the device handlers assume.
     */
    private final List devices = createDevices();

    /**
     * Takes a trailing all-digit segment, such as 7 from /api/rooms/7 or /api/rooms/7/; a
     * non-numeric last segment fails to match.
     */
    private final Pattern idPattern = Pattern.compile(".*/(\\d+)/?$");
    /**
     * Captures the last non-empty segment; with a trailing slash the greedy prefix backs off, so
     * /api/modes/Pause/ still yields Pause.
     */
    private final Pattern lastSegmentPattern = Pattern.compile(".*/([^/]+)/?");
    /**
     * Unlike idPattern, these anchor the full prefix, so only a single segment directly after
     * /api/modes/ or /api/alarms/ matches.
     */
    private final Pattern modePattern = Pattern.compile("^/api/modes/([^/]+)/?$");
    private final Pattern alarmPattern = Pattern.compile("^/api/alarms/([^/]+)/?$");

    /**
     * Static, so stored room and device schedules outlive this instance and are shared with any
     * other DemoPeer; a missing entry means the default schedule is reported.
     */
    private static SparseArray roomSchedules = new SparseArray();
    private static SparseArray deviceSchedules = new SparseArray();

    private static final SimpleDateFormat offsetDateFormat  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
    private static final SimpleDateFormat localDateFormat  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    /**
     * All other state comes from the field initialisers, which run before this body in declaration
     * order.
     */
    public DemoPeer() {

        state.pairings = new ArrayList();
    }

    /**
     * Builds a fresh seven-day list on each call: days 0 to 4 run Asleep, AtHome, Away, AtHome,
     * Asleep, and days 5 and 6 run Asleep, Away, AtHome, Asleep. Periods are minutes of the day
     * with an exclusive end, so 360 to 540 is 06:00 to 09:00, and each day covers 0 to 1440
     * without gaps.
     */
    private static List createRoomSchedule() {

        List result = new ArrayList();
        for (int i=0; i < 7; i++) {
            List modeSchedules = new ArrayList();
            if (i < 5) {
                modeSchedules.add(new ModeSchedule(OperatingMode.Asleep, 0, 360));
                modeSchedules.add(new ModeSchedule(OperatingMode.AtHome, 360, 540));
                modeSchedules.add(new ModeSchedule(OperatingMode.Away, 540, 17*60));
                modeSchedules.add(new ModeSchedule(OperatingMode.AtHome, 17*60, 21*60));
                modeSchedules.add(new ModeSchedule(OperatingMode.Asleep, 21*60, 24*60));
            } else {
                modeSchedules.add(new ModeSchedule(OperatingMode.Asleep, 0, 6*60));
                modeSchedules.add(new ModeSchedule(OperatingMode.Away, 6*60, 9*60));
                modeSchedules.add(new ModeSchedule(OperatingMode.AtHome, 9*60, 21*60));
                modeSchedules.add(new ModeSchedule(OperatingMode.Asleep, 21*60, 24*60));
            }
            result.add(modeSchedules);
        }

        return result;
    }

    /**
     * The first three rooms are in zone Living, which regulate handles differently.
     */
    private ArrayList createRooms() {
        ArrayList result = new ArrayList();
        result.add(createRoom(1, "Living room", "Living"));
        result.add(createRoom(2, "Kitchen", "Living"));
        result.add(createRoom(3, "Dining room", "Living"));
        result.add(createRoom(4, "Conservatory", "None"));
        result.add(createRoom(5, "Master bedroom", "None"));
        result.add(createRoom(6, "Marys room", "None"));
        result.add(createRoom(7, "Peters room", "None"));
        result.add(createRoom(8, "Bath", "None"));
        result.add(createRoom(9, "Garage", "None"));

        return result;
    }

    /**
     * The alarm code becomes the id that the alarm PATCH matches on, and the date uses the alarm
     * response's shared format.
     */
    private static JSONObject alarmToJson(Alert alarm) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", alarm.getCode());
        json.put("level", alarm.getSeverity().toString());
        json.put("room", alarm.getRoom());
        json.put("node", alarm.getNode());
        json.put("isRead", alarm.isAcknowledged());
        json.put("titleTextId", alarm.getTitleTextId());
        json.put("descriptionTextId", alarm.getDescriptionTextId());
        json.put("createdDate", GetAlarmsResponse.DATE_FORMAT.format(alarm.getTimestamp()));
        return json;
    }

    /**
     * When no schedule is stored for the device, a fresh default is reported but not stored, so
     * reads before any update always show the defaults.
     */
    private static JSONObject deviceToJson(Zone device) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", device.getId());
        json.put("name", device.getName());
        json.put("regulation", device.getControlMode().toString());
        json.put("state", device.getPower().toString());
        json.put("activitySimulationEnabled", device.isEnabled());
        List schedule = (List)deviceSchedules.get(device.getId());
        if (schedule == null) {
            schedule = createDeviceSchedule();
        }
        json.put("schedule", scheduleToJson(schedule));
        return json;
    }

    /**
     * Room getters map onto differently named JSON keys: offset becomes the setpoint temperature,
     * type the zone, priority the sort order, and setpoint, heat demand and flow the at-home, away
     * and manual setpoints. handlePatch writes them back through the same mapping, and a null
     * description is reported as Schedule.
     */
    private static JSONObject roomToJson(Room room) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", room.getId());
        json.put("name", room.getName());
        json.put("zone", room.getType());
        json.put("sortOrder", room.getPriority());
        json.put("minSetpoint", room.getMinTemperature());
        json.put("maxSetpoint", room.getMaxTemperature());
        JSONObject setpoint = new JSONObject();
        setpoint.put("type", room.getSetpointMode().name());
        setpoint.put("temperature", room.getOffset());
        json.put("setpoint", setpoint);
        json.put("ambientTemperature", room.getTemperature());
        json.put("regulationState", room.getAction().name());
        json.put("state", room.getMode().name());
        JSONObject regulation = new JSONObject();
        regulation.put("type", (room.getDescription() != null ? room.getDescription() : "Schedule"));
        regulation.put("atHomeSetpoint", room.getSetpoint());
        regulation.put("awaySetpoint", room.getHeatDemand());
        regulation.put("manualSetpoint", room.getFlow());
        json.put("regulation", regulation);

        List schedule = (List)roomSchedules.get(room.getId());
        if (schedule == null) {
            schedule = createRoomSchedule();
        }
        json.put("schedule", scheduleToJson(schedule));

        return json;
    }

    /**
     * Builds the same envelope shape that buildResponse reads, echoing the request id so the
     * client can match reply to request. The status is always 200; when the handler returned null,
     * the content key is left out.
     */
    private JSONObject wrapResponse(Object data, int id) throws JSONException {
        JSONObject response = new JSONObject();
        response.put("id", id);
        JSONObject outerData = new JSONObject();
        response.put("data", outerData);
        outerData.put("type", "JsonWebResponse");
        JSONObject innerData = new JSONObject();
        outerData.put("data", innerData);
        innerData.put("status", 200);
        innerData.put("statusDescription", "OK");
        innerData.put("headers", new JSONArray());
        if (data != null) {
            innerData.put("content", data);
        }
        return response;
    }

    /**
     * Priority starts equal to the id, which is also what handlePatch restores when sortOrder is
     * absent.
     */
    private Room createRoom(int id, String name, String type) {
        Room room = new Room(id);
        room.setName(name);
        room.setType(type);
        room.setPriority(id);

        room.setMinTemperature(5);
        room.setMaxTemperature(30);
        // Picks a random target between 5 and 30, rounded to the nearest half degree: a draw of
        // 0.37 gives 14.25, doubled 28.5, rounded 29, halved 14.5.
        room.setOffset(Math.round((room.getMinTemperature()+(room.getMaxTemperature()-room.getMinTemperature())*Math.random())*2) / 2.0f);

        room.setSetpointMode(SetpointMode.Adjustable);
        // The ambient temperature starts at an unrounded random value in the same range, so rooms
        // usually start off target and drift as time passes.
        room.setTemperature(room.getMinTemperature()+(room.getMaxTemperature()-room.getMinTemperature())*Math.random());
        room.setAction(HeatingAction.Deadband);
        room.setMode(OperatingMode.Normal);
        room.setSetpoint(21.5);
        room.setHeatDemand(17);
        room.setFlow(23);

        // Records the creation time, so later reads drift from this moment.
        regulator.markChanged(room);

        return room;
    }

    private void scheduleAlarmReset() {

        // Replaces the alarm list with an empty one after 5000 ms, then ends the timer's thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (alarms) {
                    alarms = createEmptyList();
                }
                timer.cancel();
            }
        }, 5000);
    }

    /**
     * The first update starts from the default days a GET reports. Only days present and non-empty
     * in the JSON are replaced; others keep their previous periods.
     */
    private void updateDeviceSchedule(Zone device, JSONObject scheduleJson) throws JSONException {

        List schedule = (List)deviceSchedules.get(device.getId());
        if (schedule == null) {
            schedule = createDeviceSchedule();
            deviceSchedules.put(device.getId(), schedule);
        }

        for (int i=0; i < 7; i++) {
            JSONArray day = scheduleJson.optJSONArray(ControllerRequest.DAY_NAMES[i]);
            if (day != null && day.length() > 0) {
                List periods = ControllerResponse.parsePeriods(day);
                // Each parsed day replaces the list at index i, so DAY_NAMES must name the days in
                // the schedule's Monday-first order.
                schedule.set(i, periods);
            }
        }
    }

    /**
     * Works like updateDeviceSchedule but on the room table: the first update stores a fresh
     * default, and only days present and non-empty in the JSON are replaced. For a Living room the
     * stored list can be the shared default schedule, so the edit then shows in every Living room.
     */
    private void updateRoomSchedule(Room room, JSONObject scheduleJson) throws JSONException {

        List schedule = (List)roomSchedules.get(room.getId());
        if (schedule == null) {
            schedule = createRoomSchedule();
            roomSchedules.put(room.getId(), schedule);
        }

        for (int i=0; i < 7; i++) {
            JSONArray day = scheduleJson.optJSONArray(ControllerRequest.DAY_NAMES[i]);
            if (day != null && day.length() > 0) {
                List periods = ControllerResponse.parsePeriods(day);
                schedule.set(i, periods);
            }
        }
    }

    /**
     * Produces a synthetic outdoor temperature: a yearly sine between -20 and 0 degrees plus a
     * daily sine adding 0 to 15, so results lie between -20 and 15.
     */
    public static abstract class OutdoorTemperature {

        /**
         * Adding 242 to the day puts the yearly low of -20 near day 32 and the high of 0 near day
         * 214. Day 1 gives sin(243 * 2π / 365) ≈ -0.86, so (-0.43 + 0.5) * 20 - 20 ≈ -18.6.
         */
        public static float seasonalTemperature(Date date) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
            int ts = (dayOfYear + 242);
            double daysPerYear = 365;
            double seasonalAdjustment = Math.sin(ts * (2 * Math.PI) / daysPerYear);
            float baseOutdoorTemperature = -20;
            float amplitude = 20;
            double phaseShift = 0.5;
            return (float)(seasonalAdjustment/2 + phaseShift) * amplitude + baseOutdoorTemperature;
        }

        private static int minuteOfDay(Calendar cal) {
            return cal.get(Calendar.MINUTE) + 60 * cal.get(Calendar.HOUR_OF_DAY);
        }

        public static float currentOutdoorTemperature() {
            return outdoorTemperature(new Date());
        }

        /**
         * Adding 13 hours puts the daily peak of +15 at 17:00 and the low of +0 at 05:00. At noon
         * ts is 1500, and sin(1500 * 2π / 1440) ≈ 0.26 gives base + 9.4.
         */
        public static float outdoorTemperature(Date date) {
            float base = seasonalTemperature(date);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int minute = minuteOfDay(cal);
            int minutesOfDay = 24 * 60;
            int ts = (minute + 13 * 60);
            float variationAmplitude = 15;
            double phaseShift = 0.5;
            return (float)(Math.sin(ts * (2 * Math.PI) / minutesOfDay)/2 + phaseShift) * variationAmplitude + base;
        }
    }

    /**
     * Builds a fresh list on each call: weekdays (0 to 4) are On from 06:00 to 09:00 and from
     * 17:00 to 21:00, weekend days are On from 09:00 to 21:00, and every other period is Off.
     */
    private static List createDeviceSchedule() {

        List result = new ArrayList(7);
        for (int i=0; i < 7; i++) {
            List modeSchedules = new ArrayList();
            if (i < 5) {
                modeSchedules.add(new ModeSchedule(OperatingMode.Off, 0, 360));
                modeSchedules.add(new ModeSchedule(OperatingMode.On, 360, 540));
                modeSchedules.add(new ModeSchedule(OperatingMode.Off, 540, 17*60));
                modeSchedules.add(new ModeSchedule(OperatingMode.On, 17*60, 21*60));
                modeSchedules.add(new ModeSchedule(OperatingMode.Off, 21*60, 24*60));
            } else {
                modeSchedules.add(new ModeSchedule(OperatingMode.Off, 0, 9*60));
                modeSchedules.add(new ModeSchedule(OperatingMode.On, 9*60, 21*60));
                modeSchedules.add(new ModeSchedule(OperatingMode.Off, 21*60, 24*60));
            }
            result.add(modeSchedules);
        }
        return result;
    }

    /**
     * All three devices receive the same defaultDeviceSchedule list object.
     */
    private List createDevices() {
        ArrayList result = new ArrayList();
        result.add(new Zone(1, "Towel Heater", Zone.Power.Off, Zone.ControlMode.Manual, false, defaultDeviceSchedule));
        result.add(new Zone(2, "Outdoor Lights", Zone.Power.On, Zone.ControlMode.Manual, true, defaultDeviceSchedule));
        result.add(new Zone(3, "Pool Pump", Zone.Power.Off, Zone.ControlMode.Schedule, true, defaultDeviceSchedule));

        return result;
    }

    @Override
    public String getLocalDeviceId() {
        // The same constant identifies the demo home in listPairings, findPairing and the reply
        // check in handleMessage.
        return "DEMO_PEER_ID";
    }
    @Override
    public PairingEntry startCall(String ip, int port, String otp) {
        return null;
    }

    @Override
    public Collection listPairings() {
        // The demo home is paired while it is the selected peer.
        if ("DEMO_PEER_ID".equals(PeerController.getSelectedPeerId())) {
            return Collections.singletonList(findPairing("DEMO_PEER_ID"));
        }
        return Collections.emptyList();
    }

    @Override
    public PairingEntry findPairing(String peerId) {
        PairingEntry pairing = new PairingEntry();
        pairing.deviceId = "DEMO_PEER_ID";
        pairing.deviceName = "My Demo Home";
        pairing.pairedAt = new Date();
        return pairing;
    }

    @Override
    public void connectToPeer(String identity, String protocol, PacketHandler callbacks) {

        // fake short initialization
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void revokePairing(String identity) {
        throw new UnsupportedOperationException("Not in demo mode");
    }

    @Override
    public void connect(Properties serverProps) {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) { }

        state.encrypted = true;
        state.relayed = true;
    }

    @Override
    public void connectToPeerLocal(String nodeIdentity, String remoteIp, int port, String protocol, PacketHandler callbacks) {
        // Passes remoteIp in the protocol position; connectToPeer reads neither.
        connectToPeer(nodeIdentity, remoteIp, callbacks);
    }

    @Override
    public ClientStatus getClientStatus() {
        return state;
    }

    /**
     * Returns the live list rather than a copy, so changes made through it reach currentMode and
     * the status reply.
     */
    public List getDefaultSchedule() {
        return defaultSchedule;
    }

    private static List createEmptyList() {
        return new ArrayList();
    }

    private static SparseArray getRoomSchedules() {
        return roomSchedules;
    }

    /**
     * Returns at once: the request is parsed, handled and answered on a new thread after a 100 ms
     * delay. The data array is read later on that thread, so it must not change before then. Any
     * exception on that thread is printed and leaves the request without a reply.
     */
    public void handleMessage(final byte[] data, final int offset, final int length, final PacketHandler handler) {

        if (closed) {
            throw new RuntimeException ("Closed");
        }

        new Thread() {
            public void run() {
                try {
                    Thread.sleep(100);
                    String text = new String(data, offset, length, "UTF-8");
                    JSONObject request = new JSONObject(text);
                    JSONObject response = buildResponse(request);
                    byte[] reply = response.toString().getBytes("UTF-8");

                    // The reply is built either way, so state changes still apply when it is
                    // dropped; it is delivered only while the offline client is in use and
                    // connected to the demo peer.
                    if (PeerController.isUsingOfflineClient() && "DEMO_PEER_ID".equals(PeerController.getConnectedPeerId())) {
                        handler.onPacket(reply, 0, reply.length);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * An Active mode takes precedence. Otherwise the mode comes from today's day list in the
     * default schedule, and Away is returned when no period covers the current minute.
     */
    private String currentMode() throws JSONException {

        for (Object o : modes.values()) {
            JSONObject mode = (JSONObject)o;
            if (ScheduleStatus.Active.name().equals(mode.getString("state"))) {
                return mode.getString("type");
            }
        }

        Calendar cal = Calendar.getInstance();
        int minutesOfDay = cal.get(Calendar.HOUR_OF_DAY)*60 + cal.get(Calendar.MINUTE);

        cal = Calendar.getInstance();
        // Maps Calendar's Sunday = 1 … Saturday = 7 onto Monday = 0 … Sunday = 6: Tuesday (3)
        // gives (3 + 5) % 7 = 1, and Sunday (1) gives 6. At 08:00 on a Tuesday, minute 480 falls
        // in the 360 to 540 AtHome period.
        int zeroBasedDay = (cal.get(Calendar.DAY_OF_WEEK)+5) % 7;
        List<ModeSchedule> schedules = (List<ModeSchedule>)getDefaultSchedule().get(zeroBasedDay);
        for (ModeSchedule schedule : schedules) {
            // The start is inclusive and the end exclusive, so minute 540 belongs to the following
            // period.
            if (schedule.getStart() <= minutesOfDay && minutesOfDay < schedule.getEnd()) {
                return schedule.getMode().name();
            }
        }
        return OperatingMode.Away.name();
    }

    /**
     * The i-th day goes under DAY_NAMES[i] and empty days are left out; a null schedule yields an
     * empty object.
     */
    private static JSONObject scheduleToJson(List schedule) throws JSONException {

        JSONObject result = new JSONObject();

        if (schedule != null) {
            int i = 0;
            for (Object o : schedule) {
                List<ModeSchedule> modeSchedules = (List) o;
                JSONArray daySchedule = ControllerRequest.toJsonSchedule(modeSchedules);
                if (daySchedule.length() > 0) {
                    result.put(ControllerRequest.DAY_NAMES[i], daySchedule);
                }
                i++;
            }
        }
        return result;
    }

    private Object handleGet(String request) throws JSONException {

        // Stripping one trailing slash lets the exact comparisons below match /api/rooms/ as
        // /api/rooms.
        if (request.endsWith("/")) {
            request = request.substring(0, request.length()-1);
        }

        // The single-mode pattern has to be tried before the /api/modes prefix test, which would
        // otherwise answer with every mode. The single mode is returned inside a one-element
        // array.
        Matcher m = modePattern.matcher(request);
        if (m.matches()) {
            JSONArray result = new JSONArray();
            result.put(modes.get(m.group(1)));
            return result;
        } else if (request.startsWith("/api/system/apiversions")) {
            JSONObject result = new JSONObject();
            JSONArray versions = new JSONArray();
            versions.put(1);
            versions.put(2);
            result.put("versions", versions);
            return result;
        } else if (request.startsWith("/api/modes")) {
            JSONArray result = new JSONArray();
            for (Object o : modes.values()) {
                result.put(o);
            }
            return result;
        } else if ("/api/system/status".equals(request)) {

            // Today's default periods are sent twice, as schedule and as normalSchedule, each
            // converted separately.
            JSONObject result = new JSONObject();
            Calendar cal = Calendar.getInstance();

            int zeroBasedDay = (cal.get(Calendar.DAY_OF_WEEK)+5) % 7;
            List daySchedule = (List)getDefaultSchedule().get(zeroBasedDay);
            JSONArray todaysSchedule = ControllerRequest.toJsonSchedule(daySchedule);
            result.put("schedule", todaysSchedule);
            result.put("normalSchedule", ControllerRequest.toJsonSchedule(daySchedule));
            result.put("outdoorTemperature", OutdoorTemperature.currentOutdoorTemperature());
            result.put("currentState", currentMode());
            return result;
        } else if ("/api/system/info".equals(request)) {
            JSONObject result = new JSONObject();
            result.put("name", "Demo");
            result.put("version", "1");
            result.put("limitPauseDuration", false);
            result.put("temperatureScale", "Celcius");
            result.put("systemTime", formatTimestamp(new Date()));
            return result;
        } else if ("/api/settings/temperature".equals(request)) {

            JSONObject result = new JSONObject();
            JSONObject vacation = new JSONObject();
            vacation.put("minSetpoint", 12.0);
            vacation.put("maxSetpoint", 28.0);
            vacation.put("setpoint", vacationSetpoint);
            result.put("vacationTemperature", vacation);
            JSONObject pause = new JSONObject();
            pause.put("minSetpoint", 8.0);
            pause.put("maxSetpoint", 28.0);
            pause.put("setpoint", 12.0);
            result.put("pauseTemperature", pause);
            return result;
        } else if ("/api/rooms".equals(request)) {
            JSONArray roomsJson = new JSONArray();
            // Every read regulates each room first, so temperatures and actions advance with time;
            // when currentMode reports Pause, all rooms head toward 6 degrees.
            boolean paused = "Pause".equals(currentMode());
            for (int i = 0; i < rooms.size(); i++) {
                Room room = (Room)rooms.get(i);
                regulator.regulate(room, paused);
                roomsJson.put(roomToJson(room));
            }
            return roomsJson;

        } else if ("/api/onoffdevices".equals(request)) {
            JSONArray devicesJson = new JSONArray();
            for (Zone device : (List<Zone>)devices) {
                devicesJson.put(deviceToJson(device));
            }
            return devicesJson;
        } else if (request.startsWith("/api/onoffdevices/")) {
            m = idPattern.matcher(request);
            if (m.matches()) {
                int deviceId = Integer.parseInt(m.group(1));
                // Id N is read from index N - 1, so an id outside 1 to 3 throws and the request
                // gets no reply.
                Zone device = (Zone)devices.get(deviceId-1);
                return deviceToJson(device);
            }
        } else if (request.startsWith("/api/rooms/")) {
            m = idPattern.matcher(request);
            if (m.matches()) {
                int roomId = Integer.parseInt(m.group(1));
                Room room = (Room)rooms.get(roomId-1);
                boolean paused = "Pause".equals(currentMode());
                regulator.regulate(room, paused);
                return roomToJson(room);
            }
        } else if ("/api/alarms".equals(request)) {
            JSONArray alarmsJson = new JSONArray();
            // Alarms are listed only in test builds; every other build gets an empty array.
            if (CumulusApplication.isTestBuild()) {
                synchronized (alarms) {
                    for (Alert alarm : (List<Alert>) alarms) {
                        alarmsJson.put(alarmToJson(alarm));
                    }
                }
            }
            return alarmsJson;
        }

        // Null content means the reply carries status 200 with no content key.
        return null; // not handling
    }

    /**
     * Offset form with a colon, e.g. "+01:00" ("Z" in UTC), in the device's default zone.
     */
    private String formatTimestamp(Date date) {
        // The format is shared by all request threads.
        synchronized (offsetDateFormat) {
            offsetDateFormat.setTimeZone(TimeZone.getDefault());
            return offsetDateFormat.format(date);
        }
    }

    /**
     * Handles only PUT /api/modes/<name>: the message is changed in place, stored under the URI's
     * last segment and returned as the reply. It must carry state and type strings, otherwise
     * getString throws and no reply is sent.
     */
    private Object handlePut(String request, JSONObject message) throws JSONException {

        if (request.startsWith("/api/modes/")) {
            Matcher m = lastSegmentPattern.matcher(request);
            if (m.matches()) {

                // Every stored mode, including one already under the same name, is marked Inactive
                // before the new message is stored.
                if (ScheduleStatus.Active.name().equals(message.getString("state"))) {
                    // Only one active at a time
                    for (Object o : modes.entrySet()) {
                        Map.Entry e = (Map.Entry)o;
                        ((JSONObject)e.getValue()).put("state", ScheduleStatus.Inactive.name());
                    }
                }
                // A vacation activated with a start time is stored as Planned, so currentMode
                // skips it while the other modes stay deactivated. For example, {type: Vacation,
                // state: Active, startTime: …} ends up Planned and leaves no Active mode.
                if (message.getString("type").equals(OperatingMode.Vacation.name()) &&
                        ScheduleStatus.Active.name().equals(message.getString("state")) &&
                        !message.isNull("startTime")) {
                    message.put("state", ScheduleStatus.Planned.name());
                }

                // In UTC mode the app reads the dates under "startTimeUtc" and "endTimeUtc".
                for (String key : new String[]{"startTime", "endTime"}) {
                    if (message.has(key)) {
                        message.put(key + "Utc", message.get(key));
                    }
                }
                String modeName = m.group(1);
                modes.put(modeName, message);
                return message;
            }

        }
        return null;
    }

    /**
     * Each field is applied only when it is present and non-null, since isNull is also true for a
     * missing key. Updated rooms and devices are returned as JSON, while the settings and
     * living-zone updates reply with null content.
     */
    private Object handlePatch(String request, JSONObject message) throws JSONException {

        if ("/api/settings/temperature".equals(request) && message.has("vacationTemperature")) {
            vacationSetpoint = message.getJSONObject("vacationTemperature").getDouble("setpoint");
            return null;
        }
        Matcher m;
        if (request.startsWith("/api/rooms/")) {
            m = idPattern.matcher(request);
            if (m.matches()) {
                int roomId = Integer.parseInt(m.group(1));
                Room room = (Room)rooms.get(roomId-1);

                if (!message.isNull("name")) {
                    room.setName(message.getString("name"));
                }

                if (!message.isNull("setpoint")) {
                    JSONObject setpoint = message.getJSONObject("setpoint");
                    room.setOffset(setpoint.getDouble("temperature"));
                    // a setpoint of 29.5 clears the alarm list after five seconds
                    if (Math.abs(setpoint.getDouble("temperature") - 29.5) < 0.1 ) {
                        scheduleAlarmReset();
                    }
                    // Runs after setOffset, so the minutes since the previous change are spent
                    // moving toward the new target before the clock restarts: 4 minutes,
                    // temperature 20 and new target 23 give 22.
                    regulator.markChanged(room);
                }

                if (!message.isNull("regulation")) {
                    JSONObject regulation = message.getJSONObject("regulation");
                    if (!regulation.isNull("type")) {
                        room.setDescription(regulation.getString("type"));
                    }
                    if (!regulation.isNull("atHomeSetpoint")) {
                        room.setSetpoint(regulation.getDouble("atHomeSetpoint"));
                    }
                    if (!regulation.isNull("awaySetpoint")) {
                        room.setHeatDemand(regulation.getDouble("awaySetpoint"));
                    }
                    if (!regulation.isNull("manualSetpoint")) {
                        room.setFlow(regulation.getDouble("manualSetpoint"));
                    }
                }

                if (!message.isNull("schedule")) {
                    updateRoomSchedule(room, message.getJSONObject("schedule"));
                }

                // Without sortOrder the priority falls back to the room id, so a PATCH that omits
                // it undoes an earlier reorder.
                if (!message.isNull("sortOrder")) {
                    room.setPriority(message.getInt("sortOrder"));
                } else {
                    room.setPriority(room.getId());
                }

                if (!message.isNull("zone")) {
                    room.setType(message.getString("zone"));
                }

                // In Pause mode the action in the reply is computed against the 6-degree target.
                regulator.regulate(room, "Pause".equals(currentMode()));
                return roomToJson(room);
            }
        } else if (request.startsWith("/api/zones/living")) {
            // A regulationType change takes precedence, and any schedule in the same message is
            // then ignored; rooms are chosen by isLiving.
            if (!message.isNull("regulationType")) {
                String regulationType = message.getString("regulationType");
                for (Object o : rooms) {
                    Room room = (Room)o;
                    if (room.isLiving()) {
                        room.setDescription(regulationType);
                    }
                }
            }
            else if (!message.isNull("schedule")) {
                JSONObject schedule = message.getJSONObject("schedule");
                if (schedule != null) {
                    for (Object o : rooms) {
                        Room room = (Room)o;
                        if (room.isLiving()) {
                            updateRoomSchedule(room, schedule);
                        }
                    }
                }
            }

        } else if (request.startsWith("/api/rooms/")) {
            m = idPattern.matcher(request);
            if (m.matches()) {
                int roomId = Integer.parseInt(m.group(1));
                Room room = (Room)rooms.get(roomId-1);
                if (!message.isNull("schedule")) {
                    updateRoomSchedule(room, message.getJSONObject("schedule"));
                }
            }
        } else if (request.startsWith("/api/onoffdevices/")) {
            m = idPattern.matcher(request);
            if (m.matches()) {
                int deviceId = Integer.parseInt(m.group(1));
                Zone device = (Zone)devices.get(deviceId-1);

                if (!message.isNull("name")) {
                    device.setName(message.getString("name"));
                }
                if (!message.isNull("state")) {
                    // valueOf throws for an unknown name; that exception is not a JSONException,
                    // and it ends the request without a reply.
                    device.setPower(Zone.Power.valueOf(message.getString("state")));
                }
                if (!message.isNull("regulation")) {
                    device.setControlMode(Zone.ControlMode.valueOf(message.getString("regulation")));
                }
                if (!message.isNull("schedule")) {
                    updateDeviceSchedule(device, message.getJSONObject("schedule"));
                }
                if (!message.isNull("activitySimulationEnabled")) {
                    device.setEnabled(message.getBoolean("activitySimulationEnabled"));
                }
                return deviceToJson(device);
            }
        }

        // Reached by any PATCH not answered above; the alarm id must be numeric, or parseInt
        // throws.
        m = alarmPattern.matcher(request);
        if (m.matches()) {
            int alarmId = Integer.parseInt(m.group(1));
            synchronized (alarms) {
                for (Object o : alarms) {
                    Alert alarm = (Alert)o;
                    if (alarm.getCode() == alarmId) {
                        // Toggles the flag rather than setting it, so patching the same alarm
                        // twice marks it unread again.
                        alarm.setAcknowledged(!alarm.isAcknowledged());
                        return alarmToJson(alarm);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Any other method yields null content. Synchronized, since each request is handled on its own
     * thread and the handlers share the modes map and the rooms.
     */
    public synchronized Object dispatch(String method, String request, JSONObject message) throws JSONException {

        if ("GET".equals(method)) {
            return handleGet(request);
        } else if ("PUT".equals(method)) {
            return handlePut(request, message);
        } else if ("PATCH".equals(method)) {
            return handlePatch(request, message);
        }
        return null;
    }

    /**
     * Reads the request envelope: id, then data.data holding method, uri and an optional content
     * object. The PUT and PATCH handlers read fields from content, so those requests need one, and
     * a missing id, data, method or uri throws before dispatch.
     */
    public JSONObject buildResponse(JSONObject request) throws JSONException {
        int id = request.getInt("id");
        JSONObject outerData = request.getJSONObject("data");
        JSONObject innerData = outerData.getJSONObject("data");
        String method = innerData.getString("method");
        String uri = innerData.getString("uri");
        JSONObject content = innerData.optJSONObject("content");

        Object responseContent = dispatch(method, uri, content);
        return wrapResponse(responseContent, id);
    }
}
