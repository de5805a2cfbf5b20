package de.brilario.appinarisgateway;

import de.brilario.appinarisgateway.model.GatewayClientProgram;

import java.util.List;

/**
 * Inaris Gateway client EPG functions.
 *
 */
public interface GatewayClientEpgManager {

    /**
     * Destroy the EpgManager Instance
     */
    public void destroy();

    /**
     * Callback for get program now result.
     */
    public interface OnGetProgNowCallback {

        /**
         * Invoked when the program now result was received.
         *
         * @param aProgNow
         *          Current program for the specified service.
         */
        void onGetProgNow(GatewayClientProgram aProgNow);
    }

    /**
     * Callback for get program next result.
     */
    public interface OnGetProgNextCallback {

        /**
         * Invoked when the program next result was received.
         *
         * @param aProgNext
         *          Next program for the specified service.
         */
        void onGetProgNext(GatewayClientProgram aProgNext);
    }

    /**
     * Callback for get program at result.
     */
    public interface OnGetProgAtCallback {

        /**
         * Invoked when the program at time result was received.
         *
         * @param aProgAtTime
         *          The program for the specified time at the specified
         *          service.
         */
        void onGetProgAt(GatewayClientProgram aProgAtTime);
    }

    /**
     * Callback for get program list result.
     */
    public interface OnGetProgListCallback {

        /**
         * Invoked when the program list result was received.
         *
         * @param aProgramList
         *          List of programs for the given time frame.
         */
        void onGetProgList(List<GatewayClientProgram> aProgramList);
    }

    /**
     * Callback holding user defined method in the subscription of
     * {@link GatewayClientEpgManager#registerOnNowNextUpdateChanged}.
     */
    public interface OnNowNextUpdateChangedCallback {
        /**
         * Callback invoked whenever an EPG update has occurred, containing the
         * affected service ID. The implementation should invoke a method which
         * calls getProgNow and getProgNext for the updated service.
         *
         * @param aServiceId
         *          the affected service
         */
        void onNowNextUpdateChanged(Integer aServiceId);
    }

    /**
     * Callback holding user defined method in the subscription of
     * {@link GatewayClientEpgManager#registerOnScheduleUpdateChanged}.
     */
    public interface OnScheduleUpdateChangedCallback {
        /**
         * Callback invoked whenever a schedule update has occurred, containing
         * the list of services that were updated.
         *
         * @param aAffectedServiceList
         *          list of services
         */
        void onScheduleUpdateChanged(List aAffectedServiceList);
    }

    /**
     * Get the current program from the EPG of the specified service. This
     * operation is asynchronous.
     *
     * @param aServiceId
     *          service id
     * @param onGetProgNow
     *          callback function for the now result
     */
    public void getProgNow(int aServiceId, OnGetProgNowCallback onGetProgNow);

    /**
     * Get the next program from the EPG of the specified service. This
     * operation is asynchronous.
     *
     * @param aServiceId
     *          service id
     * @param onGetProgNext
     *          callback function for the next result
     */
    public void getProgNext(int aServiceId, OnGetProgNextCallback onGetProgNext);

    /**
     * Get a program from the EPG of the specified service. This operation is
     * asynchronous.
     *
     * Definition of aOffset:<br>
     * 0 = PROG_AT_TIME<br>
     * 1 = PROG_AT_TIME + 1<br>
     * 2 = PROG_AT_TIME + 2<br>
     * -1 = PROG_AT_TIME - 1<br>
     * -2 = PROG_AT_TIME - 2<br>
     *
     * @param aServiceId
     *          Service id.
     * @param aDateTime
     *          Date time of requested program.
     * @param aOffset
     *          Offset to requested program.
     * @param onGetProgAt
     *          Callback function for the result.
     */
    public void getProgAt(int aServiceId, long aDateTime, int aOffset, OnGetProgAtCallback onGetProgAt);

    /**
     * Get a list of programs from the EPG of the specified service. This
     * operation is asynchronous.
     *
     * @param aServiceId
     *          service id
     * @param aStartDateTime
     *          start date time of requested list
     * @param aEndDateTime
     *          end date time of requested list
     * @param onGetProgList
     *          callback function for the result
     */
    public void getProgList(int aServiceId, long aStartDateTime, long aEndDateTime, OnGetProgListCallback onGetProgList);

    /**
     * Register a callback method that gets invoked when a schedule update has
     * occurred.
     *
     * @param onScheduleUpdateChanged
     *          Callback object that gets invoked on subscription event
     */
    public void registerOnScheduleUpdateChanged(OnScheduleUpdateChangedCallback onScheduleUpdateChanged);

    /**
     * Remove the callback on schedule update has occurred.
     */
    public void unregisterOnScheduleUpdateChanged();

    /**
     * Register a callback method that gets invoked whenever an EPG update has
     * occurred, containing the affected service id. The implementation should
     * invoke a method which calls getProgNow and getProgNext for the updated
     * service.
     *
     * @param onNowNextUpdateChanged
     *          Callback object that gets invoked on subscription event.
     */
    public void registerOnNowNextUpdateChanged(OnNowNextUpdateChangedCallback onNowNextUpdateChanged);

    /**
     * Remove the callback on EPG update has occurred.
     */
    public void unregisterOnNowNextUpdateChanged();
}
