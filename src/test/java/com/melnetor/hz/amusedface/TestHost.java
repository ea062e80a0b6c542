package com.melnetor.hz.amusedface;

import android.os.Environment;

import com.melnetor.stub.LegacyMediaStore;
import com.melnetor.stub.StubMailServer;
import com.melnetor.stub.StubServer;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Does the host's part for tests and the launcher: storage as a device has it, the stand-in servers and media store. */
public final class TestHost {
	private TestHost() {
	}

	public static void prepare() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		StubServer.start();
		StubMailServer.start();
		LegacyMediaStore.install();
	}
}
