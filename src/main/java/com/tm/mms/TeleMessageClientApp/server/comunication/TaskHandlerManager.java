/*
 * Keeps two pending-work bit masks, one of server operations and one of server commands, and
 * persists them to preferences. Callers add bits with addAction or addCommand, then call
 * startRunOperation. It starts IdleService or schedules the CommunicateWithServerService job only
 * when nothing is current and some bit is pending. getNextAction and getNextCommand each move one
 * bit out of their mask into the matching current field, in a fixed priority order. The current
 * fields live only in memory, while the masks survive a restart through saveState and initState.
 */
package com.tm.mms.TeleMessageClientApp.server.comunication;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.commands.Command;

import java.util.ArrayList;

@SuppressWarnings({"SpellCheckingInspection", "unused"})

public class TaskHandlerManager {

    public static TaskHandlerManager _instance = null;
    // ID of the operation most recently taken by getNextAction; 0 or below means no operation is
    // in progress, as managerIsWork checks.
    private int currentAction = 0;
    private Integer actionQueue = 0;// All the operations in one bit mask
    // Same role for commands, set by getNextCommand.
    private int currentCommand = 0;
    // Command bits pending, ORed in by addCommand and cleared one at a time by getNextCommand.
    private int commandQueue = 0;

    // Holds an Integer list under the key "long_array"; the constructor seeds it empty so
    // addToExtraArray always finds a list there.
    private Bundle extraParams = new Bundle();

    private TaskHandlerManager(Context context) {
        initState(context);
        extraParams.putIntegerArrayList("long_array", new ArrayList<>());
    }

    // Appends each value narrowed to int by a plain cast, so a long outside the int range keeps
    // only its low 32 bits; duplicates are kept.
    public void addToExtraArray(long[] val){
        ArrayList<Integer> array = extraParams.getIntegerArrayList("long_array");
        for (long i : val) {
            array.add((int)i);
        }
    }

    // Drains the list: returns a copy of the collected IDs and stores a new empty list, so a
    // second call with no adds in between returns an empty list.
    public ArrayList<Integer> getExtraIds(){
        ArrayList<Integer> ret = new ArrayList<>();
        ret.addAll(extraParams.getIntegerArrayList("long_array"));
        extraParams.putIntegerArrayList("long_array", new ArrayList<>());
        return ret;
    }

    public Bundle getBundle()
    {
        return extraParams;
    }

    // Created lazily under the class lock. The first caller's context is the one used to load the
    // saved masks.
    public static synchronized TaskHandlerManager getInstance(Context context) {
        if (_instance == null) {
            _instance = new TaskHandlerManager(context);
        }
        return _instance;
    }

    public void startRunOperation(Context context, Priority priority) {
        Log.d("TaskHandlerManager", "startRunOperation");

        if(!managerIsWork()) {
            Log.d("TaskHandlerManager", "inside !managerIsWork()");
            // Both checks must pass: with an operation or command already current, or with both
            // masks empty, nothing is started.
            if(actionQueue > 0 || commandQueue > 0){
                runJob(context, priority);
            }
        }
    }

    private void runJob(Context context, Priority priority) {
        startServiceRegardingToTheVersionVersion(context, priority);
    }

    private void startService(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, IdleService.class);
        // From Android O a background start goes through startForegroundService; below O plain
        // startService is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    @SuppressWarnings("deprecation")
    private void startServiceRegardingToTheVersionVersion(Context context, Priority priority) {
        // High priority starts IdleService directly below Android M, or when the device is in idle
        // (Doze) mode. Otherwise, and always for Normal priority, the work goes to
        // CommunicateWithServerService.scheduleJob. The O-and-above and M-to-N branches do the
        // same thing.
        if(priority == Priority.High) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                startService(context);
            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                if(pm.isDeviceIdleMode())
                    startService(context);
                else
                    CommunicateWithServerService.scheduleJob(context, false);

            }
            else{
                if (pm.isDeviceIdleMode())
                    startService(context);
                else
                    CommunicateWithServerService.scheduleJob(context, false);
            }
        } else {
            CommunicateWithServerService.scheduleJob(context, false);
        }
    }

    // Puts the in-flight action and command back into the pending masks by OR, and each add
    // persists the masks; the current fields themselves are left unchanged.
    public void saveCurrentJob(Context context){
        addAction(context, currentAction);
        addCommand(context, currentCommand);
    }

    public boolean managerIsWork(){
        Log.d("TaskHandlerManager", " currentAction="+currentAction+" currentCommand="+currentCommand);
        // Only positive IDs count as work in progress, so 0 and negative values both read as idle.
        if(currentAction <= 0 && currentCommand <=0)
            return false;
        return true;
    }

    // Reloads both masks from preferences, with 0 when unset; called only from the constructor, so
    // it runs once per process.
    private void initState(Context context){
        synchronized (this){
            actionQueue = PrefManager.getIntPref(context, R.string.operations_queue_save, 0);
            commandQueue = PrefManager.getIntPref(context, R.string.commands_queue_save, 0);
        }
    }

    // Writes only the masks; currentAction and currentCommand are not stored.
    private void saveState(Context context){
        PrefManager.setIntPref(context, R.string.operations_queue_save, actionQueue);
        PrefManager.setIntPref(context, R.string.commands_queue_save, commandQueue);
    }

        public void setCurrentAction(int actionID){
        currentAction = actionID;
    }

    // Empties the operation mask and drops the current action, then persists; the command mask and
    // current command are untouched.
    public void clearActions(Context context){
        synchronized (this){
            actionQueue = 0;
            currentAction = 0;
            saveState(context);
        }
    }

    public void addCommand(Context context, int command){
        commandQueue |= command;
        saveState(context);
    }

    public void addAction(Context context, int action){
        synchronized (this){
            actionQueue |= action;
            saveState(context);
        }
    }

    private void setCurrentAction(CommunicateWithServerService.serverOperation action){
        currentAction = action.getID();
    }

    private void turnOffAction(CommunicateWithServerService.serverOperation action){
        synchronized (this){
            // A positive ID clears just its own bit, for example mask 6 with ID 2 becomes 4; any
            // ID of 0 or below empties the whole mask.
            actionQueue = action.getID() > 0 ? actionQueue & ~action.getID() : 0;
        }
    }

    private void handleNextOperation(CommunicateWithServerService.serverOperation action){
        setCurrentAction(action);
        turnOffAction(action);
    }

    private boolean isOperationOn(CommunicateWithServerService.serverOperation action){
        // Tests by AND, so an operation counts as on when any bit of its ID is set in the mask.
        if((actionQueue & action.getID()) > 0)
            return true;
        return false;
        }

    /**
     * Gets the next operation from the operations bit mask
     * @return one of the operations saved in CommunicateWithServerService.serverOperation
     */
    @SuppressWarnings("unused")
    public synchronized CommunicateWithServerService.serverOperation getNextAction(Context context) {
        // Fixed priority: the first operation in this chain whose bit is set wins, even if later
        // bits are also set, and one call takes exactly one bit. With no match, the UNKNOWN
        // operation goes through the same steps. By turnOffAction's rule it then clears its own
        // bit or, for a non-positive ID, the whole mask.
        if (isOperationOn(CommunicateWithServerService.serverOperation.GET_USER_UPDATES)) {
            handleNextOperation(CommunicateWithServerService.serverOperation.GET_USER_UPDATES);
        } else if (isOperationOn(CommunicateWithServerService.serverOperation.ENSURE_IP)) {
            handleNextOperation(CommunicateWithServerService.serverOperation.ENSURE_IP);
        } else if (isOperationOn(CommunicateWithServerService.serverOperation.UPDATE_MESSAGE_OPERATION)) {
            handleNextOperation(CommunicateWithServerService.serverOperation.UPDATE_MESSAGE_OPERATION);
        } else if (isOperationOn(CommunicateWithServerService.serverOperation.GET_GROUP_OPERATION_UPDATE)) {
            handleNextOperation(CommunicateWithServerService.serverOperation.GET_GROUP_OPERATION_UPDATE);
        } else if (isOperationOn(CommunicateWithServerService.serverOperation.GET_ALL_GROUPS)) {
            handleNextOperation(CommunicateWithServerService.serverOperation.GET_ALL_GROUPS);
        } else if (isOperationOn(CommunicateWithServerService.serverOperation.GET_ADDRESS_BOOK_OPRATION)) {
            handleNextOperation(CommunicateWithServerService.serverOperation.GET_ADDRESS_BOOK_OPRATION);
        }else if (isOperationOn(CommunicateWithServerService.serverOperation.GET_INBOX)) {
            handleNextOperation(CommunicateWithServerService.serverOperation.GET_INBOX);
        } else if (isOperationOn(CommunicateWithServerService.serverOperation.GET_FOLDER_UPDATE)) {
            handleNextOperation(CommunicateWithServerService.serverOperation.GET_FOLDER_UPDATE);
        } else {
            handleNextOperation(CommunicateWithServerService.serverOperation.UNKNOWN);
        }
        // Persists the mask after the bit was removed, then maps the stored current ID back to an
        // operation.
        saveState(context);
        return CommunicateWithServerService.serverOperation.getOperationByID(currentAction);
    }

    private void handleNextCommand(Command.commandServerID command){
        setCurrentCommand(command);
        turnOffCommand(command);
    }

    private boolean isCommandOn(Command.commandServerID command){
        if((commandQueue & command.getID()) > 0)
            return true;
        return false;
    }

    /**
     * Gets the next command from the commands bit mask
     * @return one of the commands saved in Command.commandServerID
     */
    public Command.commandServerID getNextCommand(Context context) {
        // Same scheme as getNextAction with its own order: DELETE_MESSAGES first, down to
        // CLAIM_SECURE_USER, and NONE when no listed bit is set.
        if (isCommandOn(Command.commandServerID.DELETE_MESSAGES)) {
            handleNextCommand(Command.commandServerID.DELETE_MESSAGES);
        }
        else if (isCommandOn(Command.commandServerID.RESET_PIN)) {
            handleNextCommand(Command.commandServerID.RESET_PIN);
        }
        else if (isCommandOn(Command.commandServerID.CHANGE_TYPE)) {
            handleNextCommand(Command.commandServerID.CHANGE_TYPE);
        }
        else if (isCommandOn(Command.commandServerID.CLAIM_USER)) {
            handleNextCommand(Command.commandServerID.CLAIM_USER);
        }
        else if (isCommandOn(Command.commandServerID.CLAIM_SECURE_USER)) {
            handleNextCommand(Command.commandServerID.CLAIM_SECURE_USER);
        }
        else{
            handleNextCommand(Command.commandServerID.NONE);
        }
        saveState(context);
        return Command.commandServerID.getCommandByID(currentCommand);
    }

    private void setCurrentCommand(Command.commandServerID command){
        currentCommand = command.getID();
    }

    private void turnOffCommand(Command.commandServerID command){
        // Same rule as turnOffAction: a positive ID clears its bit, otherwise the whole command
        // mask is zeroed.
        commandQueue = command.getID() > 0 ? commandQueue & ~command.getID() : 0;
    }


    // High lets startServiceRegardingToTheVersionVersion start the service directly in the cases
    // it allows; Normal always schedules a job.
    public enum Priority
    {
        High,
        Normal
    }

}
