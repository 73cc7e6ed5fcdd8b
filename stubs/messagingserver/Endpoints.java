/*
 * Stand-in for the app's messaging server, which can't be had: the endpoints, each answering from
 * the store as the client's own requests and parsers expect. A request body is JSON: an array whose
 * first object carries the credentials (username, password, identifier) followed by the request's
 * values in order; an answer is an array whose first object carries resultCode and
 * resultDescription and the fields the request reads. The caller holds the lock on Store.class.
 */
package messagingserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Endpoints {

	static final int OK = 0;
	/** The description says what went wrong (ITMRequest.ERROR_RESULT_DESCRIPTION). */
	static final int ERROR_DESCRIBED = 1;
	static final int INVALID_REQUEST = 2;
	/** Unknown user or wrong password. */
	static final int AUTHENTICATION_FAILED = 10;
	static final int LOCKED = 37;
	/** The account has not paid (ITMRequest.ERROR_USER_NO_BALANCE): activation and check-login are refused. */
	static final int NO_BALANCE = 47;

	static final class Answer {
		final String contentType;
		final byte[] body;

		Answer(String contentType, byte[] body) {
			this.contentType = contentType;
			this.body = body;
		}
	}

	private final Store store;

	Endpoints(Store store) {
		this.store = store;
	}

	/** The endpoint name of a path: its last segment, or "getGroupImage" for ".../getGroupImage/42". */
	static String endpointOf(String path) {
		String[] segments = path.split("/");
		if (segments.length >= 2 && segments[segments.length - 2].equals("getGroupImage")) {
			return "getGroupImage";
		}
		return segments.length == 0 ? "" : segments[segments.length - 1];
	}

	/** The answer to a request, or null when nothing is served at that path. */
	Answer handle(String path, String bodyText) {
		String endpoint = endpointOf(path);
		Object body = bodyText.trim().isEmpty() ? new ArrayList<Object>() : Json.parse(bodyText.trim());
		long now = System.currentTimeMillis();
		switch (endpoint) {
		// billing and sign-in
		case "signUpUser":
			return json(signUp(body, now));
		case "resetPassword":
			return json(resetPassword(body));
		case "checkLogin":
			return json(checkLogin(body));
		case "activateApp":
			return json(activate(body, true));
		case "deactivateApp":
			return json(activate(body, false));
		case "silentResetPassword":
			return json(silentResetPassword(body));
		case "lockUser":
			return json(lockUser(body));
		case "getCurrentTime":
			return json(Json.arr(String.valueOf(now)));
		default:
			break;
		}
		String relative = path.startsWith("/") ? path.substring(1) : path;
		Store.FilePart file = store.files.get(relative);
		if (!endpoint.equals("getGroupImage") && file == null && !isUserEndpoint(endpoint)) {
			return null;
		}
		Store.User user = authenticate(body);
		if (user == null) {
			return json(result(AUTHENTICATION_FAILED, "authentication failed"));
		}
		if (user.status != 0) {
			return json(result(user.status, "user is not enabled"));
		}
		if (file != null) {
			return new Answer(file.mimeType, file.data);
		}
		if (endpoint.equals("getGroupImage")) {
			return groupImage(path);
		}
		return json(userRequest(endpoint, user, params(body), now));
	}

	private static boolean isUserEndpoint(String endpoint) {
		switch (endpoint) {
		case "getAppSettings":
		case "confirmUserOperation":
		case "ensureIPDevice":
		case "getUserDetails":
		case "updateUser":
		case "setAppVersion":
		case "validateDevices":
		case "getInboxMessagesAndConfirm":
		case "send":
		case "getMessageOperationSlim":
		case "updateMessageOperation":
		case "updateGroupOperations":
		case "getGroups":
		case "getGroupOperations":
		case "getUserAddressBook":
		case "getAddressBookOperations":
			return true;
		default:
			return false;
		}
	}

	/** The endpoints of a signed-in, enabled user. */
	private Object userRequest(String endpoint, Store.User user, List<Object> params, long now) {
		switch (endpoint) {
		case "getAppSettings":
			return appSettings(user);
		case "confirmUserOperation":
			return confirmCommand(user, params);
		case "ensureIPDevice":
			return ensureIp(user, params);
		case "getUserDetails":
			return with(result(OK, "OK"), "userFields", userFields(user));
		case "updateUser":
			return updateUser(user, params);
		case "setAppVersion":
			return setAppVersion(user, params);
		case "validateDevices":
			return validateDevices(params);
		case "getInboxMessagesAndConfirm":
			return inbox(user, params, now);
		case "send":
			return send(user, params, now);
		case "getMessageOperationSlim":
			return folderUpdate(user, params);
		case "updateMessageOperation":
			return messageOperation(user, params, now);
		case "updateGroupOperations":
			return groupOperations(user, params, now);
		case "getGroups":
			return groups(user);
		case "getGroupOperations":
			return groupOperationsSince(user, params, now);
		default:
			// getUserAddressBook, getAddressBookOperations
			return addressBook(now);
		}
	}

	// ---------------------------------------------------------------- billing and sign-in

	/** Makes a new password for the number and keeps it, as if it were sent to it by SMS. */
	private Object signUp(Object body, long now) {
		String number = userField(body, "USERNAME");
		if (number == null) {
			number = userField(body, "MOBILE");
		}
		if (number == null || Store.normalize(number).isEmpty()) {
			return result(INVALID_REQUEST, "no user name");
		}
		Store.User user = store.addUser(number, now);
		user.password = store.newPassword();
		store.sentPasswords.put(user.key, user.password);
		return result(OK, "OK");
	}

	/** [userName, 2]: a new password, sent as by SMS. */
	private Object resetPassword(Object body) {
		List<Object> list = asList(body);
		Store.User user = list.isEmpty() ? null : store.user(string(list.get(0)));
		if (user == null) {
			return result(AUTHENTICATION_FAILED, "unknown user");
		}
		user.password = store.newPassword();
		store.sentPasswords.put(user.key, user.password);
		return result(OK, "OK");
	}

	/** Refused while the account has not paid; the credentials and the user's state are checked first. */
	private Map<String, Object> checkLogin(Object body) {
		Store.User user = authenticate(body);
		if (user == null) {
			return result(AUTHENTICATION_FAILED, "authentication failed");
		}
		if (user.status != 0) {
			return result(user.status, "user is not enabled");
		}
		if (!store.paid) {
			return result(NO_BALANCE, "no paid subscription");
		}
		return result(OK, "OK");
	}

	private Object activate(Object body, boolean activate) {
		Map<String, Object> answer = checkLogin(body);
		if (((Number) answer.get("resultCode")).intValue() == OK) {
			authenticate(body).activated = activate;
		}
		return answer;
	}

	/** [{username, password}]: the password is replaced by a new one, which the answer carries. */
	private Object silentResetPassword(Object body) {
		Store.User user = authenticate(body);
		if (user == null) {
			return result(AUTHENTICATION_FAILED, "authentication failed");
		}
		user.password = store.newPassword();
		Map<String, Object> answer = result(OK, "OK");
		answer.put("password", user.password);
		return answer;
	}

	private Object lockUser(Object body) {
		Store.User user = authenticate(body);
		if (user == null) {
			return result(AUTHENTICATION_FAILED, "authentication failed");
		}
		user.status = LOCKED;
		return result(OK, "OK");
	}

	// ---------------------------------------------------------------- user, settings, commands

	/** The account's state (not paid, not managed unless a test paid it), settings and pending commands. */
	private Object appSettings(Store.User user) {
		List<Object> fields = new ArrayList<Object>();
		fields.add(Json.obj("name", "BILLING_ACTIVATE", "value", store.paid ? "1" : "0"));
		fields.add(Json.obj("name", "IS_MANAGED", "value", "false"));
		fields.add(Json.obj("name", "REGISTRATION_DATE", "value", String.valueOf(user.registrationDate)));
		for (Map.Entry<String, String> setting : user.settings.entrySet()) {
			fields.add(Json.obj("name", setting.getKey(), "value", setting.getValue()));
		}
		List<Object> commands = new ArrayList<Object>();
		for (Integer command : user.commands) {
			commands.add(String.valueOf(command));
		}
		fields.add(Json.obj("name", "APP_COMMANDS", "values", commands));
		return with(result(OK, "OK"), "userFields", fields);
	}

	/** [{opId, status?}]: the command is done (confirmed or rejected) and is not listed again. */
	private Object confirmCommand(Store.User user, List<Object> params) {
		Map<String, Object> command = mapAt(params, 0);
		if (command == null || !(command.get("opId") instanceof Number)) {
			return result(INVALID_REQUEST, "no opId");
		}
		user.commands.remove((Integer) ((Number) command.get("opId")).intValue());
		return result(OK, "OK");
	}

	/** [["GCM", token, identifier, userName, null, null, deviceType]]: registers the device. */
	private Object ensureIp(Store.User user, List<Object> params) {
		List<Object> device = listAt(params, 0);
		if (device == null || device.size() < 3) {
			return result(INVALID_REQUEST, "no device");
		}
		user.pushToken = string(device.get(1));
		user.identifier = string(device.get(2));
		user.deviceType = device.size() > 6 ? string(device.get(6)) : null;
		List<Object> fields = userFields(user);
		String ttl = user.settings.get("APP_MESSAGE_TTL");
		if (ttl != null) {
			fields.add(Json.obj("name", "APP_MESSAGE_TTL", "value", ttl));
		}
		return with(result(OK, "OK"), "userFields", fields);
	}

	private static List<Object> userFields(Store.User user) {
		List<Object> fields = new ArrayList<Object>();
		for (Map.Entry<String, String> field : user.fields.entrySet()) {
			fields.add(Json.obj("name", field.getKey(), "value", field.getValue()));
		}
		return fields;
	}

	/** [[{name, value} ...]]: the user's details change; an e-mail another user has is refused. */
	private Object updateUser(Store.User user, List<Object> params) {
		List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
		collectFields(params, fields);
		for (Map<String, Object> field : fields) {
			if ("EMAIL".equals(field.get("name"))) {
				String email = string(field.get("value"));
				for (Store.User other : store.users.values()) {
					if (other != user && email != null && email.equalsIgnoreCase(other.fields.get("EMAIL"))) {
						return result(ERROR_DESCRIBED, "Email already exists");
					}
				}
			}
		}
		for (Map<String, Object> field : fields) {
			user.fields.put(string(field.get("name")), string(field.get("value")));
		}
		return result(OK, "OK");
	}

	/** ["<versionName>"] */
	private Object setAppVersion(Store.User user, List<Object> params) {
		if (params.isEmpty() || params.get(0) == null) {
			return result(INVALID_REQUEST, "no version");
		}
		user.appVersion = string(params.get(0));
		return result(OK, "OK");
	}

	/** [[numbers], {ValidationMode}?]: which numbers are users with a registered device, in request order. */
	private Object validateDevices(List<Object> params) {
		List<Object> numbers = listAt(params, 0);
		if (numbers == null) {
			return result(INVALID_REQUEST, "no numbers");
		}
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		List<Object> list = new ArrayList<Object>();
		for (Object number : numbers) {
			String n = string(number);
			boolean ipUser = store.isIpUser(n);
			map.put(n, ipUser);
			if (ipUser) {
				list.add(n);
			}
		}
		Map<String, Object> answer = result(OK, "OK");
		answer.put("map", map);
		answer.put("list", list);
		return answer;
	}

	// ---------------------------------------------------------------- messages

	/**
	 * [ttl, lastTimeStamp, [confirmed ids]]: the confirmed messages leave the inbox (their senders
	 * get the delivery), and every message still waiting is returned.
	 */
	private Object inbox(Store.User user, List<Object> params, long now) {
		List<Object> confirmed = listAt(params, 2);
		if (confirmed != null) {
			store.confirm(user, longs(confirmed), now);
		}
		List<Object> infos = new ArrayList<Object>();
		for (SentMessage message : store.inbox(user)) {
			infos.add(messageInfo(message));
		}
		Map<String, Object> answer = result(OK, "OK");
		answer.put("timeStamp", now);
		answer.put("invalidToken", false);
		answer.put("messagePresentationInfos", infos);
		return answer;
	}

	private Map<String, Object> messageInfo(SentMessage message) {
		Store.User sender = store.user(message.from);
		long size = message.text.length();
		Map<String, Object> info = Json.obj("id", message.id, "messageType", 0, "from", message.from,
				"subject", message.subject, "text", message.text, "date", message.date,
				"ttl", String.valueOf(message.ttl), "isRead", false, "dialogGroupId", message.groupId,
				"hadSMSFallback", message.hadSmsFallback,
				"senderFirstName", sender == null ? null : sender.fields.get("FIRST_NAME"),
				"senderLastName", sender == null ? null : sender.fields.get("LAST_NAME"));
		if (!message.files.isEmpty()) {
			List<Object> files = new ArrayList<Object>();
			for (Store.FilePart part : message.files) {
				files.add(Json.obj("value", part.path, "fileName", part.fileName, "mimeType", part.mimeType));
				size += part.data.length;
			}
			info.put("fileMessages", files);
		}
		info.put("size", size);
		return info;
	}

	/**
	 * [{to, dialogGroupId, globalGroupIds, subject, text, fileMessages ...}]: each recipient (the
	 * numbers, or every member of the group but the sender) gets a copy in its inbox, all under one
	 * server id, which the answer carries. With no recipient at all it is a log upload, kept.
	 */
	private Object send(Store.User user, List<Object> params, long now) {
		Map<String, Object> message = mapAt(params, 0);
		if (message == null) {
			return result(INVALID_REQUEST, "no message");
		}
		long groupId = number(message.get("dialogGroupId"), 0);
		List<Object> to = asList(message.get("to"));
		List<Object> globalGroups = asList(message.get("globalGroupIds"));
		List<Store.FilePart> parts = new ArrayList<Store.FilePart>();
		Map<String, byte[]> log = new LinkedHashMap<String, byte[]>();
		for (Object file : asList(message.get("fileMessages"))) {
			Map<String, Object> f = map(file);
			if (f != null) {
				byte[] data = decode(f.get("value"));
				parts.add(new Store.FilePart(safeName(string(f.get("fileName"))), string(f.get("mimeType")), data));
				log.put(string(f.get("fileName")), data);
			}
		}
		if (groupId <= 0 && to.isEmpty() && globalGroups.isEmpty()) {
			user.logs.add(log);
			return result(OK, "OK");
		}
		List<String> recipients = new ArrayList<String>();
		if (groupId > 0) {
			Store.Group group = store.groups.get(groupId);
			if (group == null || group.deleted || !group.members.containsKey(user.key)) {
				return result(INVALID_REQUEST, "not a member of group " + groupId);
			}
			for (Map.Entry<String, String> member : group.members.entrySet()) {
				if (!member.getKey().equals(user.key)) {
					recipients.add(member.getValue());
				}
			}
		} else {
			for (Object number : to) {
				recipients.add(string(number));
			}
		}
		if (recipients.isEmpty()) {
			// a distribution list of the address book: the server keeps none
			return result(INVALID_REQUEST, "no recipients");
		}
		long ttl = -1;
		try {
			String setting = user.settings.get("APP_MESSAGE_TTL");
			ttl = setting == null || Long.parseLong(setting) <= 0 ? -1 : Long.parseLong(setting);
		} catch (NumberFormatException e) {
			ttl = -1;
		}
		long id = store.newMessageId();
		store.keepFiles(id, parts);
		String subject = message.get("subject") == null ? "" : string(message.get("subject"));
		String text = message.get("text") == null ? "" : string(message.get("text"));
		for (String recipient : recipients) {
			store.addMessage(id, user.number, recipient, subject, text, groupId, now, ttl, parts);
		}
		Map<String, Object> answer = result(OK, "OK");
		answer.put("messageId", id);
		return answer;
	}

	/**
	 * [marker, timeLimit]: the owner's reads and deliveries after the marker, grouped by message:
	 * [msgId, {"READ": [[folder, address, time]], "DELIVERED": [...]}].
	 */
	private Object folderUpdate(Store.User user, List<Object> params) {
		Map<String, Object> marker = mapAt(params, 0);
		long after = marker == null ? -1 : number(marker.get("fromMessageId"), -1);
		long lastTime = marker == null ? -1 : number(marker.get("lastTimeStamp"), -1);
		Map<Long, Map<String, Object>> byMessage = new LinkedHashMap<Long, Map<String, Object>>();
		for (Store.Operation op : store.operationsAfter(user, after)) {
			Map<String, Object> kinds = byMessage.get(op.msgId);
			if (kinds == null) {
				kinds = new LinkedHashMap<String, Object>();
				byMessage.put(op.msgId, kinds);
			}
			if (!kinds.containsKey(op.kind)) {
				kinds.put(op.kind, new ArrayList<Object>());
			}
			asList(kinds.get(op.kind)).add(Json.arr(op.folder, op.address, op.time));
			after = op.seq;
			lastTime = op.time;
		}
		List<Object> infos = new ArrayList<Object>();
		for (Map.Entry<Long, Map<String, Object>> entry : byMessage.entrySet()) {
			infos.add(Json.arr(entry.getKey(), entry.getValue()));
		}
		Map<String, Object> answer = result(OK, "OK");
		// the client keeps the marker and sends it back as it is
		answer.put("marker", Json.obj("lastTimeStamp", lastTime, "fromMessageId", after));
		answer.put("messageOperationInfo", infos);
		return answer;
	}

	/** [[ids], folder 1 (inbox), operation 1 (read)]: the user read these messages. */
	private Object messageOperation(Store.User user, List<Object> params, long now) {
		List<Object> ids = listAt(params, 0);
		if (ids == null) {
			return result(INVALID_REQUEST, "no ids");
		}
		store.read(user, longs(ids), now);
		return result(OK, "OK");
	}

	// ---------------------------------------------------------------- groups

	/** [[operation infos]]: one result per operation, in order. */
	private Object groupOperations(Store.User user, List<Object> params, long now) {
		List<Object> infos = listAt(params, 0);
		if (infos == null) {
			return result(INVALID_REQUEST, "no operations");
		}
		List<Object> results = new ArrayList<Object>();
		for (Object info : infos) {
			results.add(groupOperation(user, map(info), now));
		}
		Map<String, Object> answer = result(OK, "OK");
		answer.put("results", results);
		return answer;
	}

	private Map<String, Object> groupOperation(Store.User user, Map<String, Object> info, long now) {
		if (info == null) {
			return Json.obj("resDesc", "FAIL", "executionDate", now, "results", new ArrayList<Object>());
		}
		String type = string(info.get("class"));
		type = type == null ? "" : type.substring(type.lastIndexOf('.') + 1);
		List<String> numbers = new ArrayList<String>();
		for (Object member : asList(info.get("memberMobileNumbers"))) {
			numbers.add(string(member));
		}
		Map<String, Object> image = map(info.get("image"));
		if (type.equals("CreateGroupInfo")) {
			Store.Group group = store.addGroup(user.number, string(info.get("name")),
					image == null ? null : decode(image.get("value")), numbers, now);
			List<Object> added = new ArrayList<Object>();
			for (int i = 0; i < numbers.size(); i++) {
				added.add("SUCCESS");
			}
			Map<String, Object> res = Json.obj("resDesc", "SUCCESS", "executionDate", group.updated,
					"groupId", group.id, "addResultInfos", Json.obj("results", added),
					"nameResultInfo", Json.obj("resDesc", "SUCCESS"));
			if (image != null) {
				res.put("imageResultInfo", Json.obj("resDesc", "SUCCESS"));
			}
			return res;
		}
		Store.Group group = store.groups.get(number(info.get("groupId"), -1));
		if (group == null || group.deleted || !group.members.containsKey(user.key)) {
			return Json.obj("resDesc", "FAIL", "executionDate", now, "results", new ArrayList<Object>());
		}
		List<Object> results = null;
		if (type.equals("AddMembersInfo") || type.equals("RemoveMembersInfo")) {
			boolean add = type.equals("AddMembersInfo");
			results = new ArrayList<Object>();
			List<String> done = new ArrayList<String>();
			for (String number : numbers) {
				boolean changed;
				if (add) {
					changed = store.addMember(group, number);
				} else {
					changed = !Store.normalize(number).equals(Store.normalize(group.owner))
							&& group.members.remove(Store.normalize(number)) != null;
				}
				results.add(changed ? "OK" : "FAIL");
				if (changed) {
					done.add(store.shown(number));
				}
			}
			store.addGroupOperation(add ? "AddMemberGroupOperation" : "RemoveMemberGroupOperation", group,
					user.number, done, now, add ? null : done);
		} else if (type.equals("SetNameInfo")) {
			group.name = string(info.get("name"));
			store.addGroupOperation("SetNameGroupOperation", group, user.number, null, now, null);
		} else if (type.equals("SetImageInfo")) {
			store.setImage(group, image == null ? null : decode(image.get("value")));
			store.addGroupOperation("SetImageGroupOperation", group, user.number, null, now, null);
		} else if (type.equals("ExitDelInfo")) {
			// the user leaves; a group with no one left is gone
			group.members.remove(user.key);
			List<String> leaving = new ArrayList<String>();
			leaving.add(user.number);
			if (Store.normalize(group.owner).equals(user.key) && !group.members.isEmpty()) {
				group.owner = group.members.values().iterator().next();
				store.addGroupOperation("SetAdminGroupOperation", group, user.number, null, now, null);
			}
			store.addGroupOperation("ExitGroupOperation", group, user.number, leaving, now, leaving);
			group.deleted = group.members.isEmpty();
		} else {
			return Json.obj("resDesc", "FAIL", "executionDate", now);
		}
		Map<String, Object> res = Json.obj("resDesc", "SUCCESS", "executionDate", group.updated);
		if (results != null) {
			res.put("results", results);
		}
		return res;
	}

	/** Every live group of the user, with all its members. */
	private Object groups(Store.User user) {
		List<Object> list = new ArrayList<Object>();
		for (Store.Group group : store.groupsOf(user)) {
			list.add(groupInfo(group));
		}
		return with(result(OK, "OK"), "groups", list);
	}

	private Map<String, Object> groupInfo(Store.Group group) {
		List<Object> members = new ArrayList<Object>();
		for (String number : group.members.values()) {
			Store.User member = store.user(number);
			members.add(Json.obj("mobile", number,
					"firstName", member == null ? "" : nonNull(member.fields.get("FIRST_NAME")),
					"lastName", member == null ? "" : nonNull(member.fields.get("LAST_NAME"))));
		}
		return Json.obj("groupId", group.id, "name", group.name, "owner", group.owner, "members", members,
				"imageId", group.imageId, "lastUpdate", group.updated);
	}

	/** [lastTimeStamp]: the group operations the user may see done after it, oldest first. */
	private Object groupOperationsSince(Store.User user, List<Object> params, long now) {
		long after = params.isEmpty() ? 0 : number(params.get(0), 0);
		long timeStamp = Math.max(now, after);
		List<Object> list = new ArrayList<Object>();
		for (Store.GroupOperation op : store.groupOperationsAfter(user, after)) {
			list.add(Json.obj("type", op.type, "groupId", op.groupId, "initiator", op.initiator,
					"executionDate", op.time, "members", op.members == null ? null : new ArrayList<Object>(op.members),
					"name", op.name, "imageId", op.imageId, "admin", op.admin,
					"group", groupInfo(store.groups.get(op.groupId))));
			timeStamp = op.time;
		}
		Map<String, Object> answer = result(OK, "OK");
		answer.put("timeStamp", timeStamp);
		answer.put("operations", list);
		return answer;
	}

	/** .../getGroupImage/{id}: the image bytes; empty when the group has none. */
	private Answer groupImage(String path) {
		Store.Group group;
		try {
			group = store.groups.get(Long.parseLong(path.substring(path.lastIndexOf('/') + 1)));
		} catch (NumberFormatException e) {
			group = null;
		}
		if (group == null) {
			return null;
		}
		return new Answer("image/jpeg", group.image == null ? new byte[0] : group.image);
	}

	/** The server keeps no shared address book: every page is empty. */
	private Object addressBook(long now) {
		Map<String, Object> answer = result(OK, "OK");
		answer.put("marker", Json.obj("lastTimeStamp", now));
		answer.put("calledTime", now);
		answer.put("elementInfos", new ArrayList<Object>());
		return answer;
	}

	// ---------------------------------------------------------------- reading requests

	/** The user whose credentials the request carries, when they match. */
	private Store.User authenticate(Object body) {
		Map<String, Object> credentials = credentials(body);
		if (credentials == null) {
			return null;
		}
		Store.User user = store.user(string(credentials.get("username")));
		if (user == null || user.password == null || !user.password.equals(string(credentials.get("password")))) {
			return null;
		}
		return user;
	}

	/** The object carrying a username: the body itself or the body's first such element. */
	private static Map<String, Object> credentials(Object body) {
		if (body instanceof Map) {
			return map(body).containsKey("username") ? map(body) : null;
		}
		for (Object item : asList(body)) {
			if (item instanceof Map && map(item).containsKey("username")) {
				return map(item);
			}
		}
		return null;
	}

	/** The request's values after its credentials. */
	private static List<Object> params(Object body) {
		List<Object> params = new ArrayList<Object>(asList(body));
		Map<String, Object> credentials = credentials(body);
		if (credentials != null) {
			params.remove(credentials);
		}
		return params;
	}

	/** The value of a UserField with this name ({name, value} or {name, values: [..]}) anywhere in the body. */
	private static String userField(Object body, String name) {
		List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
		collectFields(body, fields);
		for (Map<String, Object> field : fields) {
			if (name.equals(field.get("name"))) {
				if (field.containsKey("value")) {
					return string(field.get("value"));
				}
				List<Object> values = asList(field.get("values"));
				return values.isEmpty() ? null : string(values.get(0));
			}
		}
		return null;
	}

	private static void collectFields(Object value, List<Map<String, Object>> into) {
		if (value instanceof Map) {
			Map<String, Object> map = map(value);
			if (map.get("name") instanceof String && (map.containsKey("value") || map.containsKey("values"))) {
				into.add(map);
			}
		} else if (value instanceof List) {
			for (Object item : asList(value)) {
				collectFields(item, into);
			}
		}
	}

	/** Base64 text as bytes; text that is not Base64 is kept as it is. */
	private static byte[] decode(Object value) {
		String text = string(value);
		if (text == null) {
			return new byte[0];
		}
		try {
			return Base64.getMimeDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			return text.getBytes(StandardCharsets.UTF_8);
		}
	}

	/** A file name that needs no escaping in the download path. */
	private static String safeName(String name) {
		if (name == null || name.isEmpty()) {
			return "file";
		}
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object value) {
		return value instanceof Map ? (Map<String, Object>) value : null;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> asList(Object value) {
		return value instanceof List ? (List<Object>) value : new ArrayList<Object>();
	}

	private static Map<String, Object> mapAt(List<Object> list, int index) {
		return index < list.size() ? map(list.get(index)) : null;
	}

	private static List<Object> listAt(List<Object> list, int index) {
		return index < list.size() && list.get(index) instanceof List ? asList(list.get(index)) : null;
	}

	private static String string(Object value) {
		return value == null ? null : value.toString();
	}

	private static String nonNull(String value) {
		return value == null ? "" : value;
	}

	/** A JSON number (or number text) as a long, or the default. */
	private static long number(Object value, long otherwise) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			return value == null ? otherwise : Long.parseLong(value.toString().trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static List<Long> longs(List<Object> values) {
		List<Long> ids = new ArrayList<Long>();
		for (Object value : values) {
			long id = number(value, Long.MIN_VALUE);
			if (id != Long.MIN_VALUE) {
				ids.add(id);
			}
		}
		return ids;
	}

	// ---------------------------------------------------------------- answers

	private static Map<String, Object> result(int code, String description) {
		return Json.obj("resultCode", code, "resultDescription", description);
	}

	private static Object with(Map<String, Object> result, String key, Object value) {
		result.put(key, value);
		return result;
	}

	/** JSON text; a single result object goes out as the array the client reads element 0 of. */
	private static Answer json(Object value) {
		if (value instanceof Map) {
			value = Json.arr(value);
		}
		return new Answer("application/json", Json.write(value).getBytes(StandardCharsets.UTF_8));
	}
}
