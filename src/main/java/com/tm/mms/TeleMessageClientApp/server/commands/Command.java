/*
 * Base for commands the server sends to the device: each subclass names itself, picks its
 * commandServerID and does its local work in run, usually ending with confirmCommand.
 * confirmCommand asks TMNetworkManager to send a confirmation carrying the command's server id and
 * a status, passing this command as the request callback. Both outcomes of that request post a
 * CommunicateEvent on the default EventBus, so subclasses that override onSuccess or onFailure
 * need to call super to keep it.
 */
package com.tm.mms.TeleMessageClientApp.server.commands;

import android.content.Context;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateEvent;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public abstract class Command implements ITMRequest {

	protected String name;
	protected commandServerID cmdServerID;
	protected Context mContext;
	private final static String TAG = "Command";

	public Command(Context context, String name, commandServerID serverID) {
		this.name = name;
		this.cmdServerID = serverID;
		this.mContext = context;
	}

	public enum status {
		NONE(0), REJECT(1), CONFIRM(2);

		private int id;

		private status(int id) {
			this.id = id;
		}

		public int getID() {
			return id;
		}
	};
	
	public enum commandServerID {
		/**
		 * Each command has a bit-flag id (0x01, 0x02, 0x04 and so on) and a sequential server id,
		 * with NONE using 0 and -1; e.g. CHANGE_TYPE has id 0x04 and server id 2.
		 */
		NONE(0x0, -1), DELETE_MESSAGES(0x01, 0), RESET_PIN(0x02, 1), CHANGE_TYPE(
				0x04, 2), CLAIM_USER(0x08, 3), CLAIM_SECURE_USER(0x10, 4);

		private int id;
		private int serverId;

		private static final Map<Integer, commandServerID> intToCommandMap = new HashMap<Integer, commandServerID>();
		private static final Map<Integer, commandServerID> intToServerCommandMap = new HashMap<Integer, commandServerID>();

		static {
			// Filled once, after the constants exist; each map gets one entry per constant because
			// the ids, and the server ids, are all distinct.
			for (commandServerID cmd : commandServerID.values()) {
				intToCommandMap.put(cmd.id, cmd);
			}
			for (commandServerID cmd : commandServerID.values()) {
				intToServerCommandMap.put(cmd.serverId, cmd);
			}
		}

		private commandServerID(int id, int serverId) {
			this.id = id;
			this.serverId = serverId;
		}

		public int getID() {
			return id;
		}

		public int getServerId() {
			return serverId;
		}

		public static commandServerID getCommandByID(int index) {
			// Returns null for an id that matches no command, e.g. 0x03.
			commandServerID cmd = intToCommandMap.get(index);
			return cmd;
		}

		public static commandServerID getCommandByServerID(int index) {
			commandServerID cmd = intToServerCommandMap.get(index);
			return cmd;
		}
	};

	protected void confirmCommand(Context context,int status) {
		Log.d(TAG, "confirmCommand started, command: " + cmdServerID.name());
		// Sends mContext and the server id, not the bit-flag id; the status is forwarded
		// unchanged.
		TMNetworkManager.getInstance().confirmCommandRequest(mContext, this,
				cmdServerID.getServerId(), status);
		Log.d(TAG, "confirmCommand Finished, command: " + cmdServerID.name());
	}

	
	public abstract void run();

	@Override
	public void onSuccess(TMRequest request, Object res) {
		EventBus.getDefault().post(new CommunicateEvent());
	}

	@Override
	public void onFailure(TMRequest request, Object res) {
		EventBus.getDefault().post(new CommunicateEvent());
	}

}
