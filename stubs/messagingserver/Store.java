/*
 * Stand-in for the app's messaging server, which can't be had: everything it keeps, in memory.
 * Users with their passwords, details, settings and pending commands; the messages sent to each
 * user until that user confirms them; read and delivery operations for the senders' folder updates;
 * groups with their operations; uploaded logs. Numbers are matched by their digits and shown as they
 * were first given. Callers hold the lock on Store.class.
 */
package messagingserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {

	/** One account. It is known by the phone number it signed up with. */
	static final class User {
		/** The number's digits, the key users and members are matched by. */
		final String key;
		/** The number as it was first given, as answers show it. */
		final String number;
		String password;
		/** 0 while enabled; otherwise the result code every request of the user gets (37, 44, 45). */
		int status;
		boolean activated;
		final long registrationDate;
		String identifier;
		String pushToken;
		String deviceType;
		String appVersion;
		/** MOBILE, FIRST_NAME, LAST_NAME, EMAIL, COMPANY ... as the user-details answers carry them. */
		final Map<String, String> fields = new LinkedHashMap<String, String>();
		/** Settings by their server names (APP_FORCE_PIN, APP_MESSAGE_TTL ...). */
		final Map<String, String> settings = new LinkedHashMap<String, String>();
		/** Server ids of the commands waiting for the user's confirmUserOperation. */
		final List<Integer> commands = new ArrayList<Integer>();
		final List<Map<String, byte[]>> logs = new ArrayList<Map<String, byte[]>>();

		User(String number, long now) {
			this.key = normalize(number);
			this.number = number;
			this.registrationDate = now;
			fields.put("MOBILE", number);
		}
	}

	/** A file of a message: the path it is downloaded from (relative to the base URL) and its bytes. */
	static final class FilePart {
		final String fileName;
		final String mimeType;
		final byte[] data;
		String path;

		FilePart(String fileName, String mimeType, byte[] data) {
			this.fileName = fileName;
			this.mimeType = mimeType;
			this.data = data;
		}
	}

	/** A read or delivery of a message, for one owner's folder-update request. */
	static final class Operation {
		final long seq;
		final String owner;
		final long msgId;
		/** 3: a message the owner sent; 1: a message the owner received (read on another device). */
		final int folder;
		final String kind;
		final String address;
		final long time;

		Operation(long seq, String owner, long msgId, int folder, String kind, String address, long time) {
			this.seq = seq;
			this.owner = owner;
			this.msgId = msgId;
			this.folder = folder;
			this.kind = kind;
			this.address = address;
			this.time = time;
		}
	}

	static final class Group {
		final long id;
		/** The owner's number, as shown. */
		String owner;
		String name;
		byte[] image;
		/** Changes with every new image; 0 while there is none. */
		long imageId;
		/** Members by key, each shown as first given. The owner is a member. */
		final Map<String, String> members = new LinkedHashMap<String, String>();
		long updated;
		boolean deleted;

		Group(long id) {
			this.id = id;
		}

		boolean has(String number) {
			return members.containsKey(normalize(number));
		}
	}

	/** A change of a group, for its members' group-operations requests. */
	static final class GroupOperation {
		final String type;
		final long groupId;
		final String initiator;
		final List<String> members;
		final String name;
		final long imageId;
		final String admin;
		final long time;
		/** Keys of who may see it: the group's members when it was made, and anyone it removed. */
		final List<String> audience;

		GroupOperation(String type, Group group, String initiator, List<String> members, long time,
				List<String> audience) {
			this.type = type;
			this.groupId = group.id;
			this.initiator = initiator;
			this.members = members;
			this.name = group.name;
			this.imageId = group.imageId;
			this.admin = group.owner;
			this.time = time;
			this.audience = audience;
		}
	}

	final Map<String, User> users = new LinkedHashMap<String, User>();
	final List<SentMessage> messages = new ArrayList<SentMessage>();
	final List<Operation> operations = new ArrayList<Operation>();
	final Map<Long, Group> groups = new LinkedHashMap<Long, Group>();
	final List<GroupOperation> groupOperations = new ArrayList<GroupOperation>();
	final Map<String, FilePart> files = new LinkedHashMap<String, FilePart>();
	/** The last password made for each number (by key), as the SMS would have carried it. */
	final Map<String, String> sentPasswords = new LinkedHashMap<String, String>();
	boolean paid;

	// Message ids stay in int range: the client keeps read ids as Integer.
	private long nextMessageId = 1001;
	private long nextGroupId = 501;
	private long nextImageId = 1;
	private long nextSeq = 1;
	private long lastGroupTime;
	private final SecureRandom random = new SecureRandom();

	/** Digits only, so "+1 (555) 010-2030" and "15550102030" are the same number. */
	static String normalize(String number) {
		if (number == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (char c : number.toCharArray()) {
			if (c >= '0' && c <= '9') {
				sb.append(c);
			}
		}
		return sb.length() > 0 ? sb.toString() : number.trim();
	}

	User user(String number) {
		return number == null ? null : users.get(normalize(number));
	}

	User addUser(String number, long now) {
		User user = user(number);
		if (user == null) {
			user = new User(number, now);
			users.put(user.key, user);
		}
		return user;
	}

	/** How answers show a number: as its user first gave it, or as given here. */
	String shown(String number) {
		User user = user(number);
		return user != null ? user.number : number;
	}

	/** A user known by this number that has a device registered for IP messages. */
	boolean isIpUser(String number) {
		User user = user(number);
		return user != null && user.status == 0 && user.identifier != null;
	}

	String newPassword() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			sb.append((char) ('a' + random.nextInt(26)));
		}
		return sb.toString();
	}

	long newMessageId() {
		return nextMessageId++;
	}

	/** Files of a send, kept under files/<message id>/<name> for the recipients' downloads. */
	void keepFiles(long id, List<FilePart> parts) {
		for (FilePart part : parts) {
			part.path = "files/" + id + "/" + part.fileName;
			files.put(part.path, part);
		}
	}

	SentMessage addMessage(long id, String from, String to, String subject, String text, long groupId, long now,
			long ttl, List<FilePart> parts) {
		SentMessage message = new SentMessage(id, shown(from), shown(to), subject, text, groupId, now, ttl, parts);
		messages.add(message);
		return message;
	}

	/** The messages still waiting for the user's inbox request, oldest first. */
	List<SentMessage> inbox(User user) {
		List<SentMessage> list = new ArrayList<SentMessage>();
		for (SentMessage message : messages) {
			if (normalize(message.to).equals(user.key) && !message.confirmed) {
				list.add(message);
			}
		}
		return list;
	}

	/** The recipient confirmed these ids: they leave its inbox, and each sender's folder gets the delivery. */
	void confirm(User user, List<Long> ids, long now) {
		for (SentMessage message : messages) {
			if (normalize(message.to).equals(user.key) && ids.contains(message.id) && !message.confirmed) {
				message.confirmed = true;
				addOperation(normalize(message.from), message.id, 3, "DELIVERED", user.number, now);
			}
		}
	}

	/** The reader read these ids: the sender's folder gets the read, and so do the reader's devices. */
	int read(User reader, List<Long> ids, long now) {
		int count = 0;
		for (SentMessage message : messages) {
			if (normalize(message.to).equals(reader.key) && ids.contains(message.id) && message.readDate == 0) {
				message.readDate = now;
				addOperation(normalize(message.from), message.id, 3, "READ", reader.number, now);
				addOperation(reader.key, message.id, 1, "READ", reader.number, now);
				count++;
			}
		}
		return count;
	}

	private void addOperation(String owner, long msgId, int folder, String kind, String address, long now) {
		operations.add(new Operation(nextSeq++, owner, msgId, folder, kind, address, now));
	}

	/** The owner's operations after the given sequence number, oldest first. */
	List<Operation> operationsAfter(User owner, long seq) {
		List<Operation> list = new ArrayList<Operation>();
		for (Operation op : operations) {
			if (op.owner.equals(owner.key) && op.seq > seq) {
				list.add(op);
			}
		}
		return list;
	}

	/** Group changes get distinct, rising times, so "after this time" never skips one. */
	long groupTime(long now) {
		lastGroupTime = Math.max(now, lastGroupTime + 1);
		return lastGroupTime;
	}

	Group addGroup(String owner, String name, byte[] image, Collection<String> members, long now) {
		Group group = new Group(nextGroupId++);
		group.owner = shown(owner);
		group.name = name;
		setImage(group, image);
		group.members.put(normalize(owner), group.owner);
		for (String member : members) {
			addMember(group, member);
		}
		groups.put(group.id, group);
		addGroupOperation("CreateGroupOperation", group, owner, new ArrayList<String>(group.members.values()),
				now, null);
		return group;
	}

	boolean addMember(Group group, String number) {
		if (group.has(number)) {
			return false;
		}
		group.members.put(normalize(number), shown(number));
		return true;
	}

	void setImage(Group group, byte[] image) {
		group.image = image;
		group.imageId = image != null && image.length > 1 ? nextImageId++ : 0;
	}

	void addGroupOperation(String type, Group group, String initiator, List<String> members, long now,
			List<String> removed) {
		List<String> audience = new ArrayList<String>(group.members.keySet());
		if (removed != null) {
			for (String number : removed) {
				audience.add(normalize(number));
			}
		}
		long time = groupTime(now);
		group.updated = time;
		groupOperations.add(new GroupOperation(type, group, shown(initiator), members, time, audience));
	}

	/** The group operations the user may see done after the given time, oldest first. */
	List<GroupOperation> groupOperationsAfter(User user, long time) {
		List<GroupOperation> list = new ArrayList<GroupOperation>();
		for (GroupOperation op : groupOperations) {
			if (op.time > time && op.audience.contains(user.key)) {
				list.add(op);
			}
		}
		return list;
	}

	/** The live groups the user is a member of. */
	List<Group> groupsOf(User user) {
		List<Group> list = new ArrayList<Group>();
		for (Group group : groups.values()) {
			if (!group.deleted && group.members.containsKey(user.key)) {
				list.add(group);
			}
		}
		return list;
	}
}
