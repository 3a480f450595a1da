/*
 * Robolectric tests of the pepper lifecycle base classes: each activity variant must report its
 * ActivityState and pass every callback to its registered hooks while skipping null ones. Further
 * tests cover executeWhenResumed, Fragment and Service passing their callbacks on, a module
 * receiving the lifecycle through a connector, and the Application subclass setting up crash
 * reporting. The Config line makes every test here run under an application that returns a fixed
 * crash reporting id.
 */
package pepper.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.hockeyapp.android.CrashManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = LifecycleTest.CrashReportingApplication.class)
public class LifecycleTest {

	/**
	 * Used as the application for every test in this class; the crash reporting test expects
	 * exactly the id returned here.
	 */
	public static class CrashReportingApplication extends Application {
		@Override
		public String getHockeyAppId() {
			return "0123456789abcdef0123456789abcdef";
		}
	}

	/**
	 * Empty subclasses give the tests concrete classes to build; Fragment and Service are
	 * abstract.
	 */
	public static class PlainActivity extends Activity {
	}

	public static class PlainFragmentActivity extends FragmentActivity {
	}

	public static class PlainMapActivity extends MapActivity {
	}

	public static class PlainFragment extends Fragment {
	}

	public static class PlainService extends Service {
	}

	/** Written as a caller writes a module: its hook comes from the overridden getter. */
	static class RecordingModule extends AbstractModule {
		/**
		 * Static and shared by every instance, so the test clears it before use.
		 */
		static final List<String> sCalls = new ArrayList<String>();

		RecordingModule(final Activity.HookConnector pHookConnector) {
			super(pHookConnector);
		}

		@Override
		protected ActivityLifecycleHook getActivityLifecycleHook() {
			return new RecordingHook(sCalls);
		}
	}

	/**
	 * One hook that logs all three kinds of callback as plain words; a start command also logs its
	 * start id.
	 */
	static class RecordingHook extends NoopActivityLifecycleHook implements FragmentLifecycleHook, ServiceLifecyleHook {
		final List<String> mCalls;

		RecordingHook(final List<String> pCalls) {
			this.mCalls = pCalls;
		}

		@Override public void onCreate(final Bundle pSavedInstanceState) { this.mCalls.add("create"); }
		@Override public void onStart() { this.mCalls.add("start"); }
		@Override public void onRestart() { this.mCalls.add("restart"); }
		@Override public void onResume() { this.mCalls.add("resume"); }
		@Override public void onPause() { this.mCalls.add("pause"); }
		@Override public void onStop() { this.mCalls.add("stop"); }
		@Override public void onDestroy() { this.mCalls.add("destroy"); }
		@Override public void onStartCommand(final Intent pIntent, final int pFlags, final int pStartId) { this.mCalls.add("command " + pStartId); }
		@Override public void onBind(final Intent pIntent) { this.mCalls.add("bind"); }
	}

	private interface HookAdder {
		void add(ActivityLifecycleHook pHook);
	}

	/**
	 * Both bounds are needed: the controller drives it as an activity, and the test reads its
	 * state.
	 */
	private static <T extends android.app.Activity & ActivityStateTrackable> List<String> walkLifecycle(final ActivityController<T> pController,
			final HookAdder pAdder) {
		final List<String> calls = new ArrayList<String>();
		// Before create runs, the activity is already CONSTRUCTED.
		assertEquals(ActivityState.CONSTRUCTED, pController.get().getState());
		// A null hook is registered on purpose; the walk fails unless it is skipped.
		pAdder.add(null);
		pAdder.add(new RecordingHook(calls));
		final List<ActivityState> states = new ArrayList<ActivityState>();
		// The state is read after each step, so every transition is checked in order.
		states.add(pController.create().get().getState());
		states.add(pController.start().get().getState());
		states.add(pController.resume().get().getState());
		states.add(pController.pause().get().getState());
		states.add(pController.stop().get().getState());
		// restart runs onRestart and then onStart, so the state goes back to STARTED and the hook
		// sees both calls.
		states.add(pController.restart().get().getState());
		states.add(pController.destroy().get().getState());
		assertEquals(Arrays.asList(ActivityState.CREATED, ActivityState.STARTED, ActivityState.RESUMED, ActivityState.PAUSED,
				ActivityState.STOPPED, ActivityState.STARTED, ActivityState.DESTROYED), states);
		return calls;
	}

	@Test
	public void activitiesTrackTheirStateAndCallEveryHook() {
		// The same list must come from every variant, including the extra start after restart.
		final List<String> expected = Arrays.asList("create", "start", "resume", "pause", "stop", "restart", "start", "destroy");
		final ActivityController<PlainActivity> controller = Robolectric.buildActivity(PlainActivity.class);
		assertEquals(expected, walkLifecycle(controller, pHook -> controller.get().getHookConnector().register(pHook)));

		final ActivityController<PlainFragmentActivity> fragmentController = Robolectric.buildActivity(PlainFragmentActivity.class);
		assertEquals(expected, walkLifecycle(fragmentController, pHook -> fragmentController.get().getHookConnector().register(pHook)));

		final ActivityController<PlainMapActivity> mapController = Robolectric.buildActivity(PlainMapActivity.class);
		// The map variant registers hooks through its own method rather than a connector.
		assertEquals(expected, walkLifecycle(mapController, pHook -> mapController.get().addActivityLifecycleHook(pHook)));
	}

	@Test
	public void executeWhenResumedRunsAtOnceOrOnceAtTheNextResume() {
		// Created and started but not resumed, so work handed over now must wait.
		final ActivityController<PlainFragmentActivity> controller = Robolectric.buildActivity(PlainFragmentActivity.class).create().start();
		final List<String> runs = new ArrayList<String>();
		controller.get().executeWhenResumed(() -> runs.add("queued"));
		// Nothing runs before the resume.
		assertTrue(runs.isEmpty());
		controller.resume();
		// The queued work runs at the next resume.
		assertEquals(Arrays.asList("queued"), runs);
		controller.get().executeWhenResumed(() -> runs.add("at once"));
		// While resumed, work runs at once.
		assertEquals(Arrays.asList("queued", "at once"), runs);
		controller.pause().resume();
		// A later pause and resume run nothing again, so queued work runs only once.
		assertEquals(2, runs.size());
	}

	@Test
	public void fragmentAndServiceHandTheirLifecycleToTheirHooks() {
		final List<String> calls = new ArrayList<String>();
		final ActivityController<PlainFragmentActivity> host = Robolectric.buildActivity(PlainFragmentActivity.class).setup();
		final PlainFragment fragment = new PlainFragment();
		// The set accepts null, and the loops must skip it.
		fragment.getHookConnector().register(null);
		fragment.getHookConnector().register(new RecordingHook(calls));
		// commitNow attaches the fragment at once to a resumed host, so it starts straight away.
		host.get().getSupportFragmentManager().beginTransaction().add(fragment, "plain").commitNow();
		// Stopping the host stops the fragment, which produces the hook's stop.
		host.pause().stop();
		assertEquals(Arrays.asList("start", "stop"), calls);

		calls.clear();
		final ServiceController<PlainService> service = Robolectric.buildService(PlainService.class);
		service.get().getHookConnector().register(new RecordingHook(calls));
		// Flags 0 and start id 7 give "command 7"; create is not passed to service hooks, so it is
		// not logged.
		service.create().startCommand(0, 7).bind().destroy();
		assertEquals(Arrays.asList("command 7", "bind", "destroy"), calls);
	}

	@Test
	public void moduleBuiltWithAHookConnectorGetsTheLifecycle() {
		RecordingModule.sCalls.clear();
		final ActivityController<PlainActivity> controller = Robolectric.buildActivity(PlainActivity.class);
		// The module registers its hook before create, so it sees the lifecycle from the first
		// step.
		new RecordingModule(controller.get().getHookConnector());
		controller.setup();
		// setup runs create, start and resume, so exactly those three are logged.
		assertEquals(Arrays.asList("create", "start", "resume"), RecordingModule.sCalls);
	}

	@Test
	public void applicationStartsCrashReportingWithItsId() throws Exception {
		// The id is read from a private static field by reflection, since the test checks it
		// directly.
		final Field identifier = CrashManager.class.getDeclaredField("identifier");
		identifier.setAccessible(true);
		assertEquals("0123456789abcdef0123456789abcdef", identifier.get(null));
		// A positive timestamp shows crash reporting was set up before the test ran.
		assertTrue(CrashManager.getInitializeTimestamp() > 0);
		// The application's listener asks for crashes to be sent without prompting.
		assertTrue(Application.getHockeyAppCrashManagerListener().shouldAutoUploadCrashes());
	}
}
