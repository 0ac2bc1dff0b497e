package com.garvevo.mobilesdk.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The referrer wait of the first start: a referrer that arrives in time answers at once and only once, none
 * answers null when the wait ends. The wait is shortened from 10 s to 300 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferrerWatcherTest {

	private final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
	private final ReferrerWatcher.ReferrerWatcherCallback callback = new ReferrerWatcher.ReferrerWatcherCallback() {
		public void onResponse(String referrer) {
			answers.add(referrer);
		}
	};
	private Application app;

	@Before
	public void setUp() throws Exception {
		AnalyticsTestSupport.resetStatics();
		AnalyticsTestSupport.setStatic(ReferrerWatcher.class, "DEFAULT_REFERRER_TIMEOUT", 300L);
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void referrerArrivingDuringTheWaitAnswersOnceAndIsKept() throws Exception {
		ReferrerWatcher.getInstance().provideReferrer(app, callback);
		assertEquals(0, answers.size());

		new ReferrerReceiver().onReceive(app, new Intent(ReferrerReceiver.REFERRER_ACTION)
				.putExtra("referrer", "utm_source%3Dads%26utm_term%3Dcar%2Bhire"));
		assertEquals(Collections.singletonList("utm_source=ads&utm_term=car+hire"), answers);
		Thread.sleep(600);
		assertEquals(1, answers.size());

		// a later lookup gets the stored referrer at once
		ReferrerWatcher.getInstance().provideReferrer(app, callback);
		assertEquals(2, answers.size());
		assertEquals("utm_source=ads&utm_term=car+hire", answers.get(1));
	}

	@Test
	public void noReferrerWithinTheWaitAnswersNull() throws Exception {
		ReferrerWatcher.getInstance().provideReferrer(app, callback);
		AnalyticsTestSupport.await("the end of the wait", 5000, new AnalyticsTestSupport.Condition() {
			public boolean holds() {
				return !answers.isEmpty();
			}
		});
		assertEquals(Collections.singletonList((String) null), answers);
	}
}
