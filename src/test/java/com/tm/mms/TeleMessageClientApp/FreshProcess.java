package com.tm.mms.TeleMessageClientApp;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Set;

/**
 * Robolectric runs every test in one class loader, so the app's static state (singletons holding
 * the last test's context and database, the contact and conversation caches, EventBus
 * subscribers) would outlive its test. Before each test's Application is created, this puts the
 * statics back as a newly started process has them: every lazily created singleton of the app is
 * dropped and the static caches are emptied.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {

	private static final String PACKAGE = "com.tm.mms.TeleMessageClientApp";
	private static final Set<String> SINGLETON_NAMES = Set.of("_instance", "sInstance", "mInstance", "instance");
	/** Singletons made when their class loads, not on first use: they are kept. */
	private static final Set<String> EAGER = Set.of(PACKAGE + ".utils.FlavorConfig", PACKAGE + ".utils.FlavourFactory",
			PACKAGE + ".data.Conversation$Cache");

	@Override
	public void onSetupApplicationState() {
		try {
			URL root = FreshProcess.class.getClassLoader().getResource(PACKAGE.replace('.', '/'));
			if (root == null || !"file".equals(root.getProtocol())) {
				return;
			}
			// Only classes already loaded hold state; the app's classes are in target/classes.
			File classes = new File(new File(root.toURI()).getPath().replace("test-classes", "classes"));
			dropSingletons(classes, PACKAGE);
			call(PACKAGE + ".data.Contact$ContactsCache", "clear");
			call(PACKAGE + ".data.Conversation", "resetCache");
			call(PACKAGE + ".ui.contacts.ContactsFragmentBase", "resetFlags");
			setStatic(Class.forName("org.greenrobot.eventbus.EventBus"), "defaultInstance", null);
		} catch (Exception e) {
			throw new IllegalStateException("could not reset the app's static state", e);
		}
	}

	private static void dropSingletons(File dir, String pkg) throws Exception {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName();
			if (file.isDirectory()) {
				dropSingletons(file, pkg + "." + name);
			} else if (name.endsWith(".class") && !EAGER.contains(pkg + "." + name.substring(0, name.length() - 6))) {
				Class<?> type;
				try {
					type = Class.forName(pkg + "." + name.substring(0, name.length() - 6), false,
							FreshProcess.class.getClassLoader());
				} catch (LinkageError | ClassNotFoundException e) {
					continue;
				}
				for (Field field : type.getDeclaredFields()) {
					int modifiers = field.getModifiers();
					if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() == type
							&& SINGLETON_NAMES.contains(field.getName())) {
						setStatic(type, field.getName(), null);
					}
				}
			}
		}
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static void call(String className, String method) throws Exception {
		Method m = Class.forName(className).getDeclaredMethod(method);
		m.setAccessible(true);
		m.invoke(null);
	}
}
