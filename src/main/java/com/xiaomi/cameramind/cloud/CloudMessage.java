/*
 * Plain holder for one row of the cloud message table, with a getter and setter per column and a
 * toString that prints every field for logging.
 */
package com.xiaomi.cameramind.cloud;

/**
 * CloudMessage description
 */
public class CloudMessage {
    /**
     * _id
     */
    private int mId;

    /**
     * command id
     */
    private String mCommandId;

    /**
     * command string
     */
    private String mCommand;

    /**
     * cloud message conditions json string
     */
    private String mConditions;

    /**
     * execute note after execute command
     */
    private String mNote;

    /**
     * CloudMessage create time
     */
    private long mCreateTime;

    /**
     * CloudMessage execute complete time
     */
    private long mCompleteTime;

    /**
     * CloudMessage execute status
     */
    private int mStatus;

    /**
     * message execute count
     */
    private int mExecuteCount;

    /**
     * The row's _id, which the manager uses as the WHERE key for every status update.
     */
    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getCommandId() {
        return mCommandId;
    }

    public void setCommandId(String commandId) {
        mCommandId = commandId;
    }

    /**
     * The full command JSON as stored; the manager parses it into a Task on each attempt.
     */
    public String getCommand() {
        return mCommand;
    }

    public void setCommand(String command) {
        mCommand = command;
    }

    /**
     * The conditions JSON string, at least "{}" for rows the manager inserts, passed to
     * Conditions.isConditionsMatched.
     */
    public String getConditions() {
        return mConditions;
    }

    public void setConditions(String conditions) {
        mConditions = conditions;
    }

    public String getNote() {
        return mNote;
    }

    public void setNote(String note) {
        mNote = note;
    }

    /**
     * The manager's query leaves this, the note, the completion time and the status at their
     * defaults; only the table holds those values.
     */
    public long getCreateTime() {
        return mCreateTime;
    }

    public void setCreateTime(long createTime) {
        mCreateTime = createTime;
    }

    public long getCompleteTime() {
        return mCompleteTime;
    }

    public void setCompleteTime(long completeTime) {
        mCompleteTime = completeTime;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    /**
     * Attempts recorded so far; the manager writes back this value plus one after each attempt
     * that reaches the parse or the task.
     */
    public int getExecuteCount() {
        return mExecuteCount;
    }

    public void setExecuteCount(int executeCount) {
        mExecuteCount = executeCount;
    }

    @Override
    public String toString() {
        return "CloudMessage{" +
                "mId=" + mId +
                ", mCommandId='" + mCommandId + '\'' +
                ", mCommand='" + mCommand + '\'' +
                ", mConditions='" + mConditions + '\'' +
                ", mNote='" + mNote + '\'' +
                ", mCreateTime=" + mCreateTime +
                ", mCompleteTime=" + mCompleteTime +
                ", mStatus=" + mStatus +
                ", mExecuteCount=" + mExecuteCount +
                '}';
    }
}
