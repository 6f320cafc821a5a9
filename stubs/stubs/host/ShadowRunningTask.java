/*
 * Stand-in for the running task that ActivityManager.getRunningTasks reports on a device: the
 * app's own task, whose top is the screen last created or resumed that is not finishing.
 * Robolectric's shadow reports only the tasks set by hand. Named in robolectric.properties; the
 * host (AppHost) has track follow the app's screens.
 */
package stubs.host;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.List;

@Implements(ActivityManager.class)
public class ShadowRunningTask extends ShadowActivityManager {
	/** The app's screens that are not destroyed, the one last created or resumed at the end. */
	private static final List<Activity> screens = new ArrayList<>();

	/** Follows the screens of app, a new application, from now on. */
	public static void track(Application app) {
		screens.clear();
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				screens.remove(activity);
				screens.add(activity);
			}

			@Override
			public void onActivityResumed(Activity activity) {
				onActivityCreated(activity, null);
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				screens.remove(activity);
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
		});
	}

	@Implementation
	@Override
	protected List<ActivityManager.RunningTaskInfo> getRunningTasks(int maxNum) {
		for (int i = screens.size() - 1; i >= 0; i--) {
			if (screens.get(i).isFinishing()) continue;
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = screens.get(i).getComponentName();
			return List.of(task);
		}
		return List.of();
	}
}
