/*
 * Turns user actions on the heating controller into request objects and hands them to the shared
 * CommHandler queue. Most setters build one request, enqueue it, then call refreshData so
 * SyncScheduler is asked for a sync. The callback variants, the notification and upgrade calls,
 * and the single on/off schedule patch enqueue without that sync. Batch methods enqueue one
 * request per schedule id or room and request a single sync at the end. A JSONException thrown
 * while building a request is rethrown unchecked, so callers see a RuntimeException rather than a
 * checked error.
 */
package app.comm;

import com.obronex.cumulus.comm.req.DeleteNotificationRequest;
import com.obronex.cumulus.comm.req.GetOnOffDeviceRequest;
import com.obronex.cumulus.comm.req.GetRoomRequest;
import com.obronex.cumulus.comm.req.PatchAlarmRequest;
import com.obronex.cumulus.comm.req.PatchOnOffDeviceRequest;
import com.obronex.cumulus.comm.req.PatchRoomRequest;
import com.obronex.cumulus.comm.req.PatchSettingsTemperatureRequest;
import com.obronex.cumulus.comm.req.PatchSystemInfoRequest;
import com.obronex.cumulus.comm.req.PostUpgradeSoftwareRequest;
import com.obronex.cumulus.comm.req.PutModesRequest;
import com.obronex.cumulus.comm.req.PutNotificationRegisterRequest;

import app.climate.HomeState;
import app.climate.OperatingMode;
import app.climate.Room;
import app.climate.ScheduleEntry;
import app.climate.ScheduleStatus;
import app.climate.Zone;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

/**
 * Static utility class wrapping the communication API.
 * Each method translates a phone / gui level request to API level objects and arguments,
 * and enqueues them in CommHandler.
 */
public abstract class DeviceApi {


    /**
     * Turn vacation mode on or off
     */
    public static void setVacationMode(boolean on) {
        try
        {
            // Vacation mode carries only the mode and its status. Start, end and room ids are
            // null, so switching on here starts vacation with no period; setVacationPeriod is the
            // path that supplies dates.
            ScheduleEntry vaca = new ScheduleEntry(OperatingMode.Vacation, on ? ScheduleStatus.Active : ScheduleStatus.Inactive, null, null, null);
            PutModesRequest request = new PutModesRequest(vaca);
            CommHandler.instance.enqueue(request);
            refreshData();
        }
        catch (JSONException je)
        {
            throw new RuntimeException(je);
        }
    }

    /**
     * Update the settings temperature setpoint
     */
    public static void setSettingsTemperature(float degrees_set_point) {
        try
        {
            PatchSettingsTemperatureRequest request = new PatchSettingsTemperatureRequest();
            // Only the vacation temperature is set on the settings request built here.
            request.setVacationTemperature(degrees_set_point);
            CommHandler.instance.enqueue(request);
            refreshData();
        }
        catch (JSONException je)
        {
            throw new RuntimeException();
        }
    }

    /**
     * Create a read request for fresh data on controller
     */
    public static GetOnOffDeviceRequest getOnOffDeviceRequest(int id){
        // Only builds the read request and enqueues nothing, so the caller must pass it to
        // CommHandler itself.
        return new GetOnOffDeviceRequest(id);
    }
    /**
     * Same as above for a room: the request is built but not enqueued.
     */
    public static GetRoomRequest getRoomRequest(int id)
    {
        return new GetRoomRequest(id);
    }

    /**
     * Delete a notification by id and report the result to the callback.
     */
    public static void deleteNotification(String notificationId, ControllerRequest.Callback callback)
    {
        // Any exception is wrapped, not only JSONException. The outcome reaches the caller only
        // through the callback, and no sync is requested.
        try
        {
            ControllerRequest request = new DeleteNotificationRequest(notificationId);
            request.setCallback(callback);
            CommHandler.instance.enqueue(request);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }


    /**
     * Adds the minutes to HomeState's corrected time, not the device clock. For minutes 30 the
     * result is 30 minutes after that corrected instant; a negative value moves it back.
     */
    private static Date offsetFromNow(int minutes) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(HomeState.getInstance().getCorrectedTime());
        cal.add(Calendar.MINUTE, minutes);
        return cal.getTime();
    }


    /**
     * Keeps list order, so rooms with ids 4 and 7 give [4, 7]. An empty list gives an empty array,
     * while null stays null so the mode entry carries no room ids.
     */
    public static int[] toIdArray(List<Room> rooms) {
        if (rooms == null) {
            return null;
        }
        int[] roomIds = new int[rooms.size()];
        for (int i=0; i<rooms.size(); i++) {
            roomIds[i] = rooms.get(i).getId();
        }
        return roomIds;
    }

    /**
     * Each setter calls this after its enqueue, so the sync is requested only once the change is
     * already queued.
     */
    private static void refreshData() {
        SyncScheduler.INSTANCE.requestSync();
    }


    /**
     * Registers the push token for a pairing at the given level; no sync is requested afterwards.
     */
    public static void registerNotifications(String token, String pairingId, String level) {
        try
        {
            PutNotificationRegisterRequest request = new PutNotificationRegisterRequest(token, pairingId, level);
        CommHandler.instance.enqueue(request);
        }
        catch (JSONException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Activate or deactivate an alarm by id.
     */
    public static void setAlarm(int id, boolean enable)
    {
        try
        {
            PatchAlarmRequest request = new PatchAlarmRequest(id, enable);
            CommHandler.instance.enqueue(request);
            refreshData();
        }
        catch (JSONException je)
        {
            throw new RuntimeException(je);
        }
    }


    /**
     * The AtHome entry names its rooms by id via toIdArray, and a null room list sends a null id
     * array. The on flag maps to Active and off to Inactive.
     */
    public static void setAtHomeMode(boolean on, List<Room> rooms) {
        try
        {
            ScheduleEntry atHome = new ScheduleEntry(OperatingMode.AtHome, on ? ScheduleStatus.Active : ScheduleStatus.Inactive, null, null, toIdArray(rooms));
            PutModesRequest request = new PutModesRequest(atHome);
            CommHandler.instance.enqueue(request);
            refreshData();
        }
        catch (JSONException je)
        {
            throw new RuntimeException(je);
        }
    }


    /**
     * Sends one schedule for one on/off device and requests no sync. patchOnOffDevices calls this
     * once per schedule id and then syncs once at the end.
     */
    public static void patchOnOffDevice(Zone onOffDevice, int scheduleId, List timeslots){

        try
        {
            PatchOnOffDeviceRequest request = new PatchOnOffDeviceRequest(onOffDevice.getId());
            request.setSchedule(scheduleId, timeslots);
            CommHandler.instance.enqueue(request);
        }
        catch (JSONException je)
        {
            throw new RuntimeException();
        }
    }

    /**
     * Every schedule id gets the same timeslots in its own request. With ids {2, 5}, two requests
     * are enqueued and then one sync is requested. An empty array still requests a sync.
     */
    public static void patchOnOffDevices(Zone onOffDevice, Integer[] scheduleIds, List timeslots){

        for(int k=0; k<scheduleIds.length;k++) {
            DeviceApi.patchOnOffDevice(onOffDevice, scheduleIds[k], timeslots);
        }
        refreshData();
    }
    /**
     * Each null argument is left out of the patch, so passing only state changes just the power
     * state. With all three null, an empty patch is still enqueued and a sync requested.
     */
    public static void patchOnOffDeviceState(int id,Zone.ControlMode mode, Zone.Power state, Boolean simulation){

        try {
            PatchOnOffDeviceRequest request = new PatchOnOffDeviceRequest(id);
            if (mode != null) {
                request.setRegulation(mode);
            }
            if (simulation != null) {
                request.setActivitySimulationEnabled(simulation);
            }
            if (state != null) {
                request.setState(state);
            }

            CommHandler.instance.enqueue(request);
            refreshData();
        } catch (JSONException je)
        {
            throw new RuntimeException();
        }
    }

    public static void setPauseMode(boolean on, int minutes) {
        try
        {
            // Example: turning pause on with minutes 60 sets an end time one hour after the
            // corrected now. Minutes 0 or a negative value, or turning pause off, sends no end
            // time.
            Date suspendedUntilTime = minutes>0 && on ? offsetFromNow(minutes) : null; //only if time is > 0 we set an end time
            ScheduleEntry pause = new ScheduleEntry(OperatingMode.Pause, on ? ScheduleStatus.Active : ScheduleStatus.Inactive, null, suspendedUntilTime, null);
            PutModesRequest request = new PutModesRequest(pause);
            CommHandler.instance.enqueue(request);
            refreshData();
        }
        catch (JSONException je)
        {
            throw new RuntimeException(je);
        }
    }


    /**
     * Update the setpoint of a room and report the result to the callback.
     */
    public static void setRoomTargetWithCallback(Room room, float degrees_celcius, ControllerRequest.Callback callback) {
        // Sets the general setpoint and reports through the callback instead of requesting a sync.
        try
        {
            PatchRoomRequest request = PatchRoomRequest.createForRoom(room.getId());
            request.setSetpoint(degrees_celcius);
            request.setCallback(callback);
            CommHandler.instance.enqueue(request);
        }
        catch (JSONException je)
        {
            throw new RuntimeException();
        }
    }

    /**
     * Update AtHome setpoint for a given room
     */
    public static void setRoomTemperature(Room room, float degrees_celcius) {
        try
        {
            PatchRoomRequest request = PatchRoomRequest.createForRoom(room.getId());
            // This writes the AtHome setpoint. The Min and Max variants below write the away and
            // manual setpoints respectively.
            request.setAtHomeSetpoint(degrees_celcius);
            CommHandler.instance.enqueue(request);
            refreshData();
        }
        catch (JSONException je)
        {
            throw new RuntimeException();
        }
    }

    public static void setRoomMinTemperature(Room room, float degrees_celcius) {
        try
        {
            PatchRoomRequest request = PatchRoomRequest.createForRoom(room.getId());
            request.setAwaySetpoint(degrees_celcius);
            CommHandler.instance.enqueue(request);
            refreshData();
        }
        catch (JSONException je)
        {
            throw new RuntimeException();
        }
    }


    public static void setRoomMaxTemperature(Room room, float degrees_celcius) {
        try
        {
            PatchRoomRequest request = PatchRoomRequest.createForRoom(room.getId());
            request.setManualSetpoint(degrees_celcius);
            CommHandler.instance.enqueue(request);
            refreshData();
        }
        catch (JSONException je)
        {
            throw new RuntimeException();
        }

    }

    /**
     * A single schedule patch, with the sync requested right away.
     */
    public static void setRoomSchedule(Room room, int scheduleId, List slots) {
        patchRoom(room, scheduleId, slots, true);
    }


    private static void patchRoom(Room room, int scheduleId, List activityTimes, boolean refreshData)
    {
        try
        {
            PatchRoomRequest request;
            // Living rooms are addressed by zone, using the room's type as the zone key; every
            // other room is addressed by its numeric id. setRoomName chooses the same way.
            if(room.isLiving()){
                request = PatchRoomRequest.createForZone(room.getType());
            } else {
                request = PatchRoomRequest.createForRoom(room.getId());
            }
            request.setSchedule(scheduleId, activityTimes);
            CommHandler.instance.enqueue(request);
            if (refreshData) {
                //when patching multiple schedules for rooms, we only refresh when the last of the patches have been done.
                refreshData();
            }
        }
        catch (JSONException je)
        {
            throw new RuntimeException();
        }
    }

    /**
     * Sends one request per schedule id with the same activity times, each without its own sync,
     * then requests a single sync. For example, ids {1, 3} enqueue two patches and one sync.
     */
    public static void patchRooms(Room room, Integer[] scheduleIds, List activityTimes) {
        for (int i=0; i< scheduleIds.length; i++)
        {
            patchRoom(room, scheduleIds[i], activityTimes, false); //refresh once after all patches
        }
        refreshData();
    }

    public static void setRoomName(Room room, String name_or_type)
    {

        try
        {
            PatchRoomRequest request;
            if (room.isLiving()) {
                request = PatchRoomRequest.createForZone(room.getType());
            } else {
                request = PatchRoomRequest.createForRoom(room.getId());
            }
            // The given string is sent as the room's regulation type.
            request.setRegulationType(name_or_type);
            CommHandler.instance.enqueue(request);
            refreshData();
        }
        catch (JSONException je)
        {
            throw new RuntimeException();
        }
    }


    /**
     * Writes both the sort order and the zone in one room request. It never syncs, so updateRooms
     * issues the single sync.
     */
    private static void updateRoomSetup(Room room, int sequence, String regulationType)
    {
        try
        {
            PatchRoomRequest request = PatchRoomRequest.createForRoom(room.getId());
            request.setSortOrder(sequence);
            request.setZone(regulationType);
            CommHandler.instance.enqueue(request);
        }
        catch (JSONException je)
        {
            throw new RuntimeException();
        }
    }

    /**
     * Each room's priority becomes its sort order and its type becomes its zone. All rooms are
     * enqueued before the one sync; an empty list only requests the sync.
     */
    public static void updateRooms(List<Room> rooms)
    {
        for (Room room: rooms)
        {
            updateRoomSetup(room, room.getPriority(), room.getType());
        }
        refreshData();
    }

    /**
     * Sets the system's display name and then requests a sync.
     */
    public static void setSystemInfo(String displayName) {
        try {
            PatchSystemInfoRequest request = new PatchSystemInfoRequest();
            request.setName(displayName);
            CommHandler.instance.enqueue(request);
            refreshData();
        } catch (JSONException je) {
            throw new RuntimeException();
        }
    }

    /**
     * The request is enqueued as is, with no sync afterwards.
     */
    public static void upgradeSoftware() {
        PostUpgradeSoftwareRequest request = new PostUpgradeSoftwareRequest();
        CommHandler.instance.enqueue(request);
}

    /**
     * Unlike setVacationMode, this always sends Active with the given start and end dates, so it
     * cannot turn vacation off. Room ids stay null.
     */
    public static void setVacationPeriod(Date startDate, Date endDate)
    {
        try
        {
            ScheduleEntry vaca = new ScheduleEntry(OperatingMode.Vacation, ScheduleStatus.Active, startDate, endDate, null);
            PutModesRequest request = new PutModesRequest(vaca);
            CommHandler.instance.enqueue(request);
            refreshData();
        }
        catch (JSONException je)
        {
            throw new RuntimeException(je);
        }
    }




}
