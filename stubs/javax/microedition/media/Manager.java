package javax.microedition.media;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stand-in for the phone's media manager, which MicroEmulator lacks a camera for: its one device is
 * "capture://video", a player whose "VideoControl" (the class CameraDevice) takes snapshots.
 * On the run and test classpath only.
 */
public final class Manager {
	public static Player createPlayer(String locator) throws MediaException {
		if (!"capture://video".equals(locator)) {
			throw new MediaException("no player for " + locator);
		}
		final Object camera;
		try {
			camera = Class.forName("CameraDevice").newInstance();
		} catch (Exception e) {
			throw new MediaException(e.toString());
		}
		return (Player) Proxy.newProxyInstance(Manager.class.getClassLoader(), new Class[] { Player.class },
				new InvocationHandler() {
					public Object invoke(Object player, Method method, Object[] args) {
						if (method.getName().equals("getControl")) {
							return "VideoControl".equals(args[0]) ? camera : null;
						}
						if (method.getReturnType() == int.class) {
							return Integer.valueOf(0);
						}
						return method.getReturnType() == long.class ? (Object) Long.valueOf(0) : null;
					}
				});
	}
}
