package com.tm.mms.TeleMessageClientApp.server.comunication;

import java.util.List;

/**
 * Called back by IsAliveTask with its task id, its result and the parameters the caller handed to
 * the task.
 */
public interface IPostExecute {

	void onPostExecute(int taskId, Object result, List<Object> postExecuteParams);
}
