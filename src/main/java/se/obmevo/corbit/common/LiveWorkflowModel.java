/*
 * Keeps the live status of one workflow station as string-valued model properties and converts
 * them to and from typed values. The properties cover the queue, processing, handled and suspended
 * counters, the running state, the time to start, a temporary startup delay, per-source next-scan
 * times and the current message. Getters parse the stored text and setters format it back, so a
 * value only changes through the matching setter. The compare method orders stations by the
 * COMPARE_* column ids. Subclasses must supply getWorkflowSetupModel, which is where the station
 * name comes from.
 */
package se.obmevo.corbit.common;

import javafx.beans.property.LongProperty;

import org.json.JSONArray;
import org.json.JSONObject;

import se.obmevo.core.AVersionModel;
import se.obmevo.core.IComparableSetupModel;

public abstract class LiveWorkflowModel extends AVersionModel implements ILiveWorkflowModel {

    private static final long serialVersionUID = 1L;

    // **********************************
    // **** Parameters
    // **********************************
    public static final String COMPARE_NAME = "station.name";
    public static final String COMPARE_ACTIVE = "station.active";
    public static final String COMPARE_QUEUE = "station.queue";
    public static final String COMPARE_PROCESSING = "station.processing";
    public static final String COMPARE_HANDLED_OK = "station.handled.ok";
    public static final String COMPARE_HANDLED_ERROR = "station.handled.error";
    public static final String COMPARE_HANDLED_IGNORED = "station.handled.ignored";
    public static final String P_HANDLED_ERROR_COUNT = "handledErrorCount";
    public static final String P_HANDLED_IGNORED_COUNT = "handledIgnoredCount";
    public static final String P_HANDLED_OK_COUNT = "handledOkCount";
    public static final String P_PROCESSING_COUNT = "processingCount";
    public static final String P_QUEUE_COUNT = "queueCount";
    public static final String P_RUNNING_STATE = "runningState";
    public static final String P_SOURCE_SCAN_TIMES = "sourceScanTimes";
    public static final String P_SUSPENDED_COUNT = "suspensionCount";
    public static final String P_TTS = "timeToStart";
    // Temporary startup delay; negative values clear it.
    public static final String P_TEMP_STARTUP_DELAY = "tempStartupDelay";
    // Current station message data.
    public static final String P_MESSAGE_DATA = "messageData";

    /**
     * For the count columns the result is the other model's count minus this one's. With this=3
     * and other=7 the result is 4, so higher counts come first when a list is sorted ascending by
     * this method. A null model always gives -1. Ids not handled here go to the base class
     * comparison.
     */
    @Override
    public int compare(String strCompareID, IComparableSetupModel<?> mod) {
        switch (strCompareID) {
            case LiveWorkflowModel.COMPARE_PROCESSING:
                return (mod == null) ? -1 : ((LiveWorkflowModel)mod).getProcessingCount() - getProcessingCount();
            case LiveWorkflowModel.COMPARE_HANDLED_ERROR:
                return (mod == null) ? -1 : ((LiveWorkflowModel)mod).getHandledErrorCount() - getHandledErrorCount();
            case LiveWorkflowModel.COMPARE_HANDLED_IGNORED:
                return (mod == null) ? -1 : ((LiveWorkflowModel)mod).getHandledIgnoredCount() - getHandledIgnoredCount();
            case LiveWorkflowModel.COMPARE_HANDLED_OK:
                return (mod == null) ? -1 : ((LiveWorkflowModel)mod).getHandledOkCount() - getHandledOkCount();
            case LiveWorkflowModel.COMPARE_QUEUE:
                return (mod == null) ? -1 : ((LiveWorkflowModel)mod).getQueueCount() - getQueueCount();
            case LiveWorkflowModel.COMPARE_ACTIVE:
                // The order is reversed by making the other model's running state the receiver and
                // passing this model's state as the argument.
                return (mod == null) ? -1 : ((LiveWorkflowModel)mod).getRunningState().compare(strCompareID, getRunningState());
            case LiveWorkflowModel.COMPARE_NAME:
                // Names are compared lexically and then negated with * -1, so the result follows
                // the same reversed direction as the count columns.
                return (mod == null) ? -1 : getName().compareTo(((LiveWorkflowModel)mod).getName()) * -1;
        }
        return super.compare(strCompareID, mod);
    }

    // **********************************
    // **** Internal methods
    // **********************************

    @Override
    protected void firePropertyChange(String strPropertyName, Object objOld, Object objNew) {
        super.firePropertyChange(strPropertyName, objOld, objNew);
    }

    // **********************************
    // **** ILiveWorkflowModel
    // **********************************

    @Override
    public int getHandledErrorCount() {
        // Counters are stored as decimal text with "0" as the fallback value. Integer.parseInt
        // throws NumberFormatException if the stored text is not an integer. The same pattern
        // applies to every int and long getter below.
        return Integer.parseInt(getModelProperty(P_HANDLED_ERROR_COUNT, "0"));
    }

    @Override
    public int getHandledIgnoredCount() {
        return Integer.parseInt(getModelProperty(P_HANDLED_IGNORED_COUNT, "0"));
    }

    @Override
    public int getHandledOkCount() {
        return Integer.parseInt(getModelProperty(P_HANDLED_OK_COUNT, "0"));
    }

    public LiveWorkflowMessageType getMessageData() {
        // Reads the JSON written by setMessageData, which has the shape {"type": ..., "arguments":
        // [...]}. The fallback "{}" gives optString an empty type, and a type that does not parse
        // yields null, which is returned unchanged.
        JSONObject json = new JSONObject(getModelProperty(P_MESSAGE_DATA, "{}"));
        LiveWorkflowMessageType data = LiveWorkflowMessageType.parse(json.optString("type"));
        if (data != null) {
            // Unlike the optString lookup, getJSONArray throws JSONException when the "arguments"
            // key is absent or is not an array.
            JSONArray rgprop = json.getJSONArray("arguments");
            int iM = rgprop.length();
            // Existing arguments on the parsed type are dropped first, so only the stored list, in
            // stored order, remains.
            data.getArguments().clear();
            for (int i = 0; i < iM; i++)
                data.addArgument(rgprop.getString(i));
        }
        return data;
    }

    @Override
    public String getName() {
        // Returns an empty string instead of null while no setup model is available.
        return (getWorkflowSetupModel() == null) ? "" : getWorkflowSetupModel().getName();
    }

    /**
     * The stored JSON maps each source id to its next scan time. A new object is built on every
     * call, so changing it does not change the model until it is written back.
     */
    public JSONObject getNextSourceScan() {
        return new JSONObject(getModelProperty(P_SOURCE_SCAN_TIMES, "{}"));
    }

    @Override
    public int getProcessingCount() {
        return Integer.parseInt(getModelProperty(P_PROCESSING_COUNT, "0"));
    }

    @Override
    public int getQueueCount() {
        return Integer.parseInt(getModelProperty(P_QUEUE_COUNT, "0"));
    }

    @Override
    public StationRunningState getRunningState() {
        return StationRunningState.getRunningState(getModelProperty(P_RUNNING_STATE, StationRunningState.STOPPED.getValue()));
    }

    @Override
    public int getSuspendedCount() {
        return Integer.parseInt(getModelProperty(P_SUSPENDED_COUNT, "0"));
    }

    @SuppressWarnings("boxing")
    public long getTempStartupDelay() {
        return Long.parseLong(getModelProperty(P_TEMP_STARTUP_DELAY, "0"));
    }

    @Override
    public long getTimeToStart() {
        return Long.parseLong(getModelProperty(P_TTS, "0"));
    }

    @Override
    public abstract WorkflowSetupModel getWorkflowSetupModel();

    @Override
    public boolean isRunning() {
        // Only RUNNING counts as running; every other state returns false.
        if (getRunningState() == StationRunningState.RUNNING)
            return true;
        else
            return false;
    }

    @Override
    public LongProperty latestChangeTimeProperty() {
        return super.latestChangeTimeProperty();
    }

    /**
     * The count setters return this so that several updates can be chained in one expression.
     */
    @Override
    public LiveWorkflowModel setHandledErrorCount(int iCount) {
        setModelProperty(P_HANDLED_ERROR_COUNT, "" + iCount, false);
        return this;
    }

    @Override
    public LiveWorkflowModel setHandledIgnoredCount(int iCount) {
        setModelProperty(P_HANDLED_IGNORED_COUNT, "" + iCount, false);
        return this;
    }

    @Override
    public LiveWorkflowModel setHandledOkCount(int iCount) {
        setModelProperty(P_HANDLED_OK_COUNT, "" + iCount, false);
        return this;
    }

    /**
     * This is a read-modify-write on the whole map. Given {"a":100}, calling ("b",200) stores
     * {"a":100,"b":200}, and calling ("a",300) replaces the existing entry for that key.
     */
    public void setNextSourceScan(String strSourceVCID, @SuppressWarnings("boxing") long lNextTime) {
        JSONObject jsonSourceTime = getNextSourceScan();
        jsonSourceTime.put(strSourceVCID, lNextTime);
        setModelProperty(P_SOURCE_SCAN_TIMES, jsonSourceTime.toString(), false);
    }

    public void setMessageData(LiveWorkflowMessageType type) {
        JSONObject json = new JSONObject();
        JSONArray rgprop = new JSONArray();
        // The array is attached before it is filled. The later puts still appear in the output
        // because the JSONObject holds that same array instance.
        json.put("type", type.getValue());
        json.put("arguments", rgprop);
        for (String strArg : type.getArguments())
            rgprop.put(strArg);
        setModelProperty(P_MESSAGE_DATA, json.toString(), false);
    }

    @Override
    public LiveWorkflowModel setProcessingCount(int iCount) {
        setModelProperty(P_PROCESSING_COUNT, "" + iCount, false);
        return this;
    }

    @Override
    public LiveWorkflowModel setQueueCount(int iCount) {
        setModelProperty(P_QUEUE_COUNT, "" + iCount, false);
        return this;
    }

    @Override
    public void setRunningState(StationRunningState state) {
        // A null state is stored as STOPPED, which matches the fallback that getRunningState uses.
        setModelProperty(P_RUNNING_STATE, (state == null) ? StationRunningState.STOPPED.getValue() : state.getValue(), false);
    }

    @Override
    public LiveWorkflowModel setSuspendedCount(int iCount) {
        setModelProperty(P_SUSPENDED_COUNT, "" + iCount, false);
        return this;
    }

    @SuppressWarnings("boxing")
    public void setTempStartupDelay(long lMillis) {
        setModelProperty(P_TEMP_STARTUP_DELAY, (lMillis < 0) ? null : ("" + lMillis), false);
    }

    @Override
    public void setTimeToStart(long lTime) {
        setModelProperty(P_TTS, "" + lTime, false);
    }
}
