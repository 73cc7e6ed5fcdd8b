/*
 * A read-only value tying a message id to its thread id and its priority number, kept as a string;
 * the constructor sets all three and nothing changes them.
 */
package com.tm.mms.TeleMessageClientApp.data;

/**
 * Holds the priority number of one message, with its thread id.
 */
public class PriorityObj {

    private long _msgId;
    private long _threadId;
    private String _priorityNumber;

    public PriorityObj(long msgId, long threadId, String priorityNumber) {
        _msgId = msgId;
        _threadId = threadId;
        _priorityNumber = priorityNumber;
    }

    public long getMsgId() {
        return _msgId;
    }

    public long getThreadId() {
        return _threadId;
    }

    public String getPriorityNumber() {
        return _priorityNumber;
    }
}
